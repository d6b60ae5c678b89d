/*
 * Tests the list of shares received and an article's share records against the stub server's
 * tables, which the tests edit directly to set up each case. setUp adds two shares of article 108
 * by alice, one to bob (already read) and one to carol (unread), next to share 1. After each
 * action the tests read the shares map to see what the app changed on the server. Because the app
 * works asynchronously, until polls the app in 100 ms steps, and ok taps the positive button of
 * the showing alert and then waits for a given outcome. Edits to the server state are made inside
 * blocks synchronized on that state object.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.UserLoginActivityTest.mainAs;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.content.TemplateViewActivity;

import host.Host;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shares received (ShareListActivity) and the records of an article's shares (ShareRecordListActivity). */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {

	private Host host;
	/**
	 * The live "shares" table of the stub server, keyed by the id as a string. The app reads from
	 * it and deletes from it, so it reflects the app's effects.
	 */
	private Map<String, JSONObject> shares;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		shares = host.server().state().table("shares");
		// alice shares her article 108 with bob (who has read it) and carol; share 1 is alice's 101 to bob.
		shares.put("2", new JSONObject().put("id", 2).put("article", 108).put("op_master", "alice").put("master", "bob")
				.put("ctime", "2024-05-08T09:00:00").put("readtime", "2024-05-08T10:00:00"));
		shares.put("3", new JSONObject().put("id", 3).put("article", 108).put("op_master", "alice").put("master", "carol")
				.put("ctime", "2024-05-07T09:00:00").put("readtime", ""));
	}

	/**
	 * Returns the value at the map's last iteration position, which is the newest row only if the
	 * map keeps insertion order. An empty table throws, because the index would be -1.
	 */
	private static JSONObject last(Map<String, JSONObject> table) {
		return new ArrayList<JSONObject>(table.values()).get(table.size() - 1);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Runs the app until the condition holds (20 s at most). */
	private void until(BooleanSupplier condition) throws Exception {
		// Runs at most 200 rounds of 100 ms and stops early once the condition holds. If the
		// condition never holds it ends without failing, so callers assert afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			host.run(100);
		}
	}

	private void ok(BooleanSupplier done) throws Exception {
		// Asserting a showing AlertDialog first makes a missing confirmation fail here, rather
		// than as a ClassCastException on the cast below.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AlertDialog && d.isShowing());
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(done);
	}

	@Test
	public void sharesReceivedAreSavedToMyArticlesOrDeleted() throws Exception {
		Activity act = menu(host, mainAs(host, "bob", "bob123"), R.id.action_shares);
		RecyclerView rows = (RecyclerView) act.findViewById(R.id.recycler_view);
		// The wait is on the child count so the rows are laid out before getChildAt is used. Bob
		// sees share 2 and share 1; carol's share 3 is not his.
		until(() -> rows.getChildCount() == 2);
		assertEquals(2, rows.getAdapter().getItemCount());
		String text = Host.text(act);
		assertTrue(text, text.startsWith("我的咖啡笔记\n收藏的文章。\n爱丽丝\n城市地铁五号线开通\n"));

		// A tap opens the share, which is then read.
		assertEquals("", shares.get("1").getString("readtime"));
		rows.getChildAt(1).performClick();
		until(() -> !shares.get("1").optString("readtime").isEmpty());
		assertFalse(shares.get("1").getString("readtime").isEmpty());

		// A long click followed by a click selects row 0, the article 108 share, so the save
		// action applies to it. After confirming, the save action is hidden again.
		rows.getChildAt(0).performLongClick();
		rows.getChildAt(0).performClick();
		act.findViewById(R.id.save).performClick();
		ok(() -> !act.findViewById(R.id.save).isShown());
		assertEquals("已保存到我的文章", ShadowToast.getTextOfLatestToast());
		assertFalse(act.findViewById(R.id.save).isShown());
		// The copy is taken as the last row of the articles table. It must be owned by bob and
		// filed in his group with the collection title.
		JSONObject saved = last(host.server().state().table("articles"));
		assertEquals("我的咖啡笔记", saved.getString("title"));
		assertEquals("bob", saved.getString("master"));
		assertEquals("我的收藏", host.server().state().row("articlegroups", saved.get("group")).getString("title"));

		rows.getChildAt(1).performLongClick();
		rows.getChildAt(1).performClick();
		act.findViewById(R.id.delete).performClick();
		// Deleting row 1 (share 1) removes it from the server table and leaves one row in the
		// list.
		ok(() -> rows.getAdapter().getItemCount() == 1);
		assertNull(shares.get("1"));
		assertEquals(1, rows.getAdapter().getItemCount());

	}

	@Test
	public void sharesReceivedComeByPagesAndAFailedPageIsAskedForAgain() throws Exception {
		Map<String, JSONObject> articles = host.server().state().table("articles");
		synchronized (host.server().state()) {
			// 21 older shares to bob; the oldest is of an article whose position is held without its latitude
			for (int i = 1; i <= 21; i++) {
				// Ids run from 11 to 31. Share 11 has the earliest ctime and is the only one of
				// article 106. With shares 1 and 2 bob has 2 + 21 = 23 shares: the first page
				// holds 20 and the second holds the last 3.
				shares.put(String.valueOf(10 + i), new JSONObject().put("id", 10 + i).put("article", i == 1 ? 106 : 102)
						.put("op_master", "alice").put("master", "bob").put("ctime", String.format("2024-04-%02dT09:00:00", i)).put("readtime", ""));
			}
			// The broken coordinate belongs only to share 11's article, so only the second page,
			// which holds it, fails.
			articles.get("106").put("coord", "120.14");
		}
		Activity act = menu(host, mainAs(host, "bob", "bob123"), R.id.action_shares);
		RecyclerView rows = (RecyclerView) act.findViewById(R.id.recycler_view);
		until(() -> rows.getChildCount() > 0);
		assertEquals(20, rows.getAdapter().getItemCount());
		rows.scrollToPosition(19);
		String failed = act.getString(R.string.status_net_work_error);
		// The failed page shows the network error toast and keeps the 20 rows already loaded.
		until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows.getAdapter().getItemCount());

		synchronized (host.server().state()) {
			articles.get("106").remove("coord");
		}
		// Scrolling back to the top and down again triggers the end-of-list load once more, now
		// with the article repaired, and the count reaches 23.
		rows.scrollToPosition(0);
		host.run(300);
		rows.scrollToPosition(19);
		until(() -> rows.getAdapter().getItemCount() == 23);
		assertEquals(23, rows.getAdapter().getItemCount());
	}

	@Test
	public void anArticlesShareRecordsTellWhoReadItAndOneCanBeDeleted() throws Exception {
		// from my articles, the content of one's own article
		RecyclerView rows = (RecyclerView) menu(host, mainAs(host, "alice", "alice123"), R.id.action_articles).findViewById(R.id.recycler_view);
		until(() -> rows.getChildCount() == 1);
		rows.getChildAt(0).performClick();
		Activity page = host.runUntil(TemplateViewActivity.class, 10000);
		// first the article's position is held without its latitude: the records fail to load
		synchronized (host.server().state()) {
			// The coordinate is broken only after the article page has opened, so only the
			// share-records request meets it.
			host.server().state().row("articles", 108).put("coord", "120.14");
		}
		Activity act = menu(host, page, R.id.action_share_record);
		assertEquals("108", act.getIntent().getStringExtra("id"));
		String failed = act.getString(R.string.status_net_work_error);
		until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		synchronized (host.server().state()) {
			host.server().state().row("articles", 108).remove("coord");
		}
		((ShareRecordListActivity) act).onRefresh();
		until(() -> Host.text(act).contains("未读"));
		// Bob's record shows as read; carol's shows her phone and is unread.
		assertTrue(Host.text(act), Host.text(act).endsWith("bob\n已读\ncarol\n13800000003\n未读\n"));

		ListView list = (ListView) act.findViewById(R.id.list);
		// The listener is called directly at position 1, which targets carol's record (share 3).
		// Confirming deletes that record on the server and leaves only bob's.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ok(() -> list.getAdapter().getCount() == 1);
		assertNull(shares.get("3"));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(Host.text(act).endsWith("bob\n已读\n"));
	}
}
