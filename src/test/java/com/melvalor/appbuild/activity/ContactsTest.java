/*
 * Tests contact group editing, profile preview and contact editing on screens reached through the
 * chat web app or started by intent, checking both the shown text and the stub server's tables.
 * setUp runs the first launch to the new-user help screen, logs in and restarts to the main
 * screen, so each test begins logged in. The helpers fill and confirm the latest input dialog,
 * start a screen with one extra, and long-press a list row found by its text.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.ContactManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ContactEntity;
import com.melvalor.appbuild.model.ContactGroupEntity;

import host.Host;

import java.io.Serializable;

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
public class ContactsTest {

	private Host host;
	private State state;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
		host.launch();
		// The first launch ends on the new-user help screen; logging in and restarting then
		// reaches MainActivity as a logged-in user.
		host.runUntil(NewUserHelpActivity.class, 30000);
		Account.login("alice", "alice123");
		host.restart();
		host.runUntil(MainActivity.class, 30000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the screen by its intent, with the one extra it reads (if key is not null). */
	private Activity start(Class<? extends Activity> cls, String key, Serializable value) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		Activity act = host.start(key == null ? intent : intent.putExtra(key, value));
		// Runs the host for 1500 ms so the screen can load before the caller reads it.
		host.run(1500);
		return act;
	}

	/** Types into the input dialog showing and presses its OK. */
	private void input(String text) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null text presses OK without typing, as for a confirmation dialog.
		if (text != null) {
			findEdit(dialog.getWindow().getDecorView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1500);
	}

	/**
	 * Depth-first search returning the first EditText in the tree, or null when there is none.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = findEdit(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** Long-presses the list row that shows the text. */
	static void longClick(Activity act, String text) {
		View row = Host.find(act.getWindow().getDecorView(), text);
		ListView list = (ListView) act.findViewById(R.id.list);
		// Climbs from the matched text view to the row that is a direct child of the list, so the
		// row and its position are passed as the list itself would pass them.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		// Calls the listener directly with id 0 instead of simulating a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
	}

	@Test
	public void contactGroupsAreCreatedRenamedAndDeletedButNotTheDefaultOne() throws Exception {
		OpenContentHelper.openWebApp(host.top(), AppData.getWebAppBySystitle("chatroom").id);
		assertTrue(Host.click(host.runUntil(IMActivity.class, 10000), "添加"));
		Activity act = host.runUntil(ContactGroupListActivity.class, 10000);
		host.run(1500);
		shadowOf(act).clickMenuItem(R.id.action_create_group);
		input("朋友");
		assertTrue(IMActivityTest.shows(host, act, "我的通讯录\n同事\n朋友\n$").endsWith("我的通讯录\n同事\n朋友\n"));
		// The new group gets id 3, after the two groups the stub server starts with.
		assertEquals("朋友", state.row("contactgroups", 3).getString("title"));

		Host.click(act, "朋友");
		input("老朋友");
		assertTrue(IMActivityTest.shows(host, act, "同事\n老朋友").contains("同事\n老朋友"));
		assertEquals("老朋友", state.row("contactgroups", 3).getString("title"));

		// The default group refuses deletion with a toast; a user group asks for confirmation,
		// which input(null) accepts.
		longClick(act, "我的通讯录");
		assertEquals("系统分组不能删除", ShadowToast.getTextOfLatestToast());
		longClick(act, "老朋友");
		assertTrue(Host.text(act).contains("确定删除分组“老朋友”吗？"));
		input(null);
		assertTrue(IMActivityTest.shows(host, act, "同事\n$").endsWith("同事\n"));
		assertNull(state.row("contactgroups", 3));
		assertEquals(2, state.table("contactgroups").size());
	}

	@Test
	public void userProfileShowsByName() throws Exception {
		Activity act = start(UserInfoPreviewActivity.class, "username", "carol");
		String text = Host.text(act);
		assertTrue(text, text.contains("卡罗尔\n咖啡店营业中\n性别\n女\n生日\n地区\n浙江省 杭州市"));
		// Fields the profile lacks, such as company, are left out entirely.
		assertFalse(text.contains("公司"));
	}

	@Test
	public void contactIsEditedAndSavedOnBackAndChatStarts() throws Exception {
		ContactEntity contact = null;
		// Polls up to 20 times, 300 ms apart, until the contact manager has a group with contacts;
		// the first contact of the last non-empty group is used.
		for (int i = 0; i < 20 && contact == null; i++) {
			host.run(300);
			for (ContactGroupEntity g : ContactManager.getInstance(RuntimeEnvironment.getApplication()).getContactGroup()) {
				if (!g.contacts.isEmpty()) {
					contact = g.contacts.get(0);
				}
			}
		}
		Activity act = start(UserInfoPreviewActivity.class, "contact", contact);
		String text = Host.text(act);
		assertTrue(text, text.contains("大卫\n分组\n我的通讯录\n性别\n男\n公司\n"));
		View company = (View) Host.find(act.getWindow().getDecorView(), "公司").getParent();
		// The company row is found through its label's parent; tapping its content opens the input
		// dialog.
		company.findViewById(R.id.content).performClick();
		input("宁波港");
		assertTrue(Host.text(act).contains("公司\n宁波港"));

		// Back saves the edit: after the screen finishes, the server's contact row 1 holds the new
		// company.
		act.onBackPressed();
		host.run(1500);
		assertTrue(act.isFinishing());
		assertEquals("宁波港", state.row("contacts", 1).getString("company"));

		act = start(UserInfoPreviewActivity.class, "contact", contact);
		// A second screen for the same contact starts a chat whose title is the contact's name.
		act.findViewById(R.id.start_chat).performClick();
		Activity chat = host.runUntil(IMChatActivity.class, 10000);
		assertEquals("大卫", ((IMChatActivity) chat).getSupportActionBar().getTitle());
	}
}
