/*
 * Drives the phone and mail binding screens against a stub server through the Host harness,
 * checking input validation, verification codes and what the server stores. Each test starts from
 * a fresh Host with the test user logged in; codes are read from the server's codes table, and
 * results are checked on the user's row, the activity's finish state and result code, and the
 * latest toast.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.UserLoginActivityTest.loaded;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.open;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** BindPhoneActivity and BindMailActivity in their bind and change_bind scenes, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class BindActivitiesTest {

	private Host host;
	private JSONObject alice;

	@Before
	public void setUp() throws Exception {
		// A new Host per test keeps server state from carrying over between tests; tearDown closes
		// it.
		host = new Host("stubs/server/app.json");
		loaded(host);
		Account.login("alice", "alice123");
		alice = host.server().state().row("users", "alice");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private String code(String receiver) throws Exception {
		// Returns the verification code the stub server recorded for a phone number or mail
		// address.
		return host.server().state().row("codes", receiver).getString("code");
	}

	private String text(Activity act, int id) {
		return ((EditText) act.findViewById(id)).getText().toString();
	}

	@Test
	public void bindPhoneBindsTheNumberTheCodeWasSentTo() throws Exception {
		Activity bind = open(host, BindPhoneActivity.class, "scene", "bind");
		// A 7-digit number is rejected with the format-error toast.
		submit(host, R.id.send_verification, R.id.phone, "1390000");
		assertEquals(bind.getString(R.string.str_reg_phone_format_error), ShadowToast.getTextOfLatestToast());
		submit(host, R.id.send_verification, R.id.phone, "13900000009");
		submit(host, R.id.bind_btn, R.id.verify_code, code("13900000009"));
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		// The bound phone number is stored in the user's last_name field on the stub server.
		assertEquals("13900000009", alice.getString("last_name"));
	}

	@Test
	public void bindScreensStartedWithoutASceneBindAsInTheBindScene() throws Exception {
		// Only a phone extra and no scene: the screen must still complete a bind as in the bind
		// scene.
		Activity bind = open(host, BindPhoneActivity.class, "phone", "13900000009");
		submit(host, R.id.send_verification, R.id.phone, "13900000009");
		submit(host, R.id.bind_btn, R.id.verify_code, code("13900000009"));
		assertTrue(bind.isFinishing());
		assertEquals("13900000009", alice.getString("last_name"));

		// With only a mail extra the mail screen binds the new address at once, with no code step.
		Activity mail = open(host, BindMailActivity.class, "mail", "alice@mail.example");
		submit(host, R.id.active_btn, R.id.mail, "alice.new@mail.example");
		assertEquals("alice.new@mail.example", alice.getString("email"));
		mail.onBackPressed();
		assertTrue(mail.isFinishing());
	}

	@Test
	public void changeBindPhoneChecksTheOldNumberFirstThenBindsTheNewOne() throws Exception {
		Activity bind = open(host, BindPhoneActivity.class, "scene", "change_bind");
		// The change scene prefills the current number and locks the field until that number is
		// verified.
		assertEquals("13800000001", text(bind, R.id.phone));
		assertFalse(bind.findViewById(R.id.phone).isEnabled());
		// With no field argument submit only presses the button, here sending a code to the
		// prefilled old number.
		submit(host, R.id.send_verification);
		submit(host, R.id.bind_btn, R.id.verify_code, code("13800000001"));
		assertEquals("验证成功，请输入您要绑定的手机号", ShadowToast.getTextOfLatestToast());
		// After the old number checks out the field is cleared and unlocked for the new number.
		assertEquals("", text(bind, R.id.phone));
		assertTrue(bind.findViewById(R.id.phone).isEnabled());

		submit(host, R.id.send_verification, R.id.phone, "13900000009");
		submit(host, R.id.bind_btn, R.id.verify_code, code("13900000009"));
		assertTrue(bind.isFinishing());
		assertEquals("13900000009", alice.getString("last_name"));
	}

	@Test
	public void bindMailBindsTheAddressAndSaysAnActivationMailWasSent() throws Exception {
		Activity bind = open(host, BindMailActivity.class, "scene", "bind");
		submit(host, R.id.active_btn, R.id.mail, "alice.new@mail");
		// An address without a dotted domain part fails the format check.
		assertEquals(bind.getString(R.string.str_mail_address_format_error), ShadowToast.getTextOfLatestToast());
		submit(host, R.id.active_btn, R.id.mail, "alice.new@mail.example");
		assertEquals("alice.new@mail.example", alice.getString("email"));
		// Success shows the activation-mail notice and sets RESULT_OK.
		assertTrue(Host.text(bind).contains(bind.getString(R.string.str_active_mail_info_dialog)));
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
	}

	@Test
	public void changeBindMailChecksACodeMailedToTheOldAddressFirst() throws Exception {
		Activity bind = open(host, BindMailActivity.class, "scene", "change_bind", "mail", "alice@mail.example");
		assertFalse(bind.findViewById(R.id.mail).isEnabled());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.verify).getVisibility());
		submit(host, R.id.send_verification);
		assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.findViewById(R.id.send_verification).isEnabled()); // counting down
		// A wrong code only toasts; the right code below hides the verify row and clears the mail
		// field for the new address.
		submit(host, R.id.active_btn, R.id.verify_code, "000000x");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		submit(host, R.id.active_btn, R.id.verify_code, code("alice@mail.example"));
		assertEquals(View.GONE, bind.findViewById(R.id.verify).getVisibility());
		assertEquals("", text(bind, R.id.mail));

		submit(host, R.id.active_btn, R.id.mail, "alice.new@mail.example");
		assertEquals("alice.new@mail.example", alice.getString("email"));
		bind.finish(); // ends the countdown
	}
}
