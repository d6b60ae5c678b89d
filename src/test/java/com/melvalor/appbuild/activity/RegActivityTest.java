/*
 * Robolectric tests of sign-up: a plain account from the login screen, a phone account created
 * only after the SMS code is checked, a mail account sent on to activate its address, and a table
 * of form checks run against both RegActivity and ReSettingUserAfterDebindActivity. The accepted
 * username format follows the registertype array in the stub app object, which regTypes rewrites.
 * The tests change it before loaded(host) or AppData.fetchApp(), so that the app has read it when
 * the form opens. Outcomes are read from the latest toast, the activity on top and the server's
 * user rows.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.UserLoginActivityTest.click;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.loaded;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.open;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.submit;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void regTypes(String... types) throws Exception {
		// Edited under the state lock, since the app may be reading it.
		synchronized (host.server().state()) {
			host.server().state().obj("app").put("registertype", new JSONArray(types));
		}
	}

	/**
	 * Returns the stored user row, or null when the server has no such user.
	 */
	private JSONObject user(String name) {
		return host.server().state().row("users", name);
	}

	@Test
	public void aNewUserSignsUpFromTheLoginScreenAndIsLoggedInWithTheRegistrationPoints() throws Exception {
		loaded(host);
		open(host, UserLoginActivity.class).findViewById(R.id.sign_up).performClick();
		assertTrue(host.run(300) instanceof RegActivity);
		submit(host, R.id.sign_up_btn, R.id.username, "dave01", R.id.password, "dave123", R.id.password_confirm, "dave123");
		// Reg and then the login screen close, back where the user came from
		assertTrue(host.top() instanceof NewUserHelpActivity);
		assertEquals("dave01", Account.getUser().username);
		assertEquals("dave123", user("dave01").getString("password"));
		// A new account starts with 10 registration points.
		assertEquals(10, user("dave01").getInt("point"));
	}

	@Test
	public void aPhoneUserChecksTheSmsCodeBeforeTheAccountIsMadeWithThatPhone() throws Exception {
		regTypes("phone");
		loaded(host);
		Activity reg = open(host, RegActivity.class);
		// With phone registration the username field asks for a phone number.
		assertEquals("手机号", ((EditText) reg.findViewById(R.id.username)).getHint().toString());
		// Instead of creating the account, the form moves on to BindPhoneActivity.
		Activity bind = submit(host, R.id.sign_up_btn, R.id.username, "13900000009", R.id.password, "dave123", R.id.password_confirm, "dave123");
		assertTrue(bind instanceof BindPhoneActivity);
		// The phone field is filled from the username and cannot be edited.
		assertFalse(bind.findViewById(R.id.phone).isEnabled());
		submit(host, R.id.send_verification);
		assertEquals("验证码已发送至13900000009", ShadowToast.getTextOfLatestToast());
		submit(host, R.id.bind_btn, R.id.verify_code, "000000x");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// The first press with the correct code keeps BindPhoneActivity on top and creates no user
		// yet.
		submit(host, R.id.bind_btn, R.id.verify_code, host.server().state().row("codes", "13900000009").getString("code"));
		assertEquals(bind, host.top());
		assertNull(user("13900000009"));

		// Pressing bind again with the code still in its field creates the account, closes Reg and
		// signs the user in.
		submit(host, R.id.bind_btn);
		assertTrue(reg.isFinishing());
		assertTrue(host.top() instanceof NewUserHelpActivity);
		assertEquals("13900000009", Account.getUser().username);
		// The phone is stored as the user's last_name.
		assertEquals("13900000009", user("13900000009").getString("last_name"));
	}

	@Test
	public void aMailUserIsSentOnToBindTheAddressAfterTheAccountIsMade() throws Exception {
		regTypes("email");
		loaded(host);
		open(host, RegActivity.class);
		Activity bind = submit(host, R.id.sign_up_btn, R.id.username, "dave@mail.example", R.id.password, "dave123", R.id.password_confirm, "dave123");
		assertTrue(bind instanceof BindMailActivity);
		// A mail account is created and signed in at once, with an empty email until activation.
		assertEquals("dave@mail.example", Account.getUser().username);
		assertEquals("", user("dave@mail.example").getString("email"));

		submit(host, R.id.active_btn);
		assertTrue(Host.text(bind).contains(bind.getString(R.string.str_active_mail_info_dialog)));
		// Activation stores the address and shows the activation dialog.
		assertEquals("dave@mail.example", user("dave@mail.example").getString("email"));
		click(host, DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.run(500) instanceof NewUserHelpActivity);
	}

	/** The username rule of each registration type, then the password rules; the same in Reg and ReSetting. */
	@Test
	public void theFormsCheckTheUsernameByTheRegistrationTypesAndThenThePasswords() throws Exception {
		loaded(host);
		Object[][] cases = {
				// types, username, password, confirm, toast
				{"normal", "dave", "dave123", "dave123", R.string.str_reg_username_fill_tip},
				{"normal", "dave0", "dave123", "x", R.string.str_reg_password_confirm_error},
				{"phone", "dave0", "dave123", "x", R.string.str_reg_phone_format_error},
				{"phone", "13900000009", "dave123", "x", R.string.str_reg_password_confirm_error},
				{"email", "13900000009", "dave123", "x", R.string.str_reg_mail_format_error},
				{"email", "d@mail.example", "dave123", "x", R.string.str_reg_password_confirm_error},
				{"phone,email", "dave0", "dave123", "x", R.string.str_reg_username_format_error},
				{"phone,email", "13900000009", "dave123", "x", R.string.str_reg_password_confirm_error},
				{"phone,email", "d@mail.example", "dave123", "x", R.string.str_reg_password_confirm_error},
				{"normal", "dave0", "", "", R.string.str_user_info_cant_be_empty},
				{"normal", "dave0", "abc", "abc", R.string.str_reg_password_fill_tip},
				// none of the three: no hint from the types and no username rule
				{"weibo", "dave0", "dave123", "x", R.string.str_reg_password_confirm_error},
		};
		// Every case runs on both forms, each with its own submit button.
		for (Class<? extends Activity> form : new Class[] {RegActivity.class, ReSettingUserAfterDebindActivity.class}) {
			int button = form == RegActivity.class ? R.id.sign_up_btn : R.id.confirm;
			for (Object[] c : cases) {
				regTypes(((String) c[0]).split(","));
				// Reloads the app data so the new registration types take effect before the form
				// opens.
				AppData.fetchApp();
				open(host, form);
				Activity act = host.top();
				type(act, R.id.username, (String) c[1]);
				type(act, R.id.password, (String) c[2]);
				type(act, R.id.password_confirm, (String) c[3]);
				act.findViewById(button).performClick();
				assertEquals(form.getSimpleName() + " " + c[0] + " " + c[1], act.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
				// A refused form stays on top.
				assertTrue(form.isInstance(act));
				// Finishes the form so the next case opens a fresh one.
				act.finish();
			}
		}
	}
}
