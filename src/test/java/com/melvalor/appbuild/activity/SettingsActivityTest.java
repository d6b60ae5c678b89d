/*
 * Walks a temporary user on a second start through each row of the settings screen, using the
 * login tests' helpers to reach the main screen and open menus. Each test builds a fresh Host from
 * the stub server data and closes it afterwards, so no state carries from one test to the next.
 * The row helper finds a row by its view tag, and scrolls the list to its end first when that row
 * is not yet laid out.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.UserLoginActivityTest.click;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.main;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.utils.FileUtils;

import host.Host;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Only rows bound to views can be found by tag. Scrolling to the last position and running the
	 * app for 100 ms lets the RecyclerView bind the lower rows before the second lookup, which
	 * would otherwise call performClick on null.
	 */
	private void row(Activity settings, String tag) throws Exception {
		RecyclerView list = (RecyclerView) settings.findViewById(R.id.recycler_view);
		if (list.findViewWithTag(tag) == null) {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			host.run(100);
		}
		list.findViewWithTag(tag).performClick();
	}

	@Test
	public void eachRowDoesItsJobAndATempUserIsAskedToLogInToChangeThePassword() throws Exception {
		Activity main = main(host);
		Activity settings = menu(host, main, R.id.action_settings);
		assertTrue(Host.text(settings).contains(settings.getString(R.string.str_state_not_logged_in)));
		row(settings, "change_password");
		assertTrue(Host.text(settings).contains(settings.getString(R.string.str_temp_user_tip)));
		click(host, DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.run(300) instanceof UserLoginActivity);
		// Finishing the opened screen and running the app brings settings back to the top, so the
		// next row click lands on it.
		host.top().finish();
		host.run(100);

		row(settings, "recommend");
		assertTrue(host.run(300) instanceof WebRecommendActivity);
		host.top().finish();
		row(settings, "help");
		assertTrue(host.run(300) instanceof NewUserHelpActivity);
		host.top().finish();
		host.run(100);

		// The temp file is created before the cache is cleared, so its absence afterwards proves
		// the clear reached the files on disk.
		File tmp = FileUtils.createTmpFile("avatar_50.png");
		row(settings, "clear_cache");
		click(host, DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.str_cache_cleared), ShadowToast.getTextOfLatestToast());
		assertFalse(tmp.exists());

		row(settings, "about_us");
		assertTrue(Host.text(settings).contains("appbuild\nv1.0"));

		// The user logs in behind the open screen; going back and reopening settings shows the
		// header rebuilt with that user's name.
		Account.login("alice", "alice123");
		host.back();
		assertTrue(Host.text(menu(host, main, R.id.action_settings)).contains("alice"));
	}
}
