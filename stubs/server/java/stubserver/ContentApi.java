// Stand-in for the app's API server: content opened by id (publications, articles), comments and likes, the
// users' actions on publications, and the media files the app uploads.
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ContentApi {

	/** Registered after ArticleApi, so its "article/group/..." and "article/share/..." routes come first. */
	static void routes(Router r) {
		r.get("/iapi/app/publication/{id}/", ContentApi::pub);
		r.get("/iapi/app/publication/{id}/rel/", ContentApi::pubRel);
		r.get("/iapi/app/shopstore/{id}/", ContentApi::shop);
		r.get("/iapi/article/{id}/", ContentApi::article);
		r.get("/iapi/article/{id}/comment/", ContentApi::comments);
		r.post("/iapi/article/{id}/comment/", ContentApi::addComment);
		r.post("/iapi/article/{id}/like/", ContentApi::like);
		r.post("/iapi/ee/user/action/", ContentApi::action);
		r.post("/iapi/media/", ContentApi::upload);
		r.get("/media/file/{name}", ContentApi::file);
	}

	/** GET app/publication/{id}/: the publication with its article. */
	static Res pub(Req r) throws Exception {
		JSONObject p = r.state.row("pubs", r.arg(0));
		return p == null ? Res.text(404, "内容不存在") : Res.json(Render.pub(r, p));
	}

	/** GET app/publication/{id}/rel/: the publication with its related publications in "rel". */
	static Res pubRel(Req r) throws Exception {
		JSONObject p = r.state.row("pubs", r.arg(0));
		if (p == null) {
			return Res.text(404, "内容不存在");
		}
		JSONArray rel = new JSONArray();
		JSONArray ids = p.optJSONArray("rel");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject other = r.state.row("pubs", ids.opt(i));
			if (other != null) {
				rel.put(Render.pub(r, other));
			}
		}
		return Res.json(Render.pub(r, p).put("rel", rel));
	}

	/** GET app/shopstore/{id}/: one shop. */
	static Res shop(Req r) throws Exception {
		JSONObject s = r.state.row("shops", r.arg(0));
		return s == null ? Res.text(404, "店铺不存在") : Res.json(Render.shop(r, s));
	}

	/** An article by id: a published one to anybody, one kept in a group to its owner only; else null. */
	static JSONObject readable(Req r, String id) {
		JSONObject a = r.state.row("articles", id);
		JSONObject u = r.user();
		if (a != null && a.has("group") && (u == null || !a.optString("master").equals(u.optString("username")))) {
			return null;
		}
		return a;
	}

	/** GET article/{id}/: one article. */
	static Res article(Req r) throws Exception {
		JSONObject a = readable(r, r.arg(0));
		return a == null ? Res.text(404, "文章不存在") : Res.json(Render.article(r, a));
	}

	/** GET article/{id}/comment/: the article's comments, newest first. */
	static Res comments(Req r) throws Exception {
		JSONObject a = readable(r, r.arg(0));
		if (a == null) {
			return Res.text(404, "文章不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : r.state.table("comments").values()) {
			if (c.optString("article").equals(a.optString("id"))) {
				rows.add(c);
			}
		}
		ArticleApi.newestFirst(rows);
		JSONArray list = new JSONArray();
		for (JSONObject c : rows) {
			list.put(comment(r, c));
		}
		return Res.json(list);
	}

	/**
	 * CommentEntity: {id, content, ctime, master{}, images[], videos[]}, the attachments (media rows: {id, title,
	 * url[, thumbnail]}) as ResourceEntity.
	 */
	static JSONObject comment(Req r, JSONObject c) throws Exception {
		JSONObject o = new JSONObject().put("id", c.opt("id")).put("content", c.optString("content"))
				.put("ctime", c.optString("ctime")).put("master", Render.user(r, c.optString("master")));
		for (String key : new String[] {"images", "videos"}) {
			JSONArray list = new JSONArray();
			JSONArray ids = c.optJSONArray(key);
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject m = r.state.row("media", ids.opt(i));
				list.put(new JSONObject().put("id", m.opt("id")).put("type", key.equals("images") ? "image" : "video")
						.put("descr", "").put("thumbnail", Render.img(r, m.optString("thumbnail")))
						.put("obj", new JSONObject().put("url", Render.link(r, m.optString("url"))).put("title", m.optString("title"))));
			}
			o.put(key, list);
		}
		return o;
	}

	/** POST article/{id}/comment/ {content, images[], videos[]}: the session user's comment; the media ids are uploads. */
	static Res addComment(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject a = readable(r, r.arg(0));
		if (a == null) {
			return Res.text(404, "文章不存在");
		}
		if (!a.optBoolean("enable_comment", true)) {
			return Res.text(403, "该文章不允许评论");
		}
		List<String> images = r.params("images");
		List<String> videos = r.params("videos");
		List<String> all = new ArrayList<String>(images);
		all.addAll(videos);
		for (String id : all) {
			if (r.state.row("media", id) == null) {
				return Res.text(400, "附件不存在");
			}
		}
		if (r.param("content").trim().isEmpty() && images.isEmpty() && videos.isEmpty()) {
			return Res.text(400, "评论内容不能为空");
		}
		JSONObject c = new JSONObject().put("id", r.state.nextId("comments")).put("article", a.opt("id"))
				.put("master", u.optString("username")).put("content", r.param("content")).put("ctime", ArticleApi.now())
				.put("images", new JSONArray(images)).put("videos", new JSONArray(videos));
		r.state.table("comments").put(c.optString("id"), c);
		return Res.json(comment(r, c));
	}

	/** POST article/{id}/like/: the session user likes the article, once; {like} is the new count. */
	static Res like(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject a = readable(r, r.arg(0));
		if (a == null) {
			return Res.text(404, "文章不存在");
		}
		JSONArray likers = a.optJSONArray("likers");
		if (likers == null) {
			likers = new JSONArray();
			a.put("likers", likers);
		}
		for (int i = 0; i < likers.length(); i++) {
			if (likers.optString(i).equals(u.optString("username"))) {
				return Res.text(400, "已经喜欢过了");
			}
		}
		likers.put(u.optString("username"));
		a.put("like", a.optInt("like") + 1);
		return Res.json(new JSONObject().put("like", a.optInt("like")));
	}

	/** POST ee/user/action/ {pub_id, pub_title, op}: records what the session user did with a publication. */
	static Res action(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		if (r.state.row("pubs", r.param("pub_id")) == null || r.param("op").isEmpty()) {
			return Res.text(400, "参数错误");
		}
		JSONObject action = new JSONObject().put("id", r.state.nextId("actions")).put("username", u.optString("username"))
				.put("pub", r.param("pub_id")).put("title", r.param("pub_title")).put("op", r.param("op"))
				.put("ctime", ArticleApi.now());
		r.state.table("actions").put(action.optString("id"), action);
		StubServer.log("user action " + action.optString("op") + " on publication " + action.optString("pub") + " by " + u.optString("username"));
		return Res.json(action);
	}

	/**
	 * POST media/ (multipart: file, platform): the session user's upload, kept in the media table and served at
	 * /media/file/<id>.<ext>; answers UploadFileEntity {id, ctime, title, ftype (image, media or file),
	 * mediaDetail{url, size}}.
	 */
	static Res upload(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		Req.Upload f = r.files.get("file");
		if (f == null || f.data.length == 0) {
			return Res.text(400, "没有上传文件");
		}
		String ext = f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.') + 1).toLowerCase() : "";
		String ftype = ext.matches("jpg|jpeg|png|gif") ? "image" : ext.matches("3gp|mp4") ? "media" : "file";
		int id = r.state.nextId("media");
		JSONObject m = new JSONObject().put("id", id).put("owner", u.optString("username")).put("title", f.filename)
				.put("url", "/media/file/" + id + "." + ext).put("ext", ext).put("ftype", ftype).put("platform", r.param("platform"))
				.put("ctime", ArticleApi.now()).put("data", Base64.getEncoder().encodeToString(f.data));
		r.state.table("media").put(String.valueOf(id), m);
		return Res.json(new JSONObject().put("id", id).put("ctime", m.optString("ctime"))
				.put("title", f.filename).put("ftype", ftype).put("mediaHtml", "")
				.put("mediaDetail", new JSONObject().put("url", Render.link(r, m.optString("url")))
						.put("size", String.valueOf(f.data.length))));
	}

	/** GET /media/file/<id>.<ext>: an uploaded file. */
	static Res file(Req r) throws Exception {
		JSONObject m = r.state.row("media", r.arg(0).replaceAll("\\..*", ""));
		if (m == null || !m.has("data")) {
			return Res.text(404, "没有这个文件");
		}
		String ext = m.optString("ext");
		String type = ext.equals("png") ? "image/png" : ext.matches("jpg|jpeg") ? "image/jpeg" : ext.equals("gif") ? "image/gif"
				: ext.equals("mp4") ? "video/mp4" : ext.equals("3gp") ? "video/3gpp" : "application/octet-stream";
		return Res.bytes(type, Base64.getDecoder().decode(m.optString("data")));
	}
}
