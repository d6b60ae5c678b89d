/*
 * Robolectric tests of the app's chat screens against a stub server. Each test builds a Host on a
 * data file, usually signs a user in to the app and the chat service, and opens a chat web app by
 * its systitle. ChatPeer clients play the other users, sending messages in and reading what the
 * app sends out. The server's state is read and edited directly to change what the app fetches
 * next or to check what it posted. Every peer made goes into one list so that tearDown closes it
 * together with the host.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.fragment.IMGroupListFragment;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.service.ChatPeer;
import com.melvalor.appbuild.service.MsgChatServiceTest;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {

	private Host host;
	/**
	 * The stub server's data: tests remove web apps or change a group's members here, and read
	 * back what the app stored.
	 */
	private State state;
	/**
	 * Every peer made by peer(), kept so that tearDown closes each one even when a test stops
	 * partway.
	 */
	private final List<ChatPeer> peers = new ArrayList<ChatPeer>();

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
	}

	@After
	public void tearDown() throws Exception {
		for (ChatPeer p : peers) {
			p.close();
		}
		host.close();
	}

	/**
	 * Makes a chat client signed in as the given user and registers it for closing; tests then use
	 * its send and next calls.
	 */
	private ChatPeer peer(String username) throws Exception {
		ChatPeer p = new ChatPeer(username);
		peers.add(p);
		return p;
	}

	/** The main screen with the user logged in and signed in to the chat server. */
	private Activity mainAs(String username, String password) throws Exception {
		host.launch();
		// The login is done only after the app reaches its help screen, waited for up to 30 s from
		// launch.
		host.runUntil(NewUserHelpActivity.class, 30000);
		Account.login(username, password);
		// Fails the test unless the app's chat connection is authenticated after this login.
		assertTrue(MsgChatServiceTest.signedIn(host).isAuthenticated());
		return host.top();
	}

	private Activity openWebApp(Activity from, String systitle) throws Exception {
		// The web app id comes from the app's loaded data, so this needs a launched app; the chat
		// screen it opens is awaited for up to 10 s.
		OpenContentHelper.openWebApp(from, AppData.getWebAppBySystitle(systitle).id);
		return host.runUntil(IMActivity.class, 10000);
	}

	private void send(Activity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.input)).setText(text);
		chat.findViewById(R.id.send).performClick();
		host.run(500);
	}

	/** Runs the app until the screen's text has a match of the pattern (10 s at most); its text. */
	static String shows(Host host, Activity act, String regex) throws Exception {
		// Polls 40 times with 250 ms runs, about 10 s; the (?s) flag lets .* span the newlines
		// between views' texts. On timeout the text is still returned, so the caller's assertion
		// fails and shows it.
		for (int i = 0; i < 40 && !Host.text(act).matches("(?s).*" + regex + ".*"); i++) {
			host.run(250);
		}
		return Host.text(act);
	}

	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	private static String notified() {
		// Text of the notification at index 0 in the list; throws if none was posted.
		return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Confirms the latest dialog, such as the question to join or to leave a group.
	 */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void twoUsersChatFromTheFriendListAndTheHistoryStays() throws Exception {
		Activity main = mainAs("alice", "alice123");
		ChatPeer bob = peer("bob");
		bob.send("alice", "chat", "normal", "你好, 我是鲍勃");
		// no chat screen shows yet: the message comes as a notification
		assertTrue(host.runUntil(() -> !notifications().isEmpty(), 10000));
		Activity im = openWebApp(main, "chatroom");
		String text = shows(host, im, "bob\n你好, 我是鲍勃");
		// The friend row: name, last message, a time with ':' or '-' between two-digit parts, then
		// the unread count 1.
		assertTrue(text, text.matches("好友\n群聊\n添加\nbob\n你好, 我是鲍勃\n\\d\\d[:-]\\d\\d\n1\n"));
		assertEquals("bob:你好, 我是鲍勃", notified());
		assertTrue(Host.click(im, "你好, 我是鲍勃"));
		Activity chat = host.runUntil(IMChatActivity.class, 10000);
		shows(host, chat, "你好, 我是鲍勃");

		send(chat, "你好鲍勃");
		// Takes the next message bob's client got; sender, content and usage type are compared as
		// one string.
		ChatMessage got = bob.next();
		assertEquals("alice 你好鲍勃 normal", got.getFrom() + " " + got.getContent() + " " + got.getUsageType());
		bob.send("alice", "chat", "normal", "明天见");
		assertTrue(shows(host, chat, "明天见").contains("明天见"));
		// the chat screen shows it, so no new notification
		assertEquals("bob:你好, 我是鲍勃", notified());

		chat.onBackPressed();
		// read in the chat screen: the list pulled again shows no unread count
		((SwipeRefreshLayout.OnRefreshListener) ((IMActivity) im).getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
		// The trailing $ makes the wait last until the text ends right after the time, so the
		// unread count no longer shows.
		text = shows(host, im, "bob\n明天见\n\\d\\d[:-]\\d\\d\n$");
		assertTrue(text, text.matches("(?s).*bob\n明天见\n\\d\\d[:-]\\d\\d\n"));
		Host.click(im, "明天见");
		chat = host.runUntil(IMChatActivity.class, 10000);
		text = shows(host, chat, "明天见");
		assertTrue(text, text.matches("(?s).*你好, 我是鲍勃.*你好鲍勃.*明天见.*"));
	}

	@Test
	public void customerServiceListOpensAServiceChat() throws Exception {
		Activity main = mainAs("alice", "alice123");
		ChatPeer carol = peer("carol");
		Activity im = openWebApp(main, "customerservice");
		String text = shows(host, im, "订单与退款");
		assertTrue(text, text.contains("售前咨询\n小卡\n客服\n咖啡和蛋糕\n售后服务\n客服小城\n客服\n订单与退款"));

		assertTrue(Host.click(im, "小卡"));
		Activity chat = host.runUntil(IMChatActivity.class, 10000);
		assertEquals("小卡", ((IMChatActivity) chat).getSupportActionBar().getTitle());
		send(chat, "有蛋糕吗");
		ChatMessage got = carol.next();
		// The customer-service chat sends with usage type "service", where the friends' chat sent
		// "normal".
		assertEquals("alice 有蛋糕吗 service", got.getFrom() + " " + got.getContent() + " " + got.getUsageType());
		carol.send("alice", "chat", "service", "有的, 欢迎来店");
		assertTrue(shows(host, chat, "有的, 欢迎来店").contains("有的, 欢迎来店"));

		chat.onBackPressed();
		// Back in the list, the agent's row shows the reply as its last message.
		assertTrue(shows(host, im, "小卡\n客服\n有的, 欢迎来店").contains("小卡\n客服\n有的, 欢迎来店"));
	}

	/** A chat notification names no list; with group chat the app's only chat, the group list shows. */
	@Test
	public void withOnlyGroupChatAScreenOpenedWithoutAListShowsTheGroups() throws Exception {
		// The edit is made while holding the state's lock, like the member edit in the group test.
		synchronized (state) {
			state.table("webapps").values().removeIf(w -> w.optString("systitle").equals("chatroom"));
		}
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		// The intent names no list, only the flag for going back to the main screen.
		IMActivity im = (IMActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), IMActivity.class)
				.putExtra("back_to_mainactivity", true));
		host.run(500);
		// With the chatroom web app removed, the content area holds the group list.
		assertTrue(im.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IMGroupListFragment);
	}

	@Test
	public void appliedGroupIsJoinedAtTheNextStartAndCanBeLeft() throws Exception {
		Activity im = openWebApp(mainAs("bob", "bob123"), "groupchat");
		assertTrue(Host.click(im, "添加"));
		Activity find = host.runUntil(IMFindGroupListActivity.class, 10000);
		((SwipeRefreshLayout.OnRefreshListener) find).onRefresh();
		// After a refresh the list shows each group with its status; the first is awaiting
		// approval, the second not applied for.
		assertTrue(shows(host, find, "咖啡爱好者\n申请中...\n晨跑小组\n未申请").contains("晨跑小组\n未申请"));
		Host.click(find, "晨跑小组");
		assertTrue(Host.text(find).contains("申请加入该群?"));
		ok();
		assertTrue(shows(host, find, "晨跑小组\n申请中").contains("晨跑小组\n申请中..."));
		// The members object maps user names to a status; after the tap it reads "applying" for
		// bob.
		JSONObject members = state.row("groupchats", 2).getJSONObject("members");
		assertEquals("applying", members.optString("bob"));

		// the group's owner lets him in
		synchronized (state) {
			// Setting the status to "applied" is the owner's approval as the server records it.
			members.put("bob", "applied");
		}
		((SwipeRefreshLayout.OnRefreshListener) find).onRefresh();
		assertTrue(shows(host, find, "晨跑小组\n已加群").contains("晨跑小组\n已加群"));

		// the next start joins the room
		ChatPeer alice = peer("alice");
		// Alice is in the room before bob's app signs in again, so she receives his group message.
		alice.join("running");
		assertTrue(MsgChatServiceTest.signedIn(host).isAuthenticated());
		im = openWebApp(host.top(), "groupchat");
		String text = shows(host, im, "晨跑小组");
		// Only the joined group is listed; the one still awaiting approval is left out.
		assertFalse(text, text.contains("咖啡爱好者"));
		Host.click(im, "晨跑小组");
		Activity chat = host.runUntil(IMChatActivity.class, 10000);
		alice.send("running", "groupchat", "normal", "明早六点集合");
		assertTrue(shows(host, chat, "明早六点集合").contains("明早六点集合"));
		send(chat, "收到");
		ChatMessage got = alice.next();
		// A group message comes from the room name, with the sender's user name carried
		// separately.
		assertEquals("running bob 收到", got.getFrom() + " " + got.getUserName() + " " + got.getContent());

		host.back();
		assertTrue(Host.click(im, "添加"));
		find = host.runUntil(IMFindGroupListActivity.class, 10000);
		// A long click on a joined group asks whether to leave it.
		ContactsTest.longClick(find, "晨跑小组");
		assertTrue(Host.text(find).contains("是否决定退出该群?"));
		ok();
		assertTrue(shows(host, find, "晨跑小组\n未申请").contains("晨跑小组\n未申请"));
		// Members is the object held in the server state, so this sees the removal the app made
		// through the server.
		assertFalse(members.has("bob"));
	}

	@Test
	public void aGroupMessageOfAnAppWithoutChatOrCustomerServiceIsNotSent() throws Exception {
		// the chat service connects only for the friends' chat or customer service
		state.table("webapps").values().removeIf(w -> w.optString("systitle").matches("chatroom|customerservice"));
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		Account.login("alice", "alice123");
		// The restart starts the app again on the changed web app list with alice logged in.
		host.restart();
		Activity im = openWebApp(host.runUntil(MainActivity.class, 30000), "groupchat");
		shows(host, im, "咖啡爱好者");
		assertTrue(Host.click(im, "咖啡爱好者"));
		Activity chat = host.runUntil(IMChatActivity.class, 10000);
		send(chat, "大家好");
		// With no chat connection the message can't go out, and a toast reports the failure.
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
	}
}
