// Stand-in for the app's API server: the JSON shapes the app's models read, built from the state.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Render {

	/** URL of a named image on this server ("" for no image). */
	static String img(Req r, String name) {
		return name == null || name.isEmpty() ? "" : r.base + "/media/img/" + name + ".png";
	}

	/** A link from the data file: a path on this server ("/...") or left as it is. */
	static String link(Req r, String url) {
		return url.startsWith("/") ? r.base + url : url;
	}

	/** IconEntity: {id, normal_url, selected_url, descr}. */
	static JSONObject icon(Req r, String name) throws JSONException {
		return new JSONObject().put("id", name).put("normal_url", img(r, name))
				.put("selected_url", img(r, name)).put("descr", "");
	}

	/** HeadEntity: {id, head50, head100, head320}. */
	static JSONObject head(Req r, String name) throws JSONException {
		String url = img(r, name);
		return new JSONObject().put("id", name).put("head50", url).put("head100", url).put("head320", url);
	}

	/** UserEntity: {username, first_name, last_name (the phone), get_profile{...}}. */
	static JSONObject user(Req r, JSONObject u) throws JSONException {
		return new JSONObject().put("username", u.optString("username"))
				.put("first_name", u.optString("first_name")).put("last_name", u.optString("last_name"))
				.put("get_profile", profile(r, u));
	}

	/** UserProfileEntity: the profile fields and head. */
	static JSONObject profile(Req r, JSONObject u) throws JSONException {
		JSONObject p = new JSONObject();
		for (String k : AccountApi.PROFILE_FIELDS) {
			p.put(k, u.optString(k));
		}
		p.put("gender", u.optString("gender", "true"));
		p.put("username", u.optString("username"));
		p.put("uid", u.optString("uid")).put("openid", u.optString("openid")).put("wx_openid", u.optString("wx_openid"))
				.put("qrpath", "");
		return p.put("head", head(r, u.optString("head")));
	}

	/** A user by name as UserEntity, or an empty object. */
	static JSONObject user(Req r, String username) throws JSONException {
		JSONObject u = r.state.user(username);
		return u == null ? new JSONObject() : user(r, u);
	}

	/** CtypeEntity {id, title, systitle} for a systitle. */
	static JSONObject ctype(Req r, String systitle) throws JSONException {
		for (JSONObject c : r.state.table("ctypes").values()) {
			if (c.optString("systitle").equals(systitle)) {
				return c;
			}
		}
		return new JSONObject().put("id", "").put("title", "").put("systitle", systitle);
	}

	/** LeafEntity: {id, title, descr, readonly, ctype{}, placeholder{id,url}[, limb{}]}. */
	static JSONObject leaf(Req r, JSONObject leaf, boolean withLimb) throws JSONException {
		JSONObject o = new JSONObject().put("id", leaf.opt("id")).put("title", leaf.optString("title"))
				.put("descr", leaf.optString("descr")).put("readonly", leaf.optBoolean("readonly"))
				.put("ctype", ctype(r, leaf.optString("ctype")))
				.put("placeholder", new JSONObject().put("id", leaf.optString("placeholder"))
						.put("url", img(r, leaf.optString("placeholder"))));
		JSONObject limb = r.state.row("limbs", leaf.opt("limb"));
		if (withLimb && limb != null) {
			o.put("limb", limb(r, limb, false));
		}
		return o;
	}

	/** LimbEntity: {id, title, descr, shopstore_id, icon{}[, leafs[]]}. */
	static JSONObject limb(Req r, JSONObject limb, boolean withLeafs) throws JSONException {
		JSONObject o = new JSONObject().put("id", limb.opt("id")).put("title", limb.optString("title"))
				.put("descr", limb.optString("descr")).put("shopstore_id", limb.optString("shop"))
				.put("icon", icon(r, limb.optString("icon")));
		if (withLeafs) {
			JSONArray leafs = new JSONArray();
			for (JSONObject leaf : r.state.table("leafs").values()) {
				if (leaf.optString("limb").equals(limb.optString("id"))) {
					leafs.put(leaf(r, leaf, false));
				}
			}
			o.put("leafs", leafs);
		}
		return o;
	}

	/** AppEntity: {id, title, app_url, show_shop, master{}, home{}, sidebar{}, registertype[]}. */
	static JSONObject app(Req r) throws JSONException {
		JSONObject app = r.state.obj("app");
		JSONObject home = new JSONObject(app.getJSONObject("home").toString());
		home.put("icon", icon(r, home.optString("icon")));
		return new JSONObject().put("id", app.opt("id")).put("title", app.optString("title"))
				.put("app_url", app.optString("app_url")).put("show_shop", app.optBoolean("show_shop"))
				.put("master", user(r, app.optString("master"))).put("home", home)
				.put("sidebar", app.getJSONObject("sidebar")).put("registertype", app.getJSONArray("registertype"));
	}

	/** ShopEntity; streetaddr and position go out as JSON text, as the model reads them. */
	static JSONObject shop(Req r, JSONObject s) throws JSONException {
		JSONObject app = r.state.obj("app");
		return new JSONObject().put("id", s.opt("id")).put("title", s.optString("title"))
				.put("descr", s.optString("descr")).put("ctime", s.optString("ctime"))
				.put("thumbnail", new JSONObject().put("id", s.opt("id")).put("url", img(r, s.optString("thumbnail"))))
				.put("master", user(r, s.optString("master")))
				.put("app", new JSONObject().put("id", app.opt("id")).put("title", app.optString("title")))
				.put("streetaddr", s.optJSONObject("streetaddr").toString())
				.put("position", s.optJSONObject("position").toString());
	}

	/** WebAppEntity: {id, systitle, title, title_client, optype, requirelogin, url, logo{}, ...}. */
	static JSONObject webapp(Req r, JSONObject w) throws JSONException {
		String url = w.optString("url", "/webapp/" + w.optString("systitle") + "/");
		return new JSONObject().put("id", w.opt("id")).put("systitle", w.optString("systitle"))
				.put("title", w.optString("title")).put("title_client", w.optString("title_client"))
				.put("descr", w.optString("descr")).put("adv", "").put("optype", w.optInt("optype"))
				.put("requirelogin", w.optBoolean("requirelogin")).put("iscommend", false).put("ordercount", 0)
				.put("iscustom", false).put("issystype", true).put("url", link(r, url))
				.put("logo", icon(r, w.optString("logo", "wa"))).put("ctypes", new JSONArray());
	}

	/** Carousel: height as JSON text {width,height}, images with their URLs. */
	static JSONObject carousel(Req r, JSONObject c) throws JSONException {
		JSONArray images = new JSONArray();
		JSONArray from = c.optJSONArray("images");
		for (int i = 0; from != null && i < from.length(); i++) {
			JSONObject item = new JSONObject(from.getJSONObject(i).toString());
			images.put(item.put("image", img(r, item.optString("image"))));
		}
		return new JSONObject().put("id", c.opt("id")).put("banner_type", c.optString("banner_type"))
				.put("interval", c.optString("interval")).put("height", String.valueOf(c.opt("height")))
				.put("images", images);
	}

	/**
	 * ArticleEntity: {id, title, descr, content, source, like, comment_count, enable_comment, ctime, utime,
	 * coord, ctype{}, thumbnail{id,url}, master{}, group{id,title,is_default}, imageset{id,title,descr,images[]},
	 * images[], videos[], weblinks[]}.
	 */
	static JSONObject article(Req r, JSONObject a) throws JSONException {
		int comments = 0;
		for (JSONObject c : r.state.table("comments").values()) {
			if (c.optString("article").equals(a.optString("id"))) {
				comments++;
			}
		}
		JSONObject o = new JSONObject().put("id", a.opt("id")).put("title", a.optString("title"))
				.put("descr", a.optString("descr")).put("content", a.optString("content"))
				.put("source", a.optString("source")).put("like", a.optInt("like"))
				.put("comment_count", comments).put("enable_comment", a.optBoolean("enable_comment", true))
				.put("ctime", a.optString("ctime")).put("utime", a.optString("utime", a.optString("ctime")))
				.put("coord", a.optString("coord")).put("ctype", ctype(r, a.optString("ctype", "hunpai")))
				.put("thumbnail", new JSONObject().put("id", a.opt("id")).put("url", img(r, a.optString("thumbnail"))))
				.put("master", user(r, a.optString("master")));
		JSONObject group = r.state.row("articlegroups", a.opt("group"));
		if (group != null) {
			o.put("group", new JSONObject().put("id", group.opt("id")).put("title", group.optString("title"))
					.put("is_default", group.optBoolean("is_default")));
		}
		JSONObject set = a.optJSONObject("imageset");
		if (set != null) {
			o.put("imageset", new JSONObject().put("id", set.opt("id")).put("title", set.optString("title"))
					.put("descr", set.optString("descr")).put("images", images(r, set.optJSONArray("images"))));
		}
		JSONArray images = images(r, a.optJSONArray("images"));
		JSONArray videos = new JSONArray();
		JSONArray from = a.optJSONArray("videos");
		for (int i = 0; from != null && i < from.length(); i++) {
			JSONObject video = from.getJSONObject(i);
			videos.put(new JSONObject().put("id", video.opt("id")).put("type", "video").put("descr", video.optString("title"))
					.put("thumbnail", img(r, video.optString("thumbnail")))
					.put("obj", new JSONObject().put("title", video.optString("title")).put("url", link(r, video.optString("url")))));
		}
		JSONArray weblinks = a.optJSONArray("weblinks");
		return o.put("images", images).put("videos", videos).put("weblinks", weblinks == null ? new JSONArray() : weblinks);
	}

	/** ArticleImageEntity list [{id, descr, obj{title, url}}] from the data's [{image, descr}]. */
	static JSONArray images(Req r, JSONArray from) throws JSONException {
		JSONArray images = new JSONArray();
		for (int i = 0; from != null && i < from.length(); i++) {
			JSONObject image = from.getJSONObject(i);
			images.put(new JSONObject().put("id", i + 1).put("descr", image.optString("descr"))
					.put("obj", new JSONObject().put("title", image.optString("descr")).put("url", img(r, image.optString("image")))));
		}
		return images;
	}

	/**
	 * PubEntity: {id, idx (the paging cursor, its time), descr, approve, push, limb_id, leaf_id, ctime, utime,
	 * article{}}.
	 */
	static JSONObject pub(Req r, JSONObject p) throws JSONException {
		JSONObject leaf = r.state.row("leafs", p.opt("leaf"));
		JSONObject a = r.state.row("articles", p.opt("article"));
		return new JSONObject().put("id", p.opt("id")).put("idx", p.optString("ctime")).put("descr", p.optString("descr"))
				.put("approve", p.optInt("approve", 1)).put("push", p.optBoolean("push"))
				.put("limb_id", leaf == null ? "" : leaf.optString("limb")).put("leaf_id", p.optString("leaf"))
				.put("ctime", p.optString("ctime")).put("utime", p.optString("utime", p.optString("ctime")))
				.put("article", a == null ? new JSONObject() : article(r, a));
	}

	/** ShareEntity: {id, ctime, readtime, op_master{} (who shared), master{} (who received), article{}}. */
	static JSONObject share(Req r, JSONObject s) throws JSONException {
		JSONObject a = r.state.row("articles", s.opt("article"));
		return new JSONObject().put("id", s.opt("id")).put("ctime", s.optString("ctime"))
				.put("readtime", s.optString("readtime")).put("op_master", user(r, s.optString("op_master")))
				.put("master", user(r, s.optString("master"))).put("article", a == null ? new JSONObject() : article(r, a));
	}
}
