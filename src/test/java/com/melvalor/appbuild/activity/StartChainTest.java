/*
 * Checks the app's start sequence: which activities start, in what order, and what AppData and
 * Account hold afterwards. host.started records the simple names of the started activities, and
 * tests compare it as a string. A second start is simulated with restart after clearing that list.
 * Other tests change the stub server first, with a newer client version or a stopped server, to
 * reach the update dialog and the failure paths.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void freshInstallLoadsTheAppAsATempUserThenShowsTheWelcomePages() throws Exception {
		host.launch();
		Activity top = host.runUntil(NewUserHelpActivity.class, 30000);
		assertTrue(top instanceof NewUserHelpActivity);
		// On a fresh install the chain passes through the data-load screen before the welcome
		// pages.
		assertEquals("[SplashActivity, InitDataActivity, NewUserHelpActivity]", host.started.toString());
		assertTrue(AppData.haveInitData());
		// The cached title must equal the one in the server's "app" object, showing that the load
		// fetched it.
		assertEquals(host.server().state().obj("app").getString("title"), AppData.getApp().title);
		assertFalse(AppData.getLimbs().isEmpty());
		assertTrue(Account.isTempUser());
	}

	@Test
	public void secondStartSkipsTheLoadAndTheWelcomePagesAndShowsTheMenu() throws Exception {
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		// Clearing the list before the restart limits the recorded chain to the second start, in
		// which InitDataActivity does not appear.
		host.started.clear();
		host.restart();
		Activity top = host.runUntil(MainActivity.class, 30000);
		assertTrue(top instanceof MainActivity);
		// The welcome pages pass on at once when they have been shown before.
		assertEquals("[SplashActivity, NewUserHelpActivity, AdsViewSplashActivity, MainActivity]", host.started.toString());
		assertTrue(Host.text(top).contains("资讯"));
	}

	@Test
	public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
		// The server now reports client version 1.1, which the splash shows in its dialog.
		host.server().state().obj("client").put("version", "1.1");
		Activity splash = host.launch();
		host.run(3000);
		assertTrue(Host.text(splash).contains("检测到新版本 v1.1"));
		// Only the splash has started: the chain stops at the update dialog.
		assertEquals("[SplashActivity]", host.started.toString());
	}

	@Test
	public void theBaseDataRefreshWithoutTheServerEndsWithNoAppCached() throws Exception {
		// a first run with no network: nothing is cached
		host.server().stop();
		// Called directly, with no screen involved, while the server is stopped.
		AppData.refreshAppBaseData();
		assertNull(AppData.getApp());
	}

	@Test
	public void firstRunLoadWithoutTheServerSaysItFailedAndCloses() throws Exception {
		host.server().stop();
		host.launch();
		// no screen stays: the load screen has closed
		assertTrue(host.runUntil(() -> host.started.contains("InitDataActivity") && host.top() == null, 30000));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals("[SplashActivity, InitDataActivity]", host.started.toString());
		assertFalse(AppData.haveInitData());
	}

	@Test
	public void welcomePagesOpenedWithOtherExtrasShowAndBackClosesThem() throws Exception {
		// Opened directly with a title extra, the welcome pages stay shown instead of passing on,
		// and back finishes them.
		Activity help = host.start(new Intent(RuntimeEnvironment.getApplication(), NewUserHelpActivity.class).putExtra("title", "帮助"));
		host.run(300);
		assertFalse(help.isFinishing());
		help.onBackPressed();
		assertTrue(help.isFinishing());
	}
}
