// Stand-in for the app's API server: custom pages (dp/page), the controls as the data file gives them.
package stubserver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class PageApi {

	static void routes(Router r) {
		r.get("/iapi/dp/page/{id}/", PageApi::page);
	}

	/** GET dp/page/{id}/: the page and its controls, with image names made URLs and leaf ids made leafs. */
	static Res page(Req r) throws Exception {
		JSONObject page = r.state.row("pages", r.arg(0));
		return page == null ? Res.text(404, "页面不存在") : Res.json(control(r, page));
	}

	/** A copy of the control: bg_img, thumbnail and icon (or icon.url) as image URLs, leaf as LeafEntity, controls and items likewise. */
	static JSONObject control(Req r, JSONObject c) throws Exception {
		JSONObject o = new JSONObject();
		for (Iterator<String> keys = c.keys(); keys.hasNext(); ) {
			String k = keys.next();
			Object v = c.get(k);
			if ((k.equals("bg_img") || k.equals("thumbnail") || k.equals("icon")) && v instanceof String) {
				v = Render.img(r, (String) v);
			} else if (k.equals("icon") && v instanceof JSONObject) {
				v = new JSONObject(v.toString()).put("url", Render.img(r, ((JSONObject) v).optString("url")));
			} else if (k.equals("leaf")) {
				JSONObject leaf = r.state.row("leafs", v);
				v = leaf == null ? new JSONObject() : Render.leaf(r, leaf, true);
			} else if (k.equals("controls") || k.equals("items")) {
				JSONArray a = new JSONArray();
				for (int i = 0; i < ((JSONArray) v).length(); i++) {
					a.put(control(r, ((JSONArray) v).getJSONObject(i)));
				}
				v = a;
			}
			o.put(k, v);
		}
		return o;
	}
}
