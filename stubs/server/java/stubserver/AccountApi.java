// Stand-in for the app's API server: accounts (login, temporary users, profiles, points).
package stubserver;

import org.json.JSONObject;

class AccountApi {

	/** Profile fields kept on the user row; a PUT of ee/user/profile/ may change any of them. */
	static final String[] PROFILE_FIELDS = {"first_name", "last_name", "mood", "gender", "company",
			"birthday", "prov", "city", "email"};

	static void routes(Router r) {
		r.get("/iapi/user/login/", AccountApi::current);
		r.post("/iapi/user/login/", AccountApi::login);
		r.post("/iapi/user/register/auto/", AccountApi::registerAuto);
		r.get("/iapi/ee/user/profile/", AccountApi::profile);
		r.put("/iapi/ee/user/profile/", AccountApi::updateProfile);
		r.get("/iapi/ee/user/point/", AccountApi::point);
	}

	/** GET user/login/: the session's user, 401 without one. */
	static Res current(Req r) throws Exception {
		JSONObject u = r.user();
		return u == null ? Res.text(401, "请先登录") : Res.json(Render.user(r, u));
	}

	/** POST user/login/ {username, password}: starts a session; 400 on a wrong name or password. */
	static Res login(Req r) throws Exception {
		JSONObject u = r.state.user(r.param("username"));
		if (u == null || !u.optString("password").equals(r.param("password"))) {
			return Res.text(400, "用户名或密码错误");
		}
		return Res.json(Render.user(r, u)).cookie("sessionid", r.state.login(u.getString("username")));
	}

	/** POST user/register/auto/ {type=auto, reg_ver, device}: a new temporary user kaoke..., password 1234. */
	static Res registerAuto(Req r) throws Exception {
		if (!r.param("type").equals("auto")) {
			return Res.text(400, "注册类型错误");
		}
		int n = r.state.table("users").size();
		String username;
		do {
			username = String.format("kaoke%04d", ++n);
		} while (r.state.user(username) != null);
		JSONObject u = new JSONObject().put("username", username).put("password", "1234")
				.put("first_name", "游客").put("last_name", "").put("head", "head_guest").put("point", 0)
				.put("device", r.param("device")).put("reg_ver", r.param("reg_ver"));
		r.state.table("users").put(username, u);
		StubServer.log("temporary user " + username + " for device " + r.param("device"));
		return Res.json(Render.user(r, u));
	}

	/** GET ee/user/profile/: the session user's profile. */
	static Res profile(Req r) throws Exception {
		JSONObject u = r.user();
		return u == null ? Res.text(401, "请先登录") : Res.json(Render.profile(r, u));
	}

	/** PUT ee/user/profile/: changes the profile fields sent (head = an image id). */
	static Res updateProfile(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		for (String k : PROFILE_FIELDS) {
			if (r.form.containsKey(k)) {
				u.put(k, r.form.get(k));
			}
		}
		if (r.form.containsKey("head")) {
			u.put("head", r.form.get("head"));
		}
		return Res.json(Render.profile(r, u));
	}

	/** GET ee/user/point/: {point} of the session user. */
	static Res point(Req r) throws Exception {
		JSONObject u = r.user();
		return u == null ? Res.text(401, "请先登录") : Res.json(new JSONObject().put("point", u.optInt("point")));
	}
}
