// Stand-in for the app's API server: my articles and their groups, and the shares of articles between users.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ArticleApi {

	/** Registered before any "article/{id}/" route, so "group" and "share" are not taken for ids. */
	static void routes(Router r) {
		r.get("/iapi/article/group/", ArticleApi::groups);
		r.post("/iapi/article/group/", ArticleApi::createGroup);
		r.put("/iapi/article/group/{id}/", ArticleApi::renameGroup);
		r.delete("/iapi/article/group/{id}/", ArticleApi::deleteGroup);
		r.get("/iapi/article/group/{id}/{page}/{size}/", ArticleApi::articles);
		r.post("/iapi/article/", ArticleApi::create);
		r.delete("/iapi/article/{id}/", ArticleApi::delete);
		r.put("/iapi/article/{id}/move/", ArticleApi::move);
		r.get("/iapi/article/share/{page}/{size}/", ArticleApi::shares);
		r.get("/iapi/article/share/{id}/", ArticleApi::share);
		r.delete("/iapi/article/share/{id}/", ArticleApi::deleteShare);
		r.get("/iapi/article/{id}/share/", ArticleApi::shareRecords);
		r.post("/iapi/share/{id}/article/", ArticleApi::saveToArticle);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	/** The user's groups, the default one ("我的收藏", a system group) made the first time it is asked for. */
	static List<JSONObject> groupsOf(Req r, JSONObject u) throws Exception {
		List<JSONObject> groups = new ArrayList<JSONObject>();
		for (JSONObject g : r.state.table("articlegroups").values()) {
			if (g.optString("owner").equals(u.optString("username"))) {
				groups.add(g);
			}
		}
		if (groups.isEmpty()) {
			JSONObject g = new JSONObject().put("id", r.state.nextId("articlegroups")).put("owner", u.optString("username"))
					.put("title", "我的收藏").put("is_default", true).put("systype", true);
			r.state.table("articlegroups").put(g.getString("id"), g);
			groups.add(g);
		}
		return groups;
	}

	/** The session user's group by id, or null. */
	static JSONObject ownGroup(Req r, JSONObject u, String id) {
		JSONObject g = r.state.row("articlegroups", id);
		return g != null && g.optString("owner").equals(u.optString("username")) ? g : null;
	}

	static JSONObject group(JSONObject g) throws Exception {
		return new JSONObject().put("id", g.opt("id")).put("title", g.optString("title"))
				.put("is_default", g.optBoolean("is_default")).put("systype", g.optBoolean("systype"));
	}

	/** Newest first (ctime, then id). */
	static void newestFirst(List<JSONObject> rows) {
		Collections.sort(rows, (a, b) -> {
			int c = b.optString("ctime").compareTo(a.optString("ctime"));
			return c != 0 ? c : Integer.compare(b.optInt("id"), a.optInt("id"));
		});
	}

	/** The rows of one page (1-based) of the given size. */
	static List<JSONObject> page(List<JSONObject> rows, String page, String size) {
		int n = Math.max(1, Integer.parseInt(size));
		int from = (Math.max(1, Integer.parseInt(page)) - 1) * n;
		return from >= rows.size() ? new ArrayList<JSONObject>() : rows.subList(from, Math.min(rows.size(), from + n));
	}

	/** GET article/group/: the session user's groups [{id, title, is_default, systype}]. */
	static Res groups(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONArray a = new JSONArray();
		for (JSONObject g : groupsOf(r, u)) {
			a.put(group(g));
		}
		return Res.json(a);
	}

	/** POST article/group/ {title}: a new group of the session user. */
	static Res createGroup(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "分组名称不能为空");
		}
		groupsOf(r, u);
		JSONObject g = new JSONObject().put("id", r.state.nextId("articlegroups")).put("owner", u.optString("username"))
				.put("title", r.param("title")).put("is_default", false).put("systype", false);
		r.state.table("articlegroups").put(g.getString("id"), g);
		return Res.json(group(g));
	}

	/** PUT article/group/{id}/ {title}: renames one of the session user's groups. */
	static Res renameGroup(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject g = ownGroup(r, u, r.arg(0));
		if (g == null) {
			return Res.text(404, "分组不存在");
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "分组名称不能为空");
		}
		g.put("title", r.param("title"));
		return Res.json(group(g));
	}

	/** DELETE article/group/{id}/: a system group is refused; the group's articles go to the default group. */
	static Res deleteGroup(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject g = ownGroup(r, u, r.arg(0));
		if (g == null) {
			return Res.text(404, "分组不存在");
		}
		if (g.optBoolean("systype")) {
			return Res.text(403, "系统分组不能删除");
		}
		JSONObject home = null;
		for (JSONObject other : groupsOf(r, u)) {
			if (other.optBoolean("is_default")) {
				home = other;
			}
		}
		for (JSONObject a : r.state.table("articles").values()) {
			if (a.optString("group").equals(g.optString("id"))) {
				a.put("group", home == null ? null : home.opt("id"));
			}
		}
		r.state.table("articlegroups").remove(g.optString("id"));
		return Res.json(new JSONObject());
	}

	/** GET article/group/{id}/{page}/{size}/: {articles: [...]}, one page of the group's articles, newest first. */
	static Res articles(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject g = ownGroup(r, u, r.arg(0));
		if (g == null) {
			return Res.text(404, "分组不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : r.state.table("articles").values()) {
			if (a.optString("group").equals(g.optString("id"))) {
				rows.add(a);
			}
		}
		newestFirst(rows);
		JSONArray a = new JSONArray();
		for (JSONObject row : page(rows, r.arg(1), r.arg(2))) {
			a.put(Render.article(r, row));
		}
		return Res.json(new JSONObject().put("articles", a));
	}

	/** POST article/ {group, title, content}: a new article of the session user in one of its groups. */
	static Res create(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject g = ownGroup(r, u, r.param("group"));
		if (g == null) {
			return Res.text(404, "分组不存在");
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "标题不能为空");
		}
		JSONObject a = new JSONObject().put("id", r.state.nextId("articles")).put("ctype", "hunpai")
				.put("master", u.optString("username")).put("title", r.param("title")).put("descr", "")
				.put("source", u.optString("first_name")).put("content", r.param("content")).put("like", 0)
				.put("enable_comment", true).put("ctime", now()).put("group", g.opt("id"));
		r.state.table("articles").put(a.getString("id"), a);
		return Res.json(Render.article(r, a));
	}

	/** The session user's article (one kept in a group) by id, or null. */
	static JSONObject ownArticle(Req r, JSONObject u, String id) {
		JSONObject a = r.state.row("articles", id);
		return a != null && a.has("group") && a.optString("master").equals(u.optString("username")) ? a : null;
	}

	/** DELETE article/{id}/: deletes one of the session user's articles, and its shares. */
	static Res delete(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject a = ownArticle(r, u, r.arg(0));
		if (a == null) {
			return Res.text(404, "文章不存在");
		}
		r.state.table("articles").remove(a.optString("id"));
		r.state.table("shares").values().removeIf(s -> s.optString("article").equals(a.optString("id")));
		return Res.json(new JSONObject());
	}

	/** PUT article/{id}/move/ {group}: moves one of the session user's articles into another of its groups. */
	static Res move(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject a = ownArticle(r, u, r.arg(0));
		JSONObject g = ownGroup(r, u, r.param("group"));
		if (a == null || g == null) {
			return Res.text(404, a == null ? "文章不存在" : "分组不存在");
		}
		a.put("group", g.opt("id"));
		return Res.json(Render.article(r, a));
	}

	/** GET article/share/{page}/{size}/: {articles: [share...]}, one page of the shares the session user received. */
	static Res shares(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : r.state.table("shares").values()) {
			if (s.optString("master").equals(u.optString("username"))) {
				rows.add(s);
			}
		}
		newestFirst(rows);
		JSONArray a = new JSONArray();
		for (JSONObject s : page(rows, r.arg(0), r.arg(1))) {
			a.put(Render.share(r, s));
		}
		return Res.json(new JSONObject().put("articles", a));
	}

	/** GET article/share/{id}/: one share, to its sender or receiver; the receiver's first look is its read time. */
	static Res share(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject s = r.state.row("shares", r.arg(0));
		String name = u.optString("username");
		if (s == null || !(s.optString("master").equals(name) || s.optString("op_master").equals(name))) {
			return Res.text(404, "分享不存在");
		}
		if (s.optString("master").equals(name) && s.optString("readtime").isEmpty()) {
			s.put("readtime", now());
		}
		return Res.json(Render.share(r, s));
	}

	/** DELETE article/share/{id}/: by its receiver (from the shares received) or its sender (from the share records). */
	static Res deleteShare(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject s = r.state.row("shares", r.arg(0));
		String name = u.optString("username");
		if (s == null || !(s.optString("master").equals(name) || s.optString("op_master").equals(name))) {
			return Res.text(404, "分享不存在");
		}
		r.state.table("shares").remove(s.optString("id"));
		return Res.json(new JSONObject());
	}

	/** GET article/{id}/share/: [share...], the shares of the article the session user sent, with who received them. */
	static Res shareRecords(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		if (r.state.row("articles", r.arg(0)) == null) {
			return Res.text(404, "文章不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : r.state.table("shares").values()) {
			if (s.optString("article").equals(r.arg(0)) && s.optString("op_master").equals(u.optString("username"))) {
				rows.add(s);
			}
		}
		newestFirst(rows);
		JSONArray a = new JSONArray();
		for (JSONObject s : rows) {
			a.put(Render.share(r, s));
		}
		return Res.json(a);
	}

	/** POST share/{id}/article/ {title}: a copy of the article, under the title, in the session user's default group. */
	static Res saveToArticle(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject from = r.state.row("articles", r.arg(0));
		if (from == null) {
			return Res.text(404, "文章不存在");
		}
		JSONObject home = null;
		for (JSONObject g : groupsOf(r, u)) {
			if (home == null || g.optBoolean("is_default")) {
				home = g;
			}
		}
		JSONObject a = new JSONObject(from.toString()).put("id", r.state.nextId("articles"))
				.put("master", u.optString("username")).put("ctime", now()).put("like", 0).put("group", home.opt("id"));
		a.remove("utime");
		if (!r.param("title").trim().isEmpty()) {
			a.put("title", r.param("title"));
		}
		r.state.table("articles").put(a.getString("id"), a);
		return Res.json(Render.article(r, a));
	}
}
