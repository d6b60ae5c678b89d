// Stand-in for the app's API server: chat groups, customer service, contacts and user profiles by name.
package stubserver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatApi {

	static void routes(Router r) {
		r.get("/wapi/groupchat/groupchat/app/{app}/", ChatApi::groups);
		r.put("/wapi/groupchat/user/groupchat/{id}/", ChatApi::groupStatus);
		r.get("/wapi/customerservice/customerservice/csgroup/app/{app}/", ChatApi::serviceGroups);
		r.get("/iapi/contact/group/", ChatApi::contactGroups);
		r.post("/iapi/contact/group/", ChatApi::createContactGroup);
		r.put("/iapi/contact/group/{id}/", ChatApi::updateContactGroup);
		r.delete("/iapi/contact/group/{id}/", ChatApi::deleteContactGroup);
		r.get("/iapi/contact/", ChatApi::contacts);
		r.put("/iapi/contact/{id}/", ChatApi::updateContact);
		r.get("/iapi/ee/user/profile/{name}/", ChatApi::profile);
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

	/**
	 * PUT groupchat/user/groupchat/{id}/ {groupstatus}: applying asks to join the group (its owner then
	 * marks the member applied on the server); apply leaves it.
	 */
	static Res groupStatus(Req r) throws Exception {
		JSONObject u = r.user();
		JSONObject g = r.state.row("groupchats", r.arg(0));
		String status = r.param("groupstatus");
		if (u == null) {
			return Res.text(401, "请先登录");
		} else if (g == null) {
			return Res.text(404, "群组不存在");
		} else if (!status.equals("applying") && !status.equals("apply")) {
			return Res.text(400, "状态错误");
		}
		if (!g.has("members")) {
			g.put("members", new JSONObject());
		}
		JSONObject members = g.getJSONObject("members");
		String username = u.getString("username");
		if (status.equals("apply")) {
			members.remove(username);
		} else if (!members.optString(username).equals("applied")) {
			members.put(username, "applying");
		}
		return Res.json(new JSONObject().put("id", g.opt("id")).put("groupstatus", members.optString(username, "apply")));
	}

	/** GET customerservice/customerservice/csgroup/app/{app}/: [{id, title, user[{id, cs_name, cs_group, descr, user}]}]. */
	static Res serviceGroups(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject g : r.state.table("csgroups").values()) {
			JSONArray users = new JSONArray();
			JSONArray from = g.optJSONArray("users");
			for (int i = 0; from != null && i < from.length(); i++) {
				JSONObject cs = from.getJSONObject(i);
				users.put(new JSONObject().put("id", cs.opt("id")).put("cs_name", cs.optString("cs_name"))
						.put("cs_group", g.optString("title")).put("descr", cs.optString("descr"))
						.put("user", cs.optString("username")));
			}
			a.put(new JSONObject().put("id", g.opt("id")).put("title", g.optString("title")).put("user", users));
		}
		return Res.json(a);
	}

	/** ContactGroupEntity: {id, title, is_default, systype, ctime}. */
	static JSONObject contactGroup(JSONObject g) throws Exception {
		return new JSONObject().put("id", g.opt("id")).put("title", g.optString("title"))
				.put("is_default", g.optBoolean("is_default")).put("systype", g.optBoolean("systype"))
				.put("ctime", g.optString("ctime"));
	}

	/** The session user's contact group by id, or null. */
	static JSONObject ownGroup(Req r, JSONObject u, String id) {
		JSONObject g = r.state.row("contactgroups", id);
		return g != null && g.optString("owner").equals(u.optString("username")) ? g : null;
	}

	/** GET contact/group/: the session user's contact groups. */
	static Res contactGroups(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONArray a = new JSONArray();
		for (JSONObject g : r.state.table("contactgroups").values()) {
			if (g.optString("owner").equals(u.getString("username"))) {
				a.put(contactGroup(g));
			}
		}
		return Res.json(a);
	}

	/** POST contact/group/ {title}: a new group of the session user. */
	static Res createContactGroup(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		} else if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "分组名称不能为空");
		}
		int id = r.state.nextId("contactgroups");
		JSONObject g = new JSONObject().put("id", id).put("owner", u.getString("username")).put("title", r.param("title"))
				.put("is_default", false).put("systype", false).put("ctime", ArticleApi.now());
		r.state.table("contactgroups").put(String.valueOf(id), g);
		return Res.json(contactGroup(g));
	}

	/** PUT contact/group/{id}/ {title}: renames one of the session user's groups. */
	static Res updateContactGroup(Req r) throws Exception {
		JSONObject u = r.user();
		JSONObject g = u == null ? null : ownGroup(r, u, r.arg(0));
		if (u == null) {
			return Res.text(401, "请先登录");
		} else if (g == null) {
			return Res.text(404, "分组不存在");
		} else if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "分组名称不能为空");
		}
		return Res.json(contactGroup(g.put("title", r.param("title"))));
	}

	/** DELETE contact/group/{id}/: deletes a group that is not the default one; its contacts go to the default group. */
	static Res deleteContactGroup(Req r) throws Exception {
		JSONObject u = r.user();
		JSONObject g = u == null ? null : ownGroup(r, u, r.arg(0));
		if (u == null) {
			return Res.text(401, "请先登录");
		} else if (g == null) {
			return Res.text(404, "分组不存在");
		} else if (g.optBoolean("is_default")) {
			return Res.text(400, "系统分组不能删除");
		}
		r.state.table("contactgroups").remove(r.arg(0));
		for (JSONObject d : r.state.table("contactgroups").values()) {
			if (d.optBoolean("is_default") && d.optString("owner").equals(u.getString("username"))) {
				for (JSONObject c : r.state.table("contacts").values()) {
					if (c.optString("group").equals(r.arg(0))) {
						c.put("group", d.opt("id"));
					}
				}
			}
		}
		return Res.json(new JSONObject());
	}

	/** ContactEntity: {id, title, phone, gender, prov, city, birthday, company, occupation, remarks, tag_list[], group{}}. */
	static JSONObject contact(Req r, JSONObject c) throws Exception {
		JSONObject o = new JSONObject();
		for (Iterator<String> keys = c.keys(); keys.hasNext(); ) {
			String k = keys.next();
			if (!k.equals("owner") && !k.equals("group")) {
				o.put(k, c.get(k));
			}
		}
		JSONObject g = r.state.row("contactgroups", c.opt("group"));
		return g == null ? o : o.put("group", contactGroup(g));
	}

	/** GET contact/: the session user's contacts. */
	static Res contacts(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONArray a = new JSONArray();
		for (JSONObject c : r.state.table("contacts").values()) {
			if (c.optString("owner").equals(u.getString("username"))) {
				a.put(contact(r, c));
			}
		}
		return Res.json(a);
	}

	/** PUT contact/{id}/ {title, phone, group, company, occupation, remarks}: changes one of the session user's contacts. */
	static Res updateContact(Req r) throws Exception {
		JSONObject u = r.user();
		JSONObject c = r.state.row("contacts", r.arg(0));
		if (u == null) {
			return Res.text(401, "请先登录");
		} else if (c == null || !c.optString("owner").equals(u.getString("username"))) {
			return Res.text(404, "联系人不存在");
		} else if (ownGroup(r, u, r.param("group")) == null) {
			return Res.text(400, "分组不存在");
		}
		for (String k : new String[] {"title", "phone", "company", "occupation", "remarks"}) {
			c.put(k, r.param(k));
		}
		c.put("group", r.state.row("contactgroups", r.param("group")).opt("id"));
		return Res.json(contact(r, c));
	}

	/** GET ee/user/profile/{name}/: another user's profile. */
	static Res profile(Req r) throws Exception {
		JSONObject u = r.state.user(r.arg(0));
		return u == null ? Res.text(404, "用户不存在") : Res.json(Render.profile(r, u));
	}
}
