// Stand-in for the app's API server: shops, their items and pubs, and their management (shop, channels, goods).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ShopApi {

	/** Shop items (the shop's limbs) on one page of GET app/shop/{shop}/{page}/. */
	static final int ITEMS_PER_PAGE = 10;

	static void routes(Router r) {
		r.get("/iapi/app/{app}/shopstore/", ShopApi::shops);
		r.get("/iapi/app/all/", ShopApi::apps);
		r.get("/iapi/app/user/{user}/", ShopApi::userShops);
		r.get("/iapi/app/shop/{shop}/{page}/", ShopApi::items);
		r.get("/iapi/app/limbleaf/{shop}/", ShopApi::limbs);
		r.post("/iapi/app/limb/", ShopApi::createLimb);
		r.post("/iapi/app/limb/leaf/", ShopApi::createLeaf);
		r.put("/iapi/app/shopstore/{app}/{shop}/", ShopApi::updateShop);
		r.post("/iapi/app/shopstoreimg/", r2 -> upload(r2, "img"));
		r.post("/iapi/article/thumbnail/", r2 -> upload(r2, "thumbnail"));
		r.post("/iapi/app/publication/", ShopApi::createPub);
		r.put("/iapi/app/publication/{id}/", ShopApi::updatePub);
	}

	/** GET app/{app}/shopstore/: the app's shops. */
	static Res shops(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject s : r.state.table("shops").values()) {
			a.put(Render.shop(r, s));
		}
		return Res.json(a);
	}

	/** GET app/all/: the apps on this server (the one app). */
	static Res apps(Req r) throws Exception {
		return Res.json(new JSONArray().put(Render.app(r)));
	}

	/** GET app/user/{user}/: the shops the user is master of. */
	static Res userShops(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject s : r.state.table("shops").values()) {
			if (s.optString("master").equals(r.arg(0))) {
				a.put(Render.shop(r, s));
			}
		}
		return Res.json(a);
	}

	/** The shop's limbs, in their order. */
	static List<JSONObject> limbsOf(Req r, String shopId) {
		List<JSONObject> limbs = new ArrayList<JSONObject>();
		for (JSONObject limb : r.state.table("limbs").values()) {
			if (limb.has("shop") && limb.optString("shop").equals(shopId)) {
				limbs.add(limb);
			}
		}
		return limbs;
	}

	/**
	 * GET app/shop/{shop}/{page}/: one page (0-based) of the shop's items [{id, title, publications[pub]}]:
	 * each item is one of its limbs, with the pubs of the limb's leafs, newest first.
	 */
	static Res items(Req r) throws Exception {
		if (r.state.row("shops", r.arg(0)) == null) {
			return Res.text(404, "店铺不存在");
		}
		List<JSONObject> limbs = limbsOf(r, r.arg(0));
		int from = Integer.parseInt(r.arg(1)) * ITEMS_PER_PAGE;
		JSONArray a = new JSONArray();
		for (int i = from; i >= 0 && i < limbs.size() && i < from + ITEMS_PER_PAGE; i++) {
			JSONObject limb = limbs.get(i);
			List<JSONObject> pubs = new ArrayList<JSONObject>();
			for (JSONObject p : r.state.table("pubs").values()) {
				JSONObject leaf = r.state.row("leafs", p.opt("leaf"));
				if (leaf != null && leaf.optString("limb").equals(limb.optString("id"))) {
					pubs.add(p);
				}
			}
			Collections.sort(pubs, (x, y) -> y.optString("ctime").compareTo(x.optString("ctime")));
			JSONArray rendered = new JSONArray();
			for (JSONObject p : pubs) {
				rendered.put(Render.pub(r, p));
			}
			a.put(new JSONObject().put("id", limb.opt("id")).put("title", limb.optString("title")).put("publications", rendered));
		}
		return Res.json(a);
	}

	/** GET app/limbleaf/{shop}/: the shop's limbs with their leafs. */
	static Res limbs(Req r) throws Exception {
		if (r.state.row("shops", r.arg(0)) == null) {
			return Res.text(404, "店铺不存在");
		}
		JSONArray a = new JSONArray();
		for (JSONObject limb : limbsOf(r, r.arg(0))) {
			a.put(Render.limb(r, limb, true));
		}
		return Res.json(a);
	}

	/** 401 without a session, 403 unless its user is the shop's master or the app's; null when allowed. */
	static Res checkManager(Req r, JSONObject shop) {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		String name = u.optString("username");
		return name.equals(shop.optString("master")) || name.equals(r.state.obj("app").optString("master"))
				? null : Res.text(403, "没有管理该店铺的权限");
	}

	/** POST app/limb/ {title, descr, shopstore}: a new limb of the shop. */
	static Res createLimb(Req r) throws Exception {
		JSONObject shop = r.state.row("shops", r.param("shopstore"));
		if (shop == null) {
			return Res.text(404, "店铺不存在");
		}
		Res no = checkManager(r, shop);
		if (no != null) {
			return no;
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "频道名称不能为空");
		}
		JSONObject limb = new JSONObject().put("id", r.state.nextId("limbs")).put("title", r.param("title"))
				.put("descr", r.param("descr")).put("icon", "shop").put("shop", shop.opt("id"));
		r.state.table("limbs").put(limb.getString("id"), limb);
		return Res.json(Render.limb(r, limb, true));
	}

	/** POST app/limb/leaf/ {title, readonly, limb}: a new goods leaf in one of a shop's limbs. */
	static Res createLeaf(Req r) throws Exception {
		JSONObject limb = r.state.row("limbs", r.param("limb"));
		JSONObject shop = limb == null ? null : r.state.row("shops", limb.opt("shop"));
		if (shop == null) {
			return Res.text(404, "频道不存在");
		}
		Res no = checkManager(r, shop);
		if (no != null) {
			return no;
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "频道名称不能为空");
		}
		JSONObject leaf = new JSONObject().put("id", r.state.nextId("leafs")).put("limb", limb.opt("id"))
				.put("title", r.param("title")).put("descr", "").put("ctype", "dianshang1")
				.put("placeholder", "ph_goods").put("readonly", Boolean.parseBoolean(r.param("readonly")));
		r.state.table("leafs").put(leaf.getString("id"), leaf);
		return Res.json(Render.leaf(r, leaf, true));
	}

	/**
	 * PUT app/shopstore/{app}/{shop}/ {title, descr, streetaddr, position (both JSON text), thumbnail (an
	 * uploaded image id)}: changes the shop.
	 */
	static Res updateShop(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		JSONObject shop = r.state.row("shops", r.arg(1));
		if (no != null || shop == null) {
			return no != null ? no : Res.text(404, "店铺不存在");
		}
		no = checkManager(r, shop);
		if (no != null) {
			return no;
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "店铺名称不能为空");
		}
		JSONObject addr = new JSONObject(r.param("streetaddr").isEmpty() ? "{}" : r.param("streetaddr"));
		JSONObject position = new JSONObject(r.param("position").isEmpty() ? "{}" : r.param("position"));
		String thumbnail = uploaded(r, r.param("thumbnail"));
		if (!r.param("thumbnail").isEmpty() && thumbnail == null) {
			return Res.text(404, "图片不存在");
		}
		shop.put("title", r.param("title")).put("descr", r.param("descr")).put("streetaddr", addr).put("position", position);
		if (thumbnail != null) {
			shop.put("thumbnail", thumbnail);
		}
		return Res.json(Render.shop(r, shop));
	}

	/** The image name of an uploaded image id, or null. */
	static String uploaded(Req r, String id) {
		JSONObject up = r.state.row("uploads", id);
		return up == null ? null : up.optString("image");
	}

	/**
	 * POST (multipart) with an image file in the field: a new image of this server (served as a square of
	 * its own colour, like every image here); {id, url}.
	 */
	static Res upload(Req r, String field) throws Exception {
		if (r.user() == null) {
			return Res.text(401, "请先登录");
		}
		Req.Upload file = r.files.get(field);
		if (file == null || file.data.length == 0) {
			return Res.text(400, "没有上传图片");
		}
		int id = r.state.nextId("uploads");
		String image = "upload_" + id;
		r.state.table("uploads").put(String.valueOf(id), new JSONObject().put("id", id).put("image", image)
				.put("filename", file.filename).put("size", file.data.length).put("user", r.user().optString("username")));
		return Res.json(new JSONObject().put("id", id).put("url", Render.img(r, image)));
	}

	/** The shop a leaf belongs to, or null. */
	static JSONObject shopOfLeaf(Req r, Object leafId) {
		JSONObject leaf = r.state.row("leafs", leafId);
		JSONObject limb = leaf == null ? null : r.state.row("limbs", leaf.opt("limb"));
		return limb == null ? null : r.state.row("shops", limb.opt("shop"));
	}

	/**
	 * POST app/publication/ {leaf, title, descr, content, ctype, thumbnail}: a new article of the session user,
	 * published in the leaf; a shop's leaf takes goods from its managers only.
	 */
	static Res createPub(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		if (r.state.row("leafs", r.param("leaf")) == null) {
			return Res.text(404, "频道不存在");
		}
		JSONObject shop = shopOfLeaf(r, r.param("leaf"));
		Res no = shop == null ? null : checkManager(r, shop);
		if (no != null) {
			return no;
		}
		if (r.param("title").trim().isEmpty()) {
			return Res.text(400, "标题不能为空");
		}
		String thumbnail = uploaded(r, r.param("thumbnail"));
		if (!r.param("thumbnail").isEmpty() && thumbnail == null) {
			return Res.text(404, "图片不存在");
		}
		JSONObject a = new JSONObject().put("id", r.state.nextId("articles"))
				.put("ctype", r.param("ctype").isEmpty() ? "hunpai" : r.param("ctype"))
				.put("master", u.optString("username")).put("title", r.param("title")).put("descr", r.param("descr"))
				.put("source", r.param("source")).put("content", r.param("content")).put("like", 0)
				.put("enable_comment", true).put("ctime", ArticleApi.now()).put("thumbnail", thumbnail);
		r.state.table("articles").put(a.getString("id"), a);
		JSONObject p = new JSONObject().put("id", r.state.nextId("pubs")).put("leaf", Integer.parseInt(r.param("leaf")))
				.put("article", a.opt("id")).put("ctime", a.optString("ctime"));
		r.state.table("pubs").put(p.getString("id"), p);
		return Res.json(Render.pub(r, p));
	}

	/** PUT app/publication/{id}/ {title, descr, content, thumbnail}: changes the pub's article, by its master. */
	static Res updatePub(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject p = r.state.row("pubs", r.arg(0));
		JSONObject a = p == null ? null : r.state.row("articles", p.opt("article"));
		if (a == null) {
			return Res.text(404, "发布不存在");
		}
		JSONObject shop = shopOfLeaf(r, p.opt("leaf"));
		Res no = shop != null ? checkManager(r, shop)
				: a.optString("master").equals(u.optString("username")) ? null : Res.text(403, "没有修改权限");
		if (no != null) {
			return no;
		}
		String thumbnail = uploaded(r, r.param("thumbnail"));
		if (!r.param("thumbnail").isEmpty() && thumbnail == null) {
			return Res.text(404, "图片不存在");
		}
		for (String k : new String[] {"title", "descr", "content"}) {
			if (r.form.containsKey(k)) {
				a.put(k, r.form.get(k));
			}
		}
		if (thumbnail != null) {
			a.put("thumbnail", thumbnail);
		}
		a.put("utime", ArticleApi.now());
		return Res.json(Render.pub(r, p));
	}
}
