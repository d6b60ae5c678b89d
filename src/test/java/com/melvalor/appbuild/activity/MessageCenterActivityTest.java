/*
 * Robolectric tests of the message centre. Messages are put into the stub server's messages table,
 * and the screen's refresh pulls them into the app's local message_center table. The list shows 20
 * rows at a time and loads the next page on scrolling. setUp launches the app and keeps the name
 * of the user signed in after launch as the receiver of every planted message. stored() reads the
 * local table directly, so a test can check the read flags and deletions alongside what is listed.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;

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
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {

	private Host host;
	private State state;
	/**
	 * Receiver of every planted message; after the login as admin they belong to someone else.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		// The user signed in once launch has reached the help screen.
		user = Account.getUser().username;
	}

	@After
	public void tearDown() {
		host.close();
	}

	static String now() {
		// Local time to the second in the ctime form; its first 11 characters are the date and the
		// 'T'.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date());
	}

	/** A message to the user made on the server today, at the given second after midnight (-1: now). */
	private JSONObject message(int id, String title, int second) throws Exception {
		// Second 5 gives today's date with T00:00:05, so ids 1 to 25 get rising times early today
		// and a higher id is newer. -1 takes the current time, which is later than all of those.
		String ctime = second < 0 ? now() : now().substring(0, 11) + String.format("00:00:%02d", second);
		JSONObject m = new JSONObject().put("id", String.valueOf(id)).put("title", title).put("content", title + "的内容")
				.put("ctime", ctime).put("sender", "admin").put("receiver", user);
		synchronized (state) {
			// Keyed by the id as a string, so a repeated id replaces the earlier message.
			state.table("messages").put(String.valueOf(id), m);
		}
		return m;
	}

	private MessageCenterActivity open() throws Exception {
		MessageCenterActivity center = (MessageCenterActivity) host.start(
				new Intent(RuntimeEnvironment.getApplication(), MessageCenterActivity.class));
		// Gives the first load half a second before the test looks at the list.
		host.run(500);
		return center;
	}

	private void refresh(MessageCenterActivity center) throws Exception {
		// Calls the pull-to-refresh handler directly, then runs the app 2 s for the fetch and
		// store.
		center.onRefresh();
		host.run(2000);
	}

	private static RecyclerView list(MessageCenterActivity center) {
		return (RecyclerView) center.findViewById(R.id.recycler_view);
	}

	/** A row as shown: its date when it heads a day, title and time. */
	private static String row(MessageCenterActivity center, int i) {
		// getChildAt counts the views laid out, not adapter positions, so i only reaches rows on
		// screen.
		View v = list(center).getChildAt(i);
		String date = v.findViewById(R.id.date_container).getVisibility() == View.VISIBLE
				? ((TextView) v.findViewById(R.id.date)).getText() + " " : "";
		return date + ((TextView) v.findViewById(R.id.title)).getText() + " " + ((TextView) v.findViewById(R.id.time)).getText();
	}

	/** The stored rows of the user, "id:isread" newest first. */
	private String stored() {
		// Reads the app's own database; ORDER BY ctime DESC gives newest first, so "2:0 1:0" means
		// messages 2 and 1, both unread.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id, isread FROM message_center WHERE username = ? ORDER BY ctime DESC", new String[] {user});
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Space-separated pairs, so a test can count rows with split(" ").
			sb.append(sb.length() > 0 ? " " : "").append(c.getString(0)).append(':').append(c.getInt(1));
		}
		c.close();
		db.close();
		return sb.toString();
	}

	@Test
	public void pullToRefreshStoresTheNewMessagesAndTheListPagesByTwenty() throws Exception {
		MessageCenterActivity center = open();
		assertTrue(Host.text(center).contains(center.getString(R.string.str_message_center_empty)));
		for (int i = 1; i <= 25; i++) {
			message(i, "消息" + i, i);
		}
		refresh(center);
		// 25 messages exist, but the first page holds 20.
		assertEquals(20, list(center).getAdapter().getItemCount());
		// newest first, under the day's date
		assertEquals(new SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(new Date()) + " 消息25 00:00", row(center, 0));
		assertEquals("消息24 00:00", row(center, 1));
		list(center).scrollToPosition(19);
		// Scrolling to the 20th row loads the remaining 5.
		host.run(1000);
		assertEquals(25, list(center).getAdapter().getItemCount());

		// Made after the last refresh: the next one fetches it alone and the list starts again on top.
		message(26, "新消息", -1);
		// Over a second passes before the refresh; the times here are only precise to the second.
		host.run(1100);
		refresh(center);
		assertEquals(20, list(center).getAdapter().getItemCount());
		list(center).scrollToPosition(0);
		host.run(300);
		assertTrue(row(center, 0).contains(" 新消息 "));
		// The local table keeps all 26 although only 20 are listed.
		assertEquals(26, stored().split(" ").length);
		// The new message is newest, and both it and message 25 are unread.
		assertTrue(stored().startsWith("26:0 25:0"));
	}

	@Test
	public void aTappedMessageIsReadAndADeletedOneStaysGone() throws Exception {
		message(1, "第一条", 1);
		message(2, "第二条", 2);
		MessageCenterActivity center = open();
		refresh(center);
		assertEquals("2:0 1:0", stored());

		// Row 0 is message 2, the newer; tapping it marks it read.
		list(center).getChildAt(0).performClick();
		host.run(300);
		// Row 1 is message 1; its delete button asks for confirmation first.
		list(center).getChildAt(1).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertEquals(1, list(center).getAdapter().getItemCount());
		// The deleted message is gone from the table and the tapped one is read.
		assertEquals("2:1", stored());

		// A later refresh does not bring it back.
		host.run(1100);
		refresh(center);
		assertEquals("2:1", stored());
		String text = Host.text(center);
		assertTrue(text, text.contains("第二条") && !text.contains("第一条"));
	}

	@Test
	public void aMessageDeletedBeforeTheNextPageLeavesNoneOut() throws Exception {
		for (int i = 1; i <= 25; i++) {
			message(i, "消息" + i, i);
		}
		MessageCenterActivity center = open();
		refresh(center);
		// Deletes the newest of the 20 loaded, leaving 19.
		list(center).getChildAt(0).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertEquals(19, list(center).getAdapter().getItemCount());
		list(center).scrollToPosition(18);
		host.run(1000);
		// 19 plus the last 5 gives 24, so the next page skipped none although the loaded rows had
		// shifted by one.
		assertEquals(24, list(center).getAdapter().getItemCount());
	}

	@Test
	public void linksInAMessageOpenThePublicationAndTheWebApp() throws Exception {
		// The returned object is the one stored in the table, so the link fields added here reach
		// the server's data.
		message(1, "新文章", 1).put("pub_id", "1001");
		message(2, "请填写表单", 2).put("form_id", "13").put("form_init", "{\"order\":\"7\"}");
		MessageCenterActivity center = open();
		refresh(center);
		// The form message, id 2, is newer and so is row 0.
		TextView form = (TextView) list(center).getChildAt(0).findViewById(R.id.content);
		TextView pub = (TextView) list(center).getChildAt(1).findViewById(R.id.content);
		assertEquals("新文章的内容点击 城市地铁五号线开通 查看详情。", pub.getText().toString());

		host.started.clear();
		// Clicks the first clickable span, as a tap on the link would.
		span(form).onClick(form);
		host.run(1000);
		assertEquals("[WebAppActivity]", host.started.toString());
		// The form link opens the web app with form_id as its id and form_init as its data.
		assertEquals("13", host.top().getIntent().getStringExtra("id"));
		assertEquals("{\"order\":\"7\"}", host.top().getIntent().getStringExtra("data"));

		host.top().finish();
		host.run(300);
		span(pub).onClick(pub);
		host.run(3000);
		// The publication link opens the template screen; 3 s gives it time to load.
		assertEquals("[WebAppActivity, TemplateViewActivity]", host.started.toString());
	}

	private static ClickableSpan span(TextView t) {
		Spanned text = (Spanned) t.getText();
		// The first ClickableSpan; throws if the text isn't Spanned or has no span.
		return text.getSpans(0, text.length(), ClickableSpan.class)[0];
	}

	@Test
	public void aGroupApplicationReachesTheAdminsMessageCentre() throws Exception {
		// Asking to join a group posts a message from this user to "admin".
		OpenContentHelper.openWebApp(host.top(), AppData.getWebAppBySystitle("groupchat").id);
		assertTrue(Host.click(host.runUntil(IMActivity.class, 10000), "添加"));
		IMFindGroupListActivity groups = (IMFindGroupListActivity) host.runUntil(IMFindGroupListActivity.class, 10000);
		host.run(500);
		assertTrue(Host.click(groups.getWindow().getDecorView(), "咖啡爱好者"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(2000);
		// The application is stored as row 1 of the server's messages.
		JSONObject posted = state.row("messages", 1);
		assertEquals("群聊提醒", posted.getString("title"));
		assertEquals(user, posted.getString("sender"));
		assertEquals("admin", posted.getString("receiver"));

		// Once signed in as admin, the message centre lists the messages addressed to admin.
		Account.login("admin", "admin888");
		host.run(1100);
		MessageCenterActivity center = open();
		refresh(center);
		String text = Host.text(center);
		assertTrue(text, text.contains("群聊提醒") && text.contains("该用户申请加入您的群组咖啡爱好者"));
	}
}
