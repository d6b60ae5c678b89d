/*
 * Checks the background polling that starts with the main screen. Each test launches the app,
 * waits for the first-run NewUserHelpActivity, and restarts to reach MainActivity, whose start
 * begins polling. Messages and pushed pubs are written into the stub server state under its lock.
 * The tests then read MessageCenterManager's period, the notifications that were posted, and the
 * screens their intents open. ActiveManager is stopped and restarted to run its activity check at
 * once rather than waiting for its schedule.
 */
package com.melvalor.appbuild.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.activity.MessageCenterActivity;
import com.melvalor.appbuild.activity.NewUserHelpActivity;
import com.melvalor.appbuild.activity.UserLoginActivity;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.ActiveManager;
import com.melvalor.appbuild.manager.MessageCenterManager;
import com.melvalor.appbuild.manager.PushManager;

import host.Host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	private Host host;
	/**
	 * Shared stub server state; every write to it is made inside synchronized (state).
	 */
	private State state;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
	}

	@After
	public void tearDown() {
		host.close();
	}

	static String now() {
		// Local time without a zone, in the same form as the ctime and pushtime fields of the stub
		// rows.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date());
	}

	private void message(String id, String receiver, String title) throws Exception {
		synchronized (state) {
			// Only the receiver's own messages count as unread for that user.
			state.table("messages").put(id, new JSONObject().put("id", id).put("title", title).put("content", title + "的内容")
					.put("ctime", now()).put("sender", "admin").put("receiver", receiver));
		}
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void mainScreenStartsThePollingThatNotifiesUnreadMessages() throws Exception {
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		// The user created by the first launch is the receiver, while message 2 goes to alice and
		// must not be counted.
		message("1", Account.getUser().username, "欢迎使用");
		message("2", "alice", "别人的消息");
		host.restart();
		host.runUntil(MainActivity.class, 30000);
		// Gives the first poll time to run after the main screen starts.
		host.run(3000);

		assertTrue(MessageCenterManager.getInstance().isRunning());
		// A temporary user is polled hourly.
		assertEquals(60 * 60 * 1000, MessageCenterManager.MESSAGE_TIME_PERIOD);
		// Unread messages are notified under id 2, and the text counts 1 because alice's message
		// is left out.
		Notification n = shadowOf(notifications()).getNotification(2);
		assertEquals("您有1条未读消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("push", open.getStringExtra("from"));
		Activity center = host.start(open);
		host.run(1000);
		assertTrue(center instanceof MessageCenterActivity);
		String text = Host.text(center);
		assertTrue(text, text.contains("欢迎使用") && !text.contains("别人的消息"));
		// opened from the notification, Back goes to the main screen
		host.started.clear();
		center.onBackPressed();
		host.run(500);
		assertEquals("[MainActivity]", host.started.toString());
	}

	@Test
	public void activeUsersArePolledEvery30SecondsAndIdleOnesHourly() throws Exception {
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		host.restart();
		Activity main = host.runUntil(MainActivity.class, 30000);
		host.run(1000);
		main.startActivity(new Intent(main, UserLoginActivity.class));
		Activity login = host.runUntil(UserLoginActivity.class, 3000);
		((EditText) login.findViewById(R.id.username)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("alice123");
		login.findViewById(R.id.login_btn).performClick();
		// Login returns to the same main screen instance, and a logged-in user who is active is
		// polled every 30 s.
		assertTrue(host.runUntil(MainActivity.class, 5000) == main);
		assertEquals(30 * 1000, MessageCenterManager.MESSAGE_TIME_PERIOD);

		// No touch for three hours: the next check (every 5 minutes) slows the polling down.
		ActiveManager.LAST_ACTIVE_TIME = System.currentTimeMillis() - 3 * 60 * 60 * 1000L;
		// Restarting runs the activity check at once instead of after up to 5 minutes.
		ActiveManager.getInstance().stop();
		ActiveManager.getInstance().start();
		host.run(500);
		assertEquals(60 * 60 * 1000, MessageCenterManager.MESSAGE_TIME_PERIOD);
		assertTrue(MessageCenterManager.getInstance().isRunning());

		// A touch makes the user active again at the next check.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ActiveManager.getInstance().stop();
		ActiveManager.getInstance().start();
		host.run(500);
		assertEquals(30 * 1000, MessageCenterManager.MESSAGE_TIME_PERIOD);
	}

	@Test
	public void aPublicationPushedSinceTheLastPollIsNotifiedAndOpens() throws Exception {
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		host.restart();
		host.runUntil(MainActivity.class, 30000);
		host.run(2000);
		synchronized (state) {
			// Pub 1001 is pushed now, after the last poll, so it is notified; pub 1002's push time
			// is earlier, so it is not.
			state.row("pubs", 1001).put("push", true).put("pushtime", now());
			// pushed before the last poll
			state.row("pubs", 1002).put("push", true).put("pushtime", "2024-05-02T08:00:00");
		}
		host.run(1100);
		// The next poll is an hour away: poll again now.
		PushManager.getInstance().stopPolling();
		PushManager.getInstance().startPolling();
		host.run(2000);

		// Push notifications use the pub id as the notification id.
		assertNull(shadowOf(notifications()).getNotification(1002));
		Notification n = shadowOf(notifications()).getNotification(1001);
		assertEquals("城市地铁五号线开通", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		host.started.clear();
		// The notification's intent opens PushContainerActivity, which then opens the article
		// screen.
		host.start(shadowOf(n.contentIntent).getSavedIntent());
		host.run(2000);
		assertEquals("[PushContainerActivity, TemplateViewActivity]", host.started.toString());
	}
}
