// Stand-in for the app's API server: shops.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class ShopApi {

	static void routes(Router r) {
		r.get("/iapi/app/{app}/shopstore/", ShopApi::shops);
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
}
