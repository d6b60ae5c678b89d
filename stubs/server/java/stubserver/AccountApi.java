// Stand-in for the app's API server: accounts (login, registration, SMS and mail codes, binding, passwords,
// profiles, points).
package stubserver;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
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
		r.post("/iapi/user/register/", AccountApi::register);
		r.post("/iapi/misc/smscode/", AccountApi::sendSmsCode);
		r.get("/iapi/misc/smscode/validation/{mobile}/{code}/", AccountApi::checkSmsCode);
		r.put("/iapi/user/bindphone/", AccountApi::bindPhone);
		r.post("/iapi/send/eamilcode/", AccountApi::sendMailCode);
		r.post("/iapi/check/eamilcode/", AccountApi::checkMailCode);
		r.put("/iapi/user/bindemail/", AccountApi::bindMail);
		r.put("/iapi/user/password/change/", AccountApi::changePassword);
		r.put("/iapi/user/forget/password/", AccountApi::forgetPassword);
		r.put("/iapi/user/fix/", AccountApi::fix);
		r.delete("/iapi/user/bindsina/{id}/", r2 -> debind(r2, "uid"));
		r.delete("/iapi/user/bindqq/{id}/", r2 -> debind(r2, "openid"));
		r.delete("/iapi/user/bindweixin/{id}/", r2 -> debind(r2, "wx_openid"));
		r.post("/wapi/pointmanage/record/", AccountApi::pointRecord);
	}

	/** A user by username, else by mail address or phone (last_name), as the login form allows. */
	static JSONObject find(State state, String name) {
		JSONObject u = state.user(name);
		for (Iterator<JSONObject> it = state.table("users").values().iterator(); u == null && !name.isEmpty() && it.hasNext(); ) {
			JSONObject row = it.next();
			if (name.equals(row.optString("email")) || name.equals(row.optString("last_name"))) {
				u = row;
			}
		}
		return u;
	}

	/** GET user/login/: the session's user, 401 without one. */
	static Res current(Req r) throws Exception {
		JSONObject u = r.user();
		return u == null ? Res.text(401, "请先登录") : Res.json(Render.user(r, u));
	}

	/** POST user/login/ {username, password}: starts a session; 400 on a wrong name or password. */
	static Res login(Req r) throws Exception {
		JSONObject u = find(r.state, r.param("username"));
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

	/**
	 * POST user/register/ {username, password1, password2, agreement}: a new user. A phone number whose
	 * SMS code was checked becomes the user's phone (last_name).
	 */
	static Res register(Req r) throws Exception {
		String username = r.param("username").trim();
		if (username.isEmpty() || r.param("password1").isEmpty()) {
			return Res.text(400, "用户名和密码不能为空");
		}
		if (find(r.state, username) != null) {
			return Res.text(400, "用户名已存在");
		}
		if (!r.param("password1").equals(r.param("password2"))) {
			return Res.text(400, "两次输入的密码不一致");
		}
		JSONObject code = r.state.row("codes", username);
		JSONObject u = new JSONObject().put("username", username).put("password", r.param("password1"))
				.put("first_name", username).put("last_name", code != null && code.optBoolean("checked") ? username : "")
				.put("email", "").put("head", "").put("point", 0);
		r.state.table("users").put(username, u);
		StubServer.log("registered user " + username);
		return Res.json(Render.user(r, u));
	}

	/** A new 6-digit code for a phone or mail address, kept in the codes table and written to the log. */
	static String newCode(Req r, String receiver, String how) throws Exception {
		String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
		r.state.table("codes").put(receiver, new JSONObject().put("id", receiver).put("code", code).put("checked", false));
		StubServer.log(how + " to " + receiver + ": code " + code);
		return code;
	}

	/** True, and the code marked checked, when it is the one last sent to the receiver. */
	static boolean codeOk(Req r, String receiver, String code) throws Exception {
		JSONObject c = r.state.row("codes", receiver);
		if (c == null || code.isEmpty() || !c.optString("code").equals(code)) {
			return false;
		}
		c.put("checked", true);
		return true;
	}

	/** POST misc/smscode/ {mobile}: sends a code by SMS; the answer is the text the app shows. */
	static Res sendSmsCode(Req r) throws Exception {
		String mobile = r.param("mobile");
		if (!mobile.matches("1\\d{10}")) {
			return Res.text(400, "手机号码格式错误");
		}
		newCode(r, mobile, "SMS");
		return Res.text(200, "验证码已发送至" + mobile);
	}

	/** GET misc/smscode/validation/{mobile}/{code}/: 200 when the code is the one sent. */
	static Res checkSmsCode(Req r) throws Exception {
		return codeOk(r, r.arg(0), r.arg(1)) ? Res.json(new JSONObject().put("mobile", r.arg(0))) : Res.text(400, "验证码错误");
	}

	/** PUT user/bindphone/ {last_name, smscode}: binds the phone the code was sent to. */
	static Res bindPhone(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		String phone = r.param("last_name");
		if (!codeOk(r, phone, r.param("smscode"))) {
			return Res.text(400, "验证码错误");
		}
		JSONObject other = find(r.state, phone);
		if (other != null && other != u) {
			return Res.text(400, "该手机号已绑定其他账号");
		}
		u.put("last_name", phone);
		return Res.json(Render.user(r, u));
	}

	/** POST send/eamilcode/ {receiver, appid}: mails a code. */
	static Res sendMailCode(Req r) throws Exception {
		if (!r.param("receiver").contains("@")) {
			return Res.text(400, "邮箱格式错误");
		}
		newCode(r, r.param("receiver"), "mail");
		return Res.json(new JSONObject().put("receiver", r.param("receiver")));
	}

	/** POST check/eamilcode/ {email, emailcode}. */
	static Res checkMailCode(Req r) throws Exception {
		return codeOk(r, r.param("email"), r.param("emailcode")) ? Res.json(new JSONObject().put("email", r.param("email")))
				: Res.text(400, "验证码错误");
	}

	/** PUT user/bindemail/ {email}: binds the address and mails an activation link. */
	static Res bindMail(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		String email = r.param("email");
		JSONObject other = find(r.state, email);
		if (other != null && other != u) {
			return Res.text(400, "该邮箱已绑定其他账号");
		}
		u.put("email", email).put("email_active", false);
		StubServer.log("mail to " + email + ": activation link " + r.base + "/iapi/user/active/" + newCode(r, email, "activation") + "/");
		return Res.json(Render.user(r, u));
	}

	/** PUT user/password/change/ {old_password, new_password1, new_password2}. */
	static Res changePassword(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		if (!u.optString("password").equals(r.param("old_password"))) {
			return Res.text(400, "原密码错误");
		}
		return setPassword(u, r.param("new_password1"), r.param("new_password2"));
	}

	static Res setPassword(JSONObject u, String p1, String p2) throws Exception {
		if (p1.isEmpty() || !p1.equals(p2)) {
			return Res.text(400, "两次输入的新密码不一致");
		}
		u.put("password", p1);
		StubServer.log("new password for " + u.optString("username"));
		return Res.json(new JSONObject().put("username", u.optString("username")));
	}

	/** PUT user/forget/password/ {mobile, smscode, new_password1, new_password2}: for the user of that phone. */
	static Res forgetPassword(Req r) throws Exception {
		JSONObject u = find(r.state, r.param("mobile"));
		if (u == null) {
			return Res.text(400, "该手机号没有绑定账号");
		}
		if (!codeOk(r, r.param("mobile"), r.param("smscode"))) {
			return Res.text(400, "验证码错误");
		}
		return setPassword(u, r.param("new_password1"), r.param("new_password2"));
	}

	/**
	 * PUT user/fix/ {old_username, new_pwd, new_username}: the session user (signed in by a third party)
	 * takes a username and password of their own; the session goes on under the new name.
	 */
	static Res fix(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null || !u.optString("username").equals(r.param("old_username"))) {
			return Res.text(401, "请先登录");
		}
		String name = r.param("new_username").trim();
		JSONObject other = find(r.state, name);
		if (name.isEmpty() || r.param("new_pwd").isEmpty()) {
			return Res.text(400, "用户名和密码不能为空");
		}
		if (other != null && other != u) {
			return Res.text(400, "用户名已存在");
		}
		r.state.table("users").remove(u.getString("username"));
		u.put("username", name).put("password", r.param("new_pwd"));
		r.state.table("users").put(name, u);
		StubServer.log("user " + r.param("old_username") + " is now " + name);
		return Res.json(Render.user(r, u)).cookie("sessionid", r.state.login(name));
	}

	/** DELETE user/bindsina|bindqq|bindweixin/{id}/: unbinds that third-party account from the session user. */
	static Res debind(Req r, String field) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		if (r.arg(0).isEmpty() || !r.arg(0).equals(u.optString(field))) {
			return Res.text(404, "没有绑定该账号");
		}
		u.remove(field);
		StubServer.log("user " + u.optString("username") + " unbound " + field + " " + r.arg(0));
		return Res.json(Render.user(r, u));
	}

	/**
	 * POST wapi/pointmanage/record/ {app, username, content_type}: the session user earns (or spends) the
	 * points of that rule when it is on, once a day per rule.
	 */
	static Res pointRecord(Req r) throws Exception {
		JSONObject u = r.user();
		Res no = AppApi.checkApp(r, r.param("app"));
		if (no != null || u == null || !u.optString("username").equals(r.param("username"))) {
			return no != null ? no : Res.text(401, "请先登录");
		}
		JSONObject rule = null;
		JSONArray rules = r.state.list("pointrules");
		for (int i = 0; i < rules.length(); i++) {
			if (rules.getJSONObject(i).optString("content_type").equals(r.param("content_type"))) {
				rule = rules.getJSONObject(i);
			}
		}
		if (rule == null || !rule.optBoolean("status") || !rule.optBoolean("openstatus")) {
			return Res.text(400, "积分规则未开启");
		}
		String today = LocalDate.now().toString();
		for (JSONObject rec : r.state.table("pointrecords").values()) {
			if (rec.optString("username").equals(u.optString("username"))
					&& rec.optString("content_type").equals(rule.optString("content_type")) && rec.optString("date").equals(today)) {
				return Res.text(400, "今日1次赠送次数已用完");
			}
		}
		int point = rule.optString("point_type").equals("add") ? rule.optInt("point") : -rule.optInt("point");
		String id = String.valueOf(r.state.nextId("pointrecords"));
		r.state.table("pointrecords").put(id, new JSONObject().put("id", id).put("username", u.optString("username"))
				.put("content_type", rule.optString("content_type")).put("point", point).put("date", today));
		u.put("point", u.optInt("point") + point);
		return Res.json(new JSONObject().put("point", u.optInt("point")));
	}
}
