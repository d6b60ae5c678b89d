// Stand-in for the app's API server: the web apps' API under /wapi/ (carousels, custom bar, points, permissions).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class WapiApi {

	static void routes(Router r) {
		r.get("/wapi/carousel/banner/app/{app}/", WapiApi::carousels);
		r.get("/wapi/diyfuncbar/app/{app}/", WapiApi::customBar);
		r.get("/wapi/pointmanage/app/{app}/", WapiApi::pointRules);
		r.get("/wapi/permission/client/user/{user}/app/{app}/", WapiApi::permission);
	}

	/** GET carousel/banner/app/{app}/: the app's carousels (desktop, splash). */
	static Res carousels(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject c : r.state.table("carousels").values()) {
			a.put(Render.carousel(r, c));
		}
		return Res.json(a);
	}

	/** GET diyfuncbar/app/{app}/: {background_color, items[{id, title, value, type, icon{}}]}. */
	static Res customBar(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONObject bar = r.state.obj("custombar");
		JSONArray items = new JSONArray();
		JSONArray from = bar.optJSONArray("items");
		for (int i = 0; from != null && i < from.length(); i++) {
			JSONObject item = new JSONObject(from.getJSONObject(i).toString());
			items.put(item.put("icon", Render.icon(r, item.optString("icon"))));
		}
		return Res.json(new JSONObject().put("background_color", bar.optString("background_color")).put("items", items));
	}

	/** GET pointmanage/app/{app}/: the point rules [{content_type, status, openstatus, point_type, point}]. */
	static Res pointRules(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		return no != null ? no : Res.json(r.state.list("pointrules"));
	}

	/**
	 * GET permission/client/user/{user}/app/{app}/: {login, leafs[{leaf_id, status}]}. A leaf with a
	 * "restrict" (apply or hide) is listed for each user who is not one of its members.
	 */
	static Res permission(Req r) throws Exception {
		JSONObject u = r.state.user(r.arg(0));
		Res no = AppApi.checkApp(r, r.arg(1));
		if (no != null || u == null) {
			return no != null ? no : Res.text(404, "用户不存在");
		}
		JSONArray leafs = new JSONArray();
		for (JSONObject leaf : r.state.table("leafs").values()) {
			String restrict = leaf.optString("restrict");
			JSONArray members = leaf.optJSONArray("members");
			boolean member = false;
			for (int i = 0; members != null && i < members.length(); i++) {
				member |= members.optString(i).equals(r.arg(0));
			}
			if (!restrict.isEmpty() && !member) {
				leafs.put(new JSONObject().put("leaf_id", leaf.optString("id")).put("status", restrict));
			}
		}
		return Res.json(new JSONObject().put("login", String.valueOf(u.optBoolean("can_login", true))).put("leafs", leafs));
	}
}
