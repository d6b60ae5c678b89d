/*
 * Tests, on Robolectric, how the app signs in to chat and keeps the messages that arrive, against
 * a server built from a data file. setUp gives each test a new Host. signedIn restarts the app and
 * polls the MsgChatManager singleton until its connection is up. The tests then check four things:
 * a temporary user connects without signing in; a logged-in user signs in; a message from bob
 * lands in chat_history and chat_recent and raises a notification; and a database left at version
 * 3 still takes new messages.
 */
package com.melvalor.appbuild.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.activity.NewUserHelpActivity;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.MsgChatManager;

import host.Host;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgChatServiceTest {

	private Host host;
	/**
	 * Stays null unless a test creates the peer, which is why tearDown checks it before closing.
	 */
	private ChatPeer bob;

	@Before
	public void setUp() throws Exception {
		// Host's constructor forgets the app's static state, starts the server on this file and
		// points the appbuild.server property at it.
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() throws Exception {
		if (bob != null) {
			bob.close();
		}
		host.close();
	}

	/** Starts the app (again) as the logged-in user and waits until its chat service signed in; the connection. */
	public static XMPPConnection signedIn(Host host) throws Exception {
		// restart ends every activity and service and clears MsgChatManager's instance, so the app
		// reads the login anew from disk.
		host.restart();
		host.runUntil(MainActivity.class, 30000);
		XMPPConnection c = null;
		// Polls up to 40 times at 500 ms each, about 20 s, re-reading the connection each round
		// because the manager may create it later; c stays null if none appears.
		for (int i = 0; i < 40 && (c == null || !c.isConnected()); i++) {
			host.run(500);
			c = MsgChatManager.getInstance(RuntimeEnvironment.getApplication()).getConnection();
		}
		// signing in follows the connection at once
		for (int i = 0; i < 6 && c != null && !c.isAuthenticated(); i++) {
			host.run(500);
		}
		return c;
	}

	@Test
	public void loggedInUserSignsInAndKeepsAndNotifiesWhatArrives() throws Exception {
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		// a temporary user connects but does not sign in
		XMPPConnection c = signedIn(host);
		assertFalse(c.isAuthenticated());

		// (no test's peer takes admin's chat account: the app registers it)
		Account.login("admin", "admin888");
		c = signedIn(host);
		assertTrue(c.isAuthenticated());
		assertEquals("1|admin@im.chatserver.example/Smack", c.getUser());

		bob = new ChatPeer("bob");
		bob.send("admin", "chat", "normal", "晚上一起跑步吗");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 40 × 250 ms = 10 s but does not fail on timeout; the database and
		// notification checks below catch a missing message.
		for (int i = 0; i < 40 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			host.run(250);
		}
		// Rows are filtered by the username column, so only admin's copies are read.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT msg_from, msg_to, msg_content, msg_state FROM chat_history WHERE username='admin'", null);
		assertTrue(cur.moveToNext());
		// The columns are joined with spaces, so a null column would show as "null" and fail the
		// comparison.
		assertEquals("bob admin 晚上一起跑步吗 unread", cur.getString(0) + " " + cur.getString(1) + " " + cur.getString(2) + " " + cur.getString(3));
		cur.close();
		cur = db.rawQuery("SELECT msg_from, msg_content, msg_unread_count FROM chat_recent WHERE username='admin'", null);
		assertTrue(cur.moveToNext());
		// One message from bob gives an unread count of 1.
		assertEquals("bob 晚上一起跑步吗 1", cur.getString(0) + " " + cur.getString(1) + " " + cur.getString(2));
		cur.close();
		db.close();

		// no chat screen shows, so a notification tells of it
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("bob:晚上一起跑步吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void appWithoutChatOrCustomerServiceMakesNoConnection() throws Exception {
		// String.matches tests the whole title, so only entries titled exactly chatroom or
		// customerservice are removed, before launch so the app never sees them.
		host.server().state().table("webapps").values().removeIf(w -> w.optString("systitle").matches("chatroom|customerservice"));
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		Account.login("alice", "alice123");
		host.restart();
		host.runUntil(MainActivity.class, 30000);
		// Gives the app 3 s to connect if it were going to; a null connection shows it never
		// tried.
		host.run(3000);
		assertNull(MsgChatManager.getInstance(RuntimeEnvironment.getApplication()).getConnection());
	}

	@Test
	public void anInstallUpgradedFromAnOlderDatabaseKeepsWhatArrives() throws Exception {
		// User.db as version 3 of the app left it
		File path = RuntimeEnvironment.getApplication().getDatabasePath("User.db");
		// The file must exist before launch so the app opens this old schema instead of creating a
		// new one.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE message_center (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,id VARCHAR,ctime VARCHAR,isread INTEGER,json VARCHAR)");
		old.execSQL("CREATE TABLE chat_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,msg_from VARCHAR,msg_to VARCHAR,msg_content VARCHAR,msg_type VARCHAR,msg_time VARCHAR,msg_avatar VARCHAR,msg_nickname VARCHAR,msg_state VARCHAR)");
		old.execSQL("CREATE TABLE chat_recent (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,msg_from VARCHAR,msg_to VARCHAR,msg_content VARCHAR,msg_type VARCHAR,msg_time VARCHAR,msg_avatar VARCHAR,msg_nickname VARCHAR,msg_unread_count VARCHAR,msg_state VARCHAR)");
		// setVersion stores the schema version the app's helper compares with its own when it
		// opens the file.
		old.setVersion(3);
		old.close();

		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		Account.login("alice", "alice123");
		assertTrue(signedIn(host).isAuthenticated());
		bob = new ChatPeer("bob");
		bob.send("alice", "chat", "normal", "升级后还能收到吗");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Unlike the loop in the first test, runUntil returns false on timeout, so a missing
		// notification fails here.
		assertTrue(host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// The old chat_history has no msg_username column, so this query only works if the upgrade
		// added it.
		Cursor cur = db.rawQuery("SELECT msg_from, msg_content, msg_username FROM chat_history WHERE username='alice'", null);
		assertTrue(cur.moveToNext());
		assertEquals("bob 升级后还能收到吗 bob", cur.getString(0) + " " + cur.getString(1) + " " + cur.getString(2));
		cur.close();
		cur = db.rawQuery("SELECT msg_content FROM chat_recent WHERE username='alice'", null);
		assertTrue(cur.moveToNext());
		cur.close();
		db.close();
	}
}
