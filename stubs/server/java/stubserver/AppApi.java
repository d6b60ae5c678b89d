// Stand-in for the app's API server: the app itself (client version, app, limbs, web apps, templates, filters).
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

class AppApi {

	static void routes(Router r) {
		r.get("/iapi/client/update/channel/", AppApi::clientUpdate);
		r.get("/iapi/app/start/", AppApi::start);
		r.get("/iapi/app/{app}/limb/", AppApi::limbs);
		r.get("/iapi/web/app/", AppApi::webapps);
		r.get("/iapi/app/publication/tmpl/", AppApi::templates);
		r.get("/iapi/gfilterrelateapp/app/{app}/type/quanguo/", AppApi::filters);
	}

	/** 404 unless the path's app id is the app's. */
	static Res checkApp(Req r, String id) {
		return r.state.appId().equals(id) ? null : Res.text(404, "应用不存在");
	}

	/** GET client/update/channel/?platform=android&version=..: the current client {version, url, forced}. */
	static Res clientUpdate(Req r) throws Exception {
		JSONObject c = r.state.obj("client");
		return Res.json(new JSONObject().put("version", c.optString("version"))
				.put("url", Render.link(r, c.optString("url"))).put("forced", c.optBoolean("forced")));
	}

	/** GET app/start/: the app. */
	static Res start(Req r) throws Exception {
		return Res.json(Render.app(r));
	}

	/** GET app/{app}/limb/: the app's limbs with their leafs; a shop's own limbs carry its id (shopstore_id). */
	static Res limbs(Req r) throws Exception {
		Res no = checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject limb : r.state.table("limbs").values()) {
			a.put(Render.limb(r, limb, true));
		}
		return Res.json(a);
	}

	/** GET web/app/: the web apps the app has. */
	static Res webapps(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject w : r.state.table("webapps").values()) {
			a.put(Render.webapp(r, w));
		}
		return Res.json(a);
	}

	/** GET app/publication/tmpl/: {name: {version, url}} per template; the version is in its readme.txt. */
	static Res templates(Req r) throws Exception {
		JSONObject o = new JSONObject();
		JSONArray names = r.state.list("templates");
		for (int i = 0; i < names.length(); i++) {
			String name = names.getString(i);
			o.put(name, new JSONObject().put("version", readme(r.state, name).optString("version"))
					.put("url", r.base + "/media/tmpl/" + name + ".zip"));
		}
		return Res.json(o);
	}

	static File templateDir(State state, String name) {
		return new File(new File(state.dir, "templates"), name);
	}

	static JSONObject readme(State state, String name) throws Exception {
		File f = new File(templateDir(state, name), "readme.txt");
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	/** GET gfilterrelateapp/app/{app}/type/quanguo/: the global filter tree. */
	static Res filters(Req r) throws Exception {
		Res no = checkApp(r, r.arg(0));
		return no != null ? no : Res.json(new JSONArray(r.state.table("filters").values()));
	}
}
