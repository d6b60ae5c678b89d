// Stand-in for the app's API server: chat groups.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatApi {

	static void routes(Router r) {
		r.get("/wapi/groupchat/groupchat/app/{app}/", ChatApi::groups);
	}

	/**
	 * GET groupchat/groupchat/app/{app}/: [{id, title, roomname, headphoto, groupstatus}], the status
	 * being the session user's in that group: apply (not a member), applying or applied.
	 */
	static Res groups(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONObject u = r.user();
		JSONArray a = new JSONArray();
		for (JSONObject g : r.state.table("groupchats").values()) {
			JSONObject members = g.optJSONObject("members");
			String status = u == null || members == null ? "" : members.optString(u.getString("username"));
			a.put(new JSONObject().put("id", g.opt("id")).put("title", g.optString("title"))
					.put("roomname", g.optString("roomname")).put("headphoto", Render.img(r, g.optString("headphoto")))
					.put("groupstatus", status.isEmpty() ? "apply" : status));
		}
		return Res.json(a);
	}
}
