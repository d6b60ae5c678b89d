// Stand-in for the app's API server: the message centre (messages to a user, messages to the app's admin)
// and the publications pushed in a time range.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table "messages": {id, title, content (text), ctime, sender, receiver (usernames) or all: true, admin, client,
 * and for a link pub_id, or form_id (a web app id) with form_init}. A pub is pushed when its row has
 * push: true and a pushtime. Times are "yyyy-MM-dd HH:mm:ss" from the app, stored with a T; a range takes
 * its start and not its end.
 */
class MessageApi {

	static void routes(Router r) {
		r.get("/iapi/messagecenter/message/{from}/", MessageApi::messages);
		r.post("/iapi/messagecenter/message/admin/", MessageApi::postAdmin);
		r.get("/iapi/app/publication/push/{from}/{to}/", MessageApi::pushed);
	}

	static boolean within(String time, String from, String to) {
		String t = time.replace('T', ' ');
		return t.compareTo(from) >= 0 && t.compareTo(to) < 0;
	}

	/** GET messagecenter/message/{from}/?time={to}: the session user's messages (and those to all) made in the range. */
	static Res messages(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONArray a = new JSONArray();
		for (JSONObject m : r.state.table("messages").values()) {
			if ((m.optBoolean("all") || m.optString("receiver").equals(u.getString("username")))
					&& within(m.optString("ctime"), r.arg(0), r.param("time"))) {
				a.put(message(r, m));
			}
		}
		return Res.json(a);
	}

	/** POST messagecenter/message/admin/ {title, content}: a message from the session user to the app's admin. */
	static Res postAdmin(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		String id = String.valueOf(r.state.nextId("messages"));
		JSONObject m = new JSONObject().put("id", id).put("title", r.param("title")).put("content", r.param("content"))
				.put("ctime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()))
				.put("sender", u.getString("username")).put("receiver", r.state.obj("app").optString("master"))
				.put("admin", true).put("client", true);
		r.state.table("messages").put(id, m);
		return Res.json(message(r, m));
	}

	/** MessageEntity: {id, title, link, ctime, isclient, isadmin, isall, sender{}, receiver{}, content (JSON text)}. */
	static JSONObject message(Req r, JSONObject m) throws JSONException {
		JSONObject content = new JSONObject().put("content", m.optString("content"));
		if (m.has("form_id")) {
			content.put("form_id", m.optString("form_id")).put("form_init", m.optString("form_init"));
		} else if (m.has("pub_id")) {
			JSONObject pub = r.state.row("pubs", m.opt("pub_id"));
			JSONObject article = pub == null ? null : r.state.row("articles", pub.opt("article"));
			content.put("pub_id", m.optString("pub_id")).put("pub_title", article == null ? "" : article.optString("title"));
		}
		return new JSONObject().put("id", m.opt("id")).put("title", m.optString("title")).put("link", "")
				.put("ctime", m.optString("ctime")).put("isclient", m.optBoolean("client"))
				.put("isadmin", m.optBoolean("admin")).put("isall", m.optBoolean("all"))
				.put("sender", Render.user(r, m.optString("sender"))).put("receiver", Render.user(r, m.optString("receiver")))
				.put("content", content.toString());
	}

	/** GET app/publication/push/{from}/{to}/: the pubs pushed in the range. */
	static Res pushed(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject p : r.state.table("pubs").values()) {
			if (p.optBoolean("push") && within(p.optString("pushtime"), r.arg(0), r.arg(1))) {
				a.put(Render.pub(r, p));
			}
		}
		return Res.json(a);
	}
}
