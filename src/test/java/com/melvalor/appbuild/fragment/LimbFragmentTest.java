/*
 * Drives LimbContainerActivity against the stub server loaded from app.json, after
 * MainActivityTest.main has brought up the main screen for each test. open starts the activity by
 * intent and waits for a text. pubs and list reach through the LimbFragment in R.id.container to
 * the visible tab's PubsListFragment and its RecyclerView. Results are read as screen text
 * (Host.text), as the simple names of started activities (host.started), and as rows of the server
 * state, which is locked while the tests change it.
 */
package com.melvalor.appbuild.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.LimbContainerActivity;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.activity.MainActivityTest;
import com.melvalor.appbuild.activity.content.TemplateViewActivity;
import com.melvalor.appbuild.adapter.AbsPubsListAdapter;
import com.melvalor.appbuild.adapter.Business1PubsListAdapter;
import com.melvalor.appbuild.adapter.Business2PubsListAdapter;
import com.melvalor.appbuild.adapter.GalleryPubsListAdapter;
import com.melvalor.appbuild.adapter.NormalPubsListAdapter;
import com.melvalor.appbuild.adapter.ZakerPubsListAdapter;
import com.melvalor.appbuild.model.PubEntity;

import host.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The channel screen: LimbContainerActivity with LimbFragment's leaf tabs and PubsListFragment's lists. */
@RunWith(RobolectricTestRunner.class)
public class LimbFragmentTest {

	private Host host;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new host loaded from the same stub file, and tearDown closes it.
		host = new Host("stubs/server/app.json");
		main = MainActivityTest.main(host);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Opens the channel as OpenContentHelper.openLimb/openLeaf do, and waits until it shows the text. */
	private Activity open(String limbId, String leafId, String shown) throws Exception {
		// Both ids are strings, and the tests pass "" for the one they leave unset.
		Activity act = host.start(new Intent(RuntimeEnvironment.getApplication(), LimbContainerActivity.class)
				.putExtra("limb_id", limbId).putExtra("leaf_id", leafId));
		// The screen text is the failure message, so a timeout shows what was displayed.
		assertTrue(Host.text(act), host.runUntil(() -> Host.text(act).contains(shown), 10000));
		return act;
	}

	/** The list of the tab shown. */
	private static RecyclerView list(Activity act) {
		return (RecyclerView) pubs(act).getView().findViewById(R.id.recycler_view);
	}

	/** The list fragment of the tab shown. */
	private static PubsListFragment pubs(Activity act) {
		// Only works on a LimbContainerActivity whose container holds a LimbFragment, which holds
		// for every activity these tests pass in.
		LimbFragment limb = (LimbFragment) ((LimbContainerActivity) act).getSupportFragmentManager().findFragmentById(R.id.container);
		for (Fragment f : limb.getChildFragmentManager().getFragments()) {
			// The shown tab is the child fragment whose user-visible hint is true; the method
			// returns null when no child has it.
			if (f.getUserVisibleHint()) {
				return (PubsListFragment) f;
			}
		}
		return null;
	}

	@Test
	public void homeGridLeafOpensItsChannelWhoseMenuCreatesAnArticleOrOpensAChannelWebApp() throws Exception {
		assertTrue(Host.click(main.findViewById(R.id.recycler_view), "本地"));
		assertTrue(host.runUntil(() -> Host.text(host.top()).contains("城市地铁五号线开通"), 10000));
		Activity act = host.top();
		assertTrue(act instanceof LimbContainerActivity);
		// Opened from the home grid by leaf alone, so limb_id is empty and the limb is worked out
		// from the leaf.
		assertEquals("", act.getIntent().getStringExtra("limb_id"));
		// the limb is found from the leaf: its tabs, the leaf's carousel and its pubs, newest first
		String text = Host.text(act);
		assertTrue(text, text.contains("资讯\n菜单\n本地\n专题\n会员专享\n西湖春色\n") && text.contains("西湖边的早晨\n早起散步看到的风景。\n1\n条评论\n30\n喜欢\n城市地铁五号线开通"));

		ListView menu = menu(act);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.getCount(); i++) {
			// Each row is built through the adapter, so every label is read whether or not the
			// popup has laid that row out.
			items.append(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.text)).getText()).append('\n');
		}
		assertEquals("发布\n自定义导航\n地区筛选\n权限管理\n地图导航\n下单\n", items.toString());
		menu.performItemClick(null, 0, 0);
		host.run(500);
		// Item 0 (发布) starts a screen that is given the current leaf, 11.
		assertEquals("11", host.top().getIntent().getStringExtra("leaf_id"));
		host.top().finish();
		host.run(300);
		// After the create screen closes, 菜单 is tapped again to get a fresh popup; item 4 is 地图导航
		// in the list asserted above.
		menu(act).performItemClick(null, 4, 0);
		host.run(500);
		// Records the starts in order: the channel screen, the article screen from item 0, then
		// the web app from item 4.
		assertEquals("[LimbContainerActivity, CreateArticleActivity, WebAppActivity]", host.started.toString());
		// WebAppActivity loads the web app's URL with the channel id and the leaf as data
		Activity web = host.top();
		assertEquals("地图导航", web.getTitle());
		// The data parameter is URL-encoded JSON: {"leaf_id":"11","leaf_type":"liebiao"}.
		assertEquals(System.getProperty("appbuild.server") + "/webapp/map/route/?channel_id=1&data=%7B%22leaf_id%22%3A%2211%22%2C%22leaf_type%22%3A%22liebiao%22%7D",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Taps 菜单 and returns the list of the popup it opens. */
	private static ListView menu(Activity act) {
		assertTrue(Host.click(act, "菜单"));
		// Takes the popup that the application opened most recently, which is the one this tap
		// just opened.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The shown texts under v, one a line. */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden view skips its whole subtree, so texts of views that are not shown never appear
		// in the result.
		if (!v.isShown()) {
			return "";
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		// Children are walked depth-first in child order, giving one text per line from top to
		// bottom.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void hiddenLeafIsLeftOutAndAnApplyOnlyLeafShowsThePermissionTipWhichAsksTheAdmin() throws Exception {
		// Limb 2 opened without a leaf shows its first tab's pubs.
		Activity act = open("2", "", "老城区夜市");
		assertTrue(Host.text(act).startsWith("生活\n菜单\n美食\n影像\n"));
		// The hidden leaf 内部 is absent from the tab strip.
		assertFalse(Host.text(act).contains("内部"));

		// Leaf 13 can only be applied for, so its tab shows the permission tip instead of pubs.
		act = open("", "13", "您无权限查看该频道");
		assertTrue(Host.text(act).startsWith("资讯\n本地\n专题\n会员专享\n"));
		assertEquals("您无权限查看该频道！\n获取权限请点击申请权限\n", texts(pubs(act).getView()));
		// The menu button is hidden while the tip is shown.
		assertEquals(View.GONE, act.findViewById(R.id.menu).getVisibility());
		assertTrue(Host.click(act, "您无权限查看该频道！\n获取权限请点击申请权限"));
		host.run(1000);
		assertEquals("已发送权限申请", ShadowToast.getTextOfLatestToast());
		JSONObject m = null;
		// Keeps the last row in the table's iteration order, which the test takes to be the
		// request just sent.
		for (JSONObject row : host.server().state().table("messages").values()) {
			m = row;
		}
		assertEquals("权限申请", m.getString("title"));
		assertEquals("该用户向您申请二级频道 会员专享 的查看权限，请及时受理。", m.getString("content"));
	}

	@Test
	public void eachListStyleShowsItsRowsAndATapOpensTheContentByItsType() throws Exception {
		Activity act = open("1", "12", "五一出行专题");
		// Each limb's list style picks its own adapter class: limb 1 leaf 12, limb 2 first tab,
		// the 影像 tab, limb 3 and limb 4 each use a different one.
		assertTrue(list(act).getAdapter() instanceof ZakerPubsListAdapter);
		assertTrue(Host.text(act).contains("五一出行专题\n城市生活"));
		Activity life = open("2", "", "老城区夜市");
		assertTrue(list(life).getAdapter() instanceof GalleryPubsListAdapter);
		assertTrue(Host.text(life).contains("老城区夜市\n夜市小吃一览。\n8"));
		assertTrue(Host.click(list(life), "老城区夜市"));
		host.run(1000);
		assertTrue(Host.click(life, "影像"));
		assertTrue(host.runUntil(() -> Host.text(life).contains("一分钟看城市"), 10000));
		assertTrue(list(life).getAdapter() instanceof NormalPubsListAdapter);
		assertTrue(Host.click(list(life), "城市生活网站"));
		host.run(1000);
		assertTrue(Host.click(list(life), "一分钟看城市"));
		host.run(1000);
		act = open("3", "", "美式咖啡");
		assertTrue(list(act).getAdapter() instanceof Business1PubsListAdapter);
		assertTrue(Host.text(act).contains("美式咖啡\n￥18\n原价:￥22"));
		act = open("4", "", "草莓蛋糕");
		assertTrue(list(act).getAdapter() instanceof Business2PubsListAdapter);
		assertTrue(Host.text(act).contains("草莓蛋糕\n￥35\n原价:￥40"));
		List<String> opened = new ArrayList<String>(host.started);
		// Removes every LimbContainerActivity entry, leaving only the screens that the taps
		// opened, in order.
		opened.removeAll(Collections.singleton("LimbContainerActivity"));
		assertEquals("[GalleryActivity, WebViewActivity, VideoDetailActivity]", opened.toString());
	}

	@Test
	public void leafTopOpensItsPubOrLinkAndTheListRefreshesOnPullAndPagesOnScroll() throws Exception {
		Activity act = open("1", "11", "西湖春色");
		View top = list(act).getChildAt(0);
		// The carousel item's image is the tap target, found through the parent of its title view.
		assertTrue(((View) Host.find(top, "西湖春色").getParent()).findViewById(R.id.img).performClick());
		host.runUntil(TemplateViewActivity.class, 10000);
		assertEquals("1002", ((PubEntity) host.top().getIntent().getSerializableExtra("obj")).pubId);

		// 30 more pubs in 影像: 25 come first, the rest when the list is scrolled to its end
		Map<String, JSONObject> table = host.server().state().table("pubs");
		synchronized (host.server().state()) {
			// Ids 2000 to 2029 with minute-by-minute ctimes, all in leaf 22 with article 101.
			for (int i = 0; i < 30; i++) {
				table.put("" + (2000 + i), new JSONObject().put("id", 2000 + i).put("leaf", 22).put("article", 101)
						.put("ctime", String.format("2024-04-01T10:%02d:00", i)));
			}
		}
		act = open("2", "22", "城市生活网站");
		RecyclerView rows = list(act);
		// The first page holds 25 rows.
		assertEquals(25, rows.getAdapter().getItemCount());
		rows.scrollToPosition(24);
		// 32 is the 30 added plus the 2 the leaf already had (城市生活网站 and 一分钟看城市), loaded when the
		// list reaches position 24.
		assertTrue(host.runUntil(() -> rows.getAdapter().getItemCount() == 32, 10000));

		synchronized (host.server().state()) {
			// Its ctime is later than every other pub's, so after a refresh it heads the list.
			table.put("3000", new JSONObject().put("id", 3000).put("leaf", 22).put("article", 103).put("ctime", "2024-06-01T08:00:00"));
		}
		// Called directly instead of by a pull gesture.
		pubs(act).onRefresh();
		assertTrue(host.runUntil(() -> ((PubEntity) ((AbsPubsListAdapter) rows.getAdapter()).getData().get(0)).article.title.equals("五一出行专题"), 10000));
		// A refresh reloads only the first page, so the count drops back from 32 to 25.
		assertEquals(25, rows.getAdapter().getItemCount());

		// a refresh after the leaf was removed on the server ends, and the list can be pulled again
		synchronized (host.server().state()) {
			// With leaf 22 gone, the refresh's request cannot succeed; the test only checks that
			// the spinner stops and pulling stays enabled.
			host.server().state().table("leafs").remove("22");
		}
		pubs(act).onRefresh();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) pubs(act).getView().findViewById(R.id.swipe_refresh);
		assertTrue(host.runUntil(() -> !swipe.isRefreshing(), 5000));
		assertTrue(swipe.isEnabled());
	}
}
