/*
 * Opens the login-required web app 3 from the main screen under combinations of user and the app's
 * registration types. Each case checks whether the web app starts or a dialog asks the user to log
 * in or to bind an account. openAs logs the user in when one is given, rewrites registertype on
 * the server and refetches the app so the new rule applies. It then dismisses any dialog and
 * finishes any opened screen, so the next call starts from the main screen again.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;

import host.Host;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** OpenContentHelper.openWebApp's rules for a web app that requires login (pointmanage, 我的积分). */
@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {

	private Host host;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		main = MainActivityTest.main(host);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Opens 我的积分 as the given user under the app's registration types; what opened, or the dialog's text. */
	private String openAs(String user, String password, String... regTypes) throws Exception {
		if (user != null) {
			assertEquals(200, Account.login(user, password).getCode());
		}
		host.server().state().obj("app").put("registertype", new JSONArray(regTypes));
		AppData.fetchApp();
		host.started.clear();
		OpenContentHelper.openWebApp(main, "3", null);
		host.run(300);
		// When nothing started, the dialog text is read as part of the main screen's text.
		// Otherwise the result reads like "[WebAppActivity] {}" for the web app opened with empty
		// data.
		String opened = host.started.isEmpty() ? Host.text(main) : host.started + " " + host.top().getIntent().getStringExtra("data");
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		if (!host.started.isEmpty()) {
			host.top().finish();
			host.run(200);
		}
		return opened;
	}

	@Test
	public void aTempUserIsAskedToLogInAndAUserToBindWhatTheAppRegistersWith() throws Exception {
		// As asserted, bob passes when email or phone is accepted but is asked to bind a phone
		// when only phone is accepted. Eve is refused under each rule shown.
		assertTrue(openAs(null, null, "normal").contains("您当前是临时用户，请先登录或注册"));
		assertEquals("[WebAppActivity] {}", openAs("bob", "bob123", "normal"));
		assertTrue(openAs("bob", "bob123", "phone").contains("使用该应用前请先绑定手机\n"));
		assertEquals("[WebAppActivity] {}", openAs("bob", "bob123", "email", "phone"));
		assertTrue(openAs("eve", "eve123", "email", "phone").contains("使用该应用前请先绑定手机或邮箱\n"));
		assertTrue(openAs("eve", "eve123", "email").contains("使用该应用前请先绑定邮箱\n"));
		assertEquals("[WebAppActivity] {}", openAs("alice", "alice123", "email"));
	}
}
