package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.OpenContentHelper;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The app loaded on its first run, as a temporary user (the welcome pages on top). */
	static Activity loaded(Host host) throws Exception {
		host.launch();
		return host.runUntil(NewUserHelpActivity.class, 30000);
	}

	/** The main screen of a second start, as a temporary user. */
	static Activity main(Host host) throws Exception {
		loaded(host);
		host.restart();
		return host.runUntil(MainActivity.class, 30000);
	}

	/** Starts a screen by its intent, as the screen that opens it does. */
	static Activity open(Host host, Class<? extends Activity> cls, String... extras) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		host.start(intent);
		return host.run(300);
	}

	/** The main screen of a second start, as the given user. */
	static Activity mainAs(Host host, String username, String password) throws Exception {
		loaded(host);
		assertEquals(200, Account.login(username, password).getCode());
		host.restart();
		return host.runUntil(MainActivity.class, 30000);
	}

	/** Taps the entry of the screen's toolbar menu, which must show it, and lets the app answer. */
	static Activity menu(Host host, Activity act, int item) throws Exception {
		Menu menu = ((Toolbar) act.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(item));
		menu.performIdentifierAction(item, 0);
		return host.run(300);
	}

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** Types into the fields given as id, text pairs, clicks the view and lets the app answer. */
	static Activity submit(Host host, int button, Object... fields) throws Exception {
		Activity act = host.top();
		for (int i = 0; i < fields.length; i += 2) {
			type(act, (Integer) fields[i], (String) fields[i + 1]);
		}
		act.findViewById(button).performClick();
		return settle(host);
	}

	/** Runs the app until its loading dialogs are gone (its requests answered), at most 10 s. */
	static Activity settle(Host host) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		boolean busy;
		do {
			host.run(200);
			busy = false;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				Context c = d.getContext();
				while (c instanceof ContextWrapper && !(c instanceof Activity)) {
					c = ((ContextWrapper) c).getBaseContext();
				}
				busy |= d.isShowing() && !(d instanceof AlertDialog) && c instanceof Activity && !((Activity) c).isFinishing();
			}
		} while (busy && System.currentTimeMillis() < end);
		return host.top();
	}

	/** Clicks a button of the dialog showing and lets the app answer. */
	static Activity click(Host host, int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		return host.run(200);
	}

	@Test
	public void aTempUserLogsInFromTheDialogOfAWebAppThatNeedsAnAccountAndReturns() throws Exception {
		Activity main = main(host);
		OpenContentHelper.openWebApp(main, "3"); // 我的积分, requirelogin
		assertTrue(Host.text(main).contains(main.getString(R.string.str_temp_user_tip)));
		click(host, DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(UserLoginActivity.class, 3000) instanceof UserLoginActivity);

		submit(host, R.id.login_btn, R.id.username, "alice", R.id.password, "wrong");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof UserLoginActivity);
		assertTrue(Account.isTempUser());

		// the form takes a username, mail address or phone
		assertTrue(submit(host, R.id.login_btn, R.id.password, "alice123", R.id.username, "13800000001") instanceof MainActivity);
		assertEquals("alice", Account.getUser().username);
	}

	@Test
	public void aUserWithoutTheLoginPermissionMaySwitchAccountOrApplyAndTheAppCloses() throws Exception {
		main(host);
		open(host, UserLoginActivity.class);
		submit(host, R.id.login_btn, R.id.username, "eve", R.id.password, "eve123");
		assertTrue(Host.text(host.top()).contains("对不起，您无权限登录客户端"));
		click(host, DialogInterface.BUTTON_NEGATIVE); // 切换账号: stays, and back closes the app
		assertTrue(host.run(300) instanceof UserLoginActivity);
		host.top().onBackPressed();
		assertNull(host.run(500));

		host.restart();
		host.runUntil(MainActivity.class, 30000);
		open(host, UserLoginActivity.class);
		submit(host, R.id.login_btn, R.id.username, "eve", R.id.password, "eve123");
		click(host, DialogInterface.BUTTON_POSITIVE); // 马上申请权限: the admin gets a message
		assertEquals("已向管理员发送申请", ShadowToast.getTextOfLatestToast());
		assertNull(host.run(1000));
		boolean applied = false;
		for (JSONObject m : host.server().state().table("messages").values()) {
			applied |= m.optString("sender").equals("eve") && m.optString("title").equals("权限申请");
		}
		assertTrue(applied);
	}

	@Test
	public void afterALogoutBothLoginAndBackLeadToTheMainScreen() throws Exception {
		loaded(host);
		open(host, UserLoginActivity.class, "from", "logout").onBackPressed();
		assertTrue(host.run(300) instanceof MainActivity);

		open(host, UserLoginActivity.class, "from", "logout");
		host.started.clear();
		submit(host, R.id.login_btn, R.id.username, "bob", R.id.password, "bob123");
		assertEquals("[MainActivity]", host.started.toString());
		assertEquals("bob", Account.getUser().username);
	}

	@Test
	public void aCancelledThirdPartySignInLeavesTheUserOnTheLoginScreen() throws Exception {
		loaded(host);
		Activity login = open(host, UserLoginActivity.class);
		for (int id : new int[] {R.id.third_sina, R.id.third_wechat, R.id.third_qq}) {
			assertTrue(login.findViewById(id).isShown());
			login.findViewById(id).performClick();
			assertEquals(login, host.run(500));
		}
		assertFalse(host.started.contains("RegActivity"));
		assertTrue(Account.isTempUser());
	}
}
