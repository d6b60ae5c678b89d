// Stand-in for the app's API server: channels (limbs), their leafs, leaf tops and the publication lists of a leaf.
package stubserver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LimbApi {

	static void routes(Router r) {
		r.get("/iapi/app/limb/leaf/{id}/only/", LimbApi::leaf);
		r.get("/iapi/app/limb/leaf/{id}/top/", LimbApi::leafTop);
		r.get("/iapi/app/limb/{id}/leafs/", LimbApi::limb);
		r.get("/iapi/app/leaf/{id}/publication/gf/{filter}/", LimbApi::allPubs);
		r.get("/iapi/app/{leaf}/publication/{mode}/{count}/{idx}/{filter}/", LimbApi::pubs);
	}

	/** GET app/limb/leaf/{id}/only/: the leaf with its limb. */
	static Res leaf(Req r) throws Exception {
		JSONObject leaf = r.state.row("leafs", r.arg(0));
		return leaf == null ? Res.text(404, "频道不存在") : Res.json(Render.leaf(r, leaf, true));
	}

	/** GET app/limb/{id}/leafs/: the limb with its leafs. */
	static Res limb(Req r) throws Exception {
		JSONObject limb = r.state.row("limbs", r.arg(0));
		return limb == null ? Res.text(404, "频道不存在") : Res.json(Render.limb(r, limb, true));
	}

	/** GET app/limb/leaf/{id}/top/: the leaf's carousel [{id, idx, descr (URL-encoded), pid, link, img_url, leaf{}}]. */
	static Res leafTop(Req r) throws Exception {
		JSONObject leaf = r.state.row("leafs", r.arg(0));
		if (leaf == null) {
			return Res.text(404, "频道不存在");
		}
		JSONArray a = new JSONArray();
		JSONArray top = leaf.optJSONArray("top");
		for (int i = 0; top != null && i < top.length(); i++) {
			JSONObject t = top.getJSONObject(i);
			a.put(new JSONObject().put("id", t.opt("id")).put("idx", i).put("descr", URLEncoder.encode(t.optString("descr"), "UTF-8"))
					.put("pid", t.optString("pid")).put("link", t.optString("link")).put("img_url", Render.img(r, t.optString("image")))
					.put("leaf", Render.leaf(r, leaf, false)));
		}
		return Res.json(a);
	}

	/**
	 * GET app/{leaf}/publication/{mode}/{count}/{idx}/{filter}/: one page of the leaf's pubs, newest first;
	 * mode 0 from the newest, mode 2 those older than idx (a pub's idx is its time; the app sends it back as
	 * "yyyy-MM-dd HH:mm:ss"). Filter 0 is all,
	 * another id the pubs in that place or below it in the filter tree.
	 */
	static Res pubs(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Res no = visiblePubs(r, r.arg(0), r.arg(4), rows);
		if (no != null) {
			return no;
		}
		if (!r.arg(1).equals("0") && !r.arg(1).equals("2")) {
			return Res.text(400, "参数错误");
		}
		int count = Integer.parseInt(r.arg(2));
		JSONArray a = new JSONArray();
		for (JSONObject p : rows) {
			if (a.length() < count && (r.arg(1).equals("0") || p.optString("ctime").replace('T', ' ').compareTo(r.arg(3).replace('T', ' ')) < 0)) {
				a.put(Render.pub(r, p));
			}
		}
		return Res.json(a);
	}

	/** GET app/leaf/{id}/publication/gf/{filter}/: all the leaf's pubs in the filter, newest first. */
	static Res allPubs(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Res no = visiblePubs(r, r.arg(0), r.arg(1), rows);
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject p : rows) {
			a.put(Render.pub(r, p));
		}
		return Res.json(a);
	}

	/**
	 * Fills rows with the leaf's pubs in the filter, newest first; an answer instead when the leaf is
	 * unknown or restricted ("restrict") and the session user is not one of its members.
	 */
	static Res visiblePubs(Req r, String leafId, String filter, List<JSONObject> rows) throws Exception {
		JSONObject leaf = r.state.row("leafs", leafId);
		if (leaf == null) {
			return Res.text(404, "频道不存在");
		}
		if (!leaf.optString("restrict").isEmpty()) {
			JSONObject u = r.user();
			JSONArray members = leaf.optJSONArray("members");
			boolean member = false;
			for (int i = 0; u != null && members != null && i < members.length(); i++) {
				member |= members.optString(i).equals(u.optString("username"));
			}
			if (!member) {
				return Res.text(403, "您无权限查看该频道");
			}
		}
		for (JSONObject p : r.state.table("pubs").values()) {
			if (p.optString("leaf").equals(leafId) && (filter.equals("0") || inFilter(r, filter, p.optString("filter")))) {
				rows.add(p);
			}
		}
		ArticleApi.newestFirst(rows);
		return null;
	}

	/** Whether the place (a filter id) is the filter or lies below it in the filter tree. */
	static boolean inFilter(Req r, String filter, String place) throws Exception {
		for (JSONObject f : r.state.table("filters").values()) {
			JSONObject node = find(f, filter);
			if (node != null) {
				return find(node, place) != null;
			}
		}
		return false;
	}

	/** The node with the id in the tree under f (f itself included), or null. */
	private static JSONObject find(JSONObject f, String id) {
		if (f.optString("id").equals(id)) {
			return f;
		}
		JSONArray children = f.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			JSONObject found = find(children.optJSONObject(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
