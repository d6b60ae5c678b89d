/*
 * Robolectric tests that drive the article list, its group list and the new-article screen against
 * a stub server that Host builds from a JSON file, reading and writing the server's tables
 * directly. Each test seeds rows in setUp and with article(), logs in as alice through
 * UserLoginActivityTest helpers, then advances the app in steps with host.run until a condition
 * holds. The popup and dialog helpers read whatever window was shown last, so each must run right
 * after the click that opens it. While the app is running, server rows are edited inside a
 * synchronized block on the state object.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.R;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My articles (ArticleListActivity), their groups (ArticleGroupListActivity) and a new article (CreateArticleActivity), as alice. */
@RunWith(RobolectricTestRunner.class)
public class MyArticlesTest {

	private Host host;
	/**
	 * Rows of the stub server's tables keyed by id as a string; a put or remove here changes what
	 * the app's next request sees, and the asserts read the app's writes back from them.
	 */
	private Map<String, JSONObject> articles;
	private Map<String, JSONObject> groups;

	@Before
	public void setUp() throws Exception {
		// A fresh Host per test, so every test starts from the same stub data.
		host = new Host("stubs/server/app.json");
		articles = host.server().state().table("articles");
		groups = host.server().state().table("articlegroups");
		// alice has the system group 我的收藏 (1, with article 108) and a group of her own.
		groups.put("2", new JSONObject().put("id", 2).put("owner", "alice").put("title", "旅行"));
	}

	/**
	 * Takes the final value in the map's iteration order; the create test relies on that being the
	 * row the server added last. An empty table makes get(-1) throw.
	 */
	private static JSONObject last(Map<String, JSONObject> table) {
		return new ArrayList<JSONObject>(table.values()).get(table.size() - 1);
	}

	@After
	public void tearDown() {
		// Closes the host built in setUp so no app state carries into the next test.
		host.close();
	}

	private void article(int id, String title, int group) throws Exception {
		// The minute of ctime is id % 60, so article 301 gets 10:01 and 324 gets 10:24; higher ids
		// are newer and list first.
		articles.put(String.valueOf(id), new JSONObject().put("id", id).put("ctype", "hunpai").put("master", "alice")
				.put("title", title).put("descr", "").put("ctime", String.format("2024-06-01T10:%02d:00", id % 60)).put("group", group));
	}

	/** Runs the app until the condition holds (20 s at most). */
	private void until(BooleanSupplier condition) throws Exception {
		// At most 200 rounds of 100 ms, about 20 s; it returns quietly when time runs out, so
		// callers assert the condition again afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			host.run(100);
		}
	}

	/** Opens the article list from the main screen's menu and waits for the first group's first page. */
	private ArticleListActivity openList(int rows) throws Exception {
		// Logs in as alice and opens the list through the main menu's action_articles item.
		ArticleListActivity act = (ArticleListActivity) UserLoginActivityTest.menu(host,
				UserLoginActivityTest.mainAs(host, "alice", "alice123"), R.id.action_articles);
		until(() -> rows(act).getAdapter().getItemCount() == rows);
		return act;
	}

	private static RecyclerView rows(Activity act) {
		return (RecyclerView) act.findViewById(R.id.recycler_view);
	}

	private static String rowTitle(Activity act, int i) {
		// getChildAt counts laid-out child views, not adapter positions, so only rows currently on
		// screen can be read.
		return ((TextView) rows(act).getChildAt(i).findViewById(R.id.title)).getText().toString();
	}

	/** Clicks the view and returns the list of the popup it opens. */
	private ListView popup(Activity act, int viewId) {
		act.findViewById(viewId).performClick();
		// Takes the newest popup from the application shadow, which is why this reads it straight
		// after the click.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView();
	}

	private static void pick(ListView list, int position) {
		// The item id is taken from the adapter; the view argument is null.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	private AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails the test unless the latest dialog is a showing AlertDialog.
		assertTrue(d instanceof AlertDialog && d.isShowing());
		return (AlertDialog) d;
	}

	private void ok(BooleanSupplier done) throws Exception {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(done);
	}

	@Test
	public void listsTheFirstGroupByPagesOfTwentyAndSwitchesGroupFromTheTitle() throws Exception {
		// 24 articles plus the seeded article 108 give group 1 25 rows, so the first page holds 20
		// and the second 5.
		for (int i = 1; i <= 24; i++) {
			article(300 + i, "第" + i + "篇", 1);
		}
		article(400, "杭州三日", 2);
		ArticleListActivity act = openList(20);
		assertEquals("我的收藏", ((TextView) act.findViewById(R.id.group_title)).getText().toString());
		// 第24篇 (id 324) has the latest ctime, so it heads the list.
		assertEquals("第24篇", rowTitle(act, 0));
		// Page 2 first fails: an article's position is held without its latitude.
		synchronized (host.server().state()) {
			articles.get("301").put("coord", "120.14");
		}
		rows(act).scrollToPosition(19);
		host.run(1000);
		// The failed page-2 load leaves the count at 20 and adds no partial rows.
		assertEquals(20, rows(act).getAdapter().getItemCount());
		synchronized (host.server().state()) {
			articles.get("301").remove("coord");
		}
		// Scrolls back to the top and down again so that reaching the end starts another page-2
		// load.
		rows(act).scrollToPosition(0);
		host.run(300);
		rows(act).scrollToPosition(19);
		until(() -> rows(act).getAdapter().getItemCount() == 25);
		// Page 2: the last four and article 108 (the oldest).
		assertEquals(25, rows(act).getAdapter().getItemCount());

		ListView list = popup(act, R.id.group_title);
		assertEquals(3, list.getAdapter().getCount()); // "编辑分组" and the two groups
		// Position 0 is the edit row and 1 is 我的收藏, so 2 picks 旅行.
		pick(list, 2);
		// Waits on laid-out children, since rowTitle can only read rows once they are drawn.
		until(() -> rows(act).getChildCount() == 1);
		assertEquals("旅行", ((TextView) act.findViewById(R.id.group_title)).getText().toString());
		assertEquals(1, rows(act).getAdapter().getItemCount());
		assertEquals("杭州三日", rowTitle(act, 0));

		// The user pulls to refresh, and picks the first group again while that still loads.
		act.onRefresh();
		pick(popup(act, R.id.group_title), 1);
		// The later pick must win: the list ends on group 1's 20 rows, not the single 旅行 row the
		// refresh was loading.
		until(() -> rows(act).getAdapter().getItemCount() == 20 && rows(act).getChildCount() > 0);
		assertEquals("我的收藏", ((TextView) act.findViewById(R.id.group_title)).getText().toString());
		assertEquals(20, rows(act).getAdapter().getItemCount());
		assertEquals("第24篇", rowTitle(act, 0));
	}

	@Test
	public void checkedArticlesMoveToAnotherGroupOrAreDeletedAfterTheConfirm() throws Exception {
		article(301, "甲", 1);
		article(302, "乙", 1);
		// Three rows: 301, 302 and the seeded 108.
		ArticleListActivity act = openList(3);
		// A long click enters selection mode, which shows the delete button.
		rows(act).getChildAt(0).performLongClick();
		host.run(100);
		assertTrue(act.findViewById(R.id.delete).isShown());
		// Rows 0 and 1 are 302 and 301, newest first; a click in selection mode checks the row.
		rows(act).getChildAt(0).performClick();
		rows(act).getChildAt(1).performClick();
		host.run(100);
		ListView list = popup(act, R.id.change_group);
		// Position 1 of the change_group popup moves the checked articles to group 2, as the
		// asserts on both rows show.
		pick(list, 1);
		until(() -> rows(act).getChildCount() == 1);
		assertEquals("2", articles.get("302").optString("group"));
		assertEquals("2", articles.get("301").optString("group"));
		// Only 108 is left in group 1, and the move ends selection mode, hiding delete.
		assertEquals(1, rows(act).getAdapter().getItemCount());
		assertFalse(act.findViewById(R.id.delete).isShown());

		rows(act).getChildAt(0).performLongClick();
		rows(act).getChildAt(0).performClick();
		act.findViewById(R.id.delete).performClick();
		// Deletion happens only after the positive button of the confirm dialog.
		ok(() -> rows(act).getAdapter().getItemCount() == 0);
		assertNull(articles.get("108"));
		assertEquals(0, rows(act).getAdapter().getItemCount());
	}

	@Test
	public void groupsAreCreatedRenamedAndDeletedButNotTheSystemOneAndTheArticleListFollows() throws Exception {
		ArticleListActivity articleList = openList(1);
		ListView picker = popup(articleList, R.id.group_title);
		// Builds the row view for position 0 and clicks it directly, since the edit row reacts to
		// a view click rather than an item click.
		picker.getAdapter().getView(0, null, picker).performClick(); // the "编辑分组" row
		Activity act = host.runUntil(ArticleGroupListActivity.class, 5000);
		ListView list = (ListView) act.findViewById(R.id.list);
		until(() -> list.getAdapter().getCount() == 2);
		// The screen text ends with both group titles in list order.
		assertTrue(Host.text(act).endsWith("我的收藏\n旅行\n"));

		shadowOf(act).clickMenuItem(R.id.action_create_group);
		host.run(100);
		// A blank name is refused with a toast and no group is added, so the table keeps its two
		// rows.
		firstEditText(dialog()).setText(" ");
		ok(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(2, groups.size());

		shadowOf(act).clickMenuItem(R.id.action_create_group);
		host.run(100);
		firstEditText(dialog()).setText("美食");
		ok(() -> list.getAdapter().getCount() == 3);
		// The new group takes id 3 on the stub server.
		assertEquals("美食", groups.get("3").optString("title"));
		// article_group_changed: the article list loads its groups again.
		until(() -> picker.getAdapter().getCount() == 4);
		assertEquals(4, picker.getAdapter().getCount());

		// Clicking a group opens a rename dialog prefilled with its current title.
		list.performItemClick(null, 2, 0);
		host.run(100);
		EditText input = firstEditText(dialog());
		assertEquals("美食", input.getText().toString());
		input.setText("小吃");
		ok(() -> Host.text(act).endsWith("我的收藏\n旅行\n小吃\n"));
		assertEquals("小吃", groups.get("3").optString("title"));

		// Kept so the next check can prove that no new confirm dialog appeared for the system
		// group.
		Dialog confirm = ShadowDialog.getLatestDialog();
		// A long press on position 0, the system group, shows a toast instead of a confirm dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		host.run(100);
		assertEquals("系统分组不能删除", ShadowToast.getTextOfLatestToast());
		assertTrue(confirm == ShadowDialog.getLatestDialog());

		// Position 2 is 小吃; ok confirms the delete and waits until it drops off the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		ok(() -> Host.text(act).endsWith("我的收藏\n旅行\n"));
		assertNull(groups.get("3"));
	}

	private static EditText firstEditText(AlertDialog d) {
		return find(d.getWindow().getDecorView());
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText found, or null when
	 * there is none.
	 */
	private static EditText find(android.view.View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = find(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	@Test
	public void aNewArticleGoesIntoTheCurrentGroupAndTheListRefreshes() throws Exception {
		ArticleListActivity list = openList(1);
		int before = articles.size();
		list.findViewById(R.id.add_article).performClick();
		Activity act = host.runUntil(CreateArticleActivity.class, 5000);
		// The create screen receives the id of the group currently shown in the list.
		assertEquals("1", act.getIntent().getStringExtra("group_id"));

		act.findViewById(R.id.send).performClick();
		host.run(500);
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		// An empty title is refused before anything reaches the server.
		assertEquals(before, articles.size());

		((EditText) act.findViewById(R.id.title)).setText("周末计划");
		((EditText) act.findViewById(R.id.content)).setText("去爬山");
		act.findViewById(R.id.send).performClick();
		// Two rows: the seeded 108 and the new article.
		until(() -> rows(list).getChildCount() == 2);
		assertTrue(act.isFinishing());
		JSONObject made = last(host.server().state().table("articles"));
		assertEquals("周末计划", made.getString("title"));
		assertEquals("去爬山", made.getString("content"));
		assertEquals("1", made.optString("group"));
		assertEquals("alice", made.getString("master"));
		// article_create_success: the list shows it first.
		assertEquals(2, rows(list).getAdapter().getItemCount());
		assertEquals("周末计划", rowTitle(list, 0));
	}
}
