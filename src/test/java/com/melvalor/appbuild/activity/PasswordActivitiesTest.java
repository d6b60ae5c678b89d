/*
 * Robolectric tests of the forgotten-password reset, the password change from settings and the
 * reset of name and password after a third-party account is unbound, all against the stub server.
 * Forms are filled and sent with helpers shared from UserLoginActivityTest, which take a button id
 * followed by pairs of field id and text. Each case is judged by the latest toast, the activity on
 * top and the user rows in the server state. The failure tables also check that a refused form
 * leaves the screen open and the stored password unchanged.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.UserLoginActivityTest.loaded;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.menu;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.open;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ForgotPasswordActivity, ChangePasswordActivity and ReSettingUserAfterDebindActivity. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivitiesTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		loaded(host);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Text of the most recent toast shown in this test.
	 */
	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aForgottenPasswordIsResetWithAnSmsCodeAndTheNewOneLogsIn() throws Exception {
		open(host, UserLoginActivity.class).findViewById(R.id.forgot_password).performClick();
		// host.run returns the activity on top after running the app for 300 ms.
		Activity forgot = host.run(300);
		assertTrue(forgot instanceof ForgotPasswordActivity);
		submit(host, R.id.send_verification, R.id.phone, "13800000001");
		assertEquals("验证码已发送至13800000001", toast());
		// Reads the code the stub server stored for that phone instead of predicting it.
		String code = host.server().state().row("codes", "13800000001").getString("code");
		submit(host, R.id.ok_btn, R.id.verify_code, code, R.id.password, "alice456", R.id.password_confirm, "alice456");
		assertEquals(forgot.getString(R.string.str_password_reset_success), toast());
		// A successful reset returns to the login screen.
		assertTrue(host.top() instanceof UserLoginActivity);
		assertEquals("alice456", host.server().state().row("users", "alice").getString("password"));
		// Logging in with the new password shows that the reset took effect.
		submit(host, R.id.login_btn, R.id.username, "alice", R.id.password, "alice456");
		assertEquals("alice", Account.getUser().username);
	}

	@Test
	public void theResetFormChecksPhoneCodeAndPasswordsAndShowsTheServersRefusal() throws Exception {
		Activity forgot = open(host, ForgotPasswordActivity.class);
		// Columns are phone, code, password, confirmation and expected toast; the rows go from a
		// 10-digit phone, through empty and mismatched fields, to two refusals from the server.
		Object[][] cases = {
				{"1380000000", "123456", "a", "a", forgot.getString(R.string.str_reg_phone_format_error)},
				{"13800000001", "", "a", "a", forgot.getString(R.string.str_verification_info_cant_be_empty)},
				{"13800000001", "123456", "", "a", forgot.getString(R.string.str_user_info_cant_be_empty)},
				{"13800000001", "123456", "a", "b", forgot.getString(R.string.str_reg_password_confirm_error)},
				{"13800000001", "123456", "a", "a", "验证码错误"}, // none sent
				{"13900000009", "123456", "a", "a", "该手机号没有绑定账号"},
		};
		for (Object[] c : cases) {
			submit(host, R.id.ok_btn, R.id.phone, c[0], R.id.verify_code, c[1], R.id.password, c[2], R.id.password_confirm, c[3]);
			// The message joins the four inputs so a failing row can be identified.
			assertEquals((String) c[0] + c[1] + c[2] + c[3], c[4], toast());
		}
		// None of the refused submits leaves the form or changes alice's password.
		assertEquals(forgot, host.top());
		assertEquals("alice123", host.server().state().row("users", "alice").getString("password"));
	}

	@Test
	public void aUserChangesThePasswordFromTheSettings() throws Exception {
		Account.login("bob", "bob123");
		// Restarts the app after logging in, so it opens the main screen with bob signed in.
		host.restart();
		Activity settings = menu(host, host.runUntil(MainActivity.class, 30000), R.id.action_settings);
		((RecyclerView) settings.findViewById(R.id.recycler_view)).findViewWithTag("change_password").performClick();
		assertTrue(host.run(300) instanceof ChangePasswordActivity);
		submit(host, R.id.change_password, R.id.old_password, "bob123", R.id.password, "bob456", R.id.password_confirm, "bob456");
		assertEquals(settings.getString(R.string.str_password_change_success), toast());
		// After the change the app is back on the settings screen.
		assertEquals(settings, host.top());
		// The new password is accepted by a fresh login.
		assertTrue(ResultManager.isOk(Account.login("bob", "bob456")));
	}

	@Test
	public void theChangeFormChecksTheFieldsInOrderAndTheServerTheOldPassword() throws Exception {
		Account.login("bob", "bob123");
		Activity change = open(host, ChangePasswordActivity.class);
		// Columns are old password, new password, confirmation and expected toast; each row fails
		// on a different check, in the order the form makes them, ending with the server refusing
		// a wrong old password.
		Object[][] cases = {
				{"", "bob456", "bob456", change.getString(R.string.str_password_info_cant_be_empty)},
				{"bob123", "bob", "bob", change.getString(R.string.str_reg_password_fill_tip)},
				{"bob123", "bob123", "bob123", change.getString(R.string.str_old_pwd_new_pwd_cant_be_same)},
				{"bob123", "bob456", "bob789", change.getString(R.string.str_reg_password_confirm_error)},
				{"bob000", "bob456", "bob456", "原密码错误"},
		};
		for (Object[] c : cases) {
			submit(host, R.id.change_password, R.id.old_password, c[0], R.id.password, c[1], R.id.password_confirm, c[2]);
			assertEquals(c[3], toast());
		}
		// No case leaves the form or changes bob's stored password.
		assertEquals(change, host.top());
		assertEquals("bob123", host.server().state().row("users", "bob").getString("password"));
	}

	/** A user signed in by Weibo, QQ or WeChat takes a name and password of their own and is unbound. */
	@Test
	public void afterUnbindingEachThirdPartyKindTheUserSetsANameAndPassword() throws Exception {
		// Indexed by the kind value, with slot 0 left null; the profile check below maps 1, 2 and
		// 3 to the Weibo, QQ and WeChat ids.
		String[] field = {null, "uid", "openid", "wx_openid"};
		for (int kind = ReSettingUserAfterDebindActivity.DEBIND_WEIBO; kind <= ReSettingUserAfterDebindActivity.DEBIND_WECHAT; kind++) {
			// For example, kind 2 makes user third2 with openid "902".
			JSONObject u = new JSONObject().put("username", "third" + kind).put("password", "x").put(field[kind], "90" + kind);
			synchronized (host.server().state()) {
				host.server().state().table("users").put("third" + kind, u);
			}
			Account.login("third" + kind, "x");
			// Logging in must load the third-party id into the matching profile field.
			assertEquals("90" + kind, kind == 1 ? Account.getUser().profile.sinaId
					: kind == 2 ? Account.getUser().profile.qqId : Account.getUser().profile.wxOpenid);
			Intent intent = new Intent(host.top(), ReSettingUserAfterDebindActivity.class);
			// The debind_task extra tells the screen which kind of binding to remove.
			host.start(intent.putExtra("debind_task", kind));
			Activity act = host.run(300);
			submit(host, R.id.confirm, R.id.username, "owner" + kind, R.id.password, "own123", R.id.password_confirm, "own123");
			assertTrue(act.isFinishing());
			// The screen finishes with RESULT_OK once the new name and password are accepted.
			assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
			assertNull(host.server().state().row("users", "third" + kind));
			// u is the object put into the table, so this sees the server removing the third-party
			// field from that row.
			assertFalse(u.has(field[kind]));
			assertEquals("own123", host.server().state().row("users", "owner" + kind).getString("password"));
		}
	}
}
