package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.content.TemplateViewActivity;
import com.melvalor.appbuild.fragment.BottomMenuFragment;
import com.melvalor.appbuild.fragment.CustomPageFragment;
import com.melvalor.appbuild.fragment.LimbFragment;
import com.melvalor.appbuild.fragment.ShopListFragment;
import com.melvalor.appbuild.fragment.WebAppFragment;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen: its menu (bottom bar or drawer) and the home grid with the desktop carousel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Host host;

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the app on the data file twice (the first start loads it) and returns the main screen. */
	public static MainActivity main(Host host) throws Exception {
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		host.restart();
		MainActivity main = (MainActivity) host.runUntil(MainActivity.class, 30000);
		host.run(1500);
		host.started.clear();
		return main;
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Runs about half a second drawing frames, as the screen does, so that the drawer's slide plays out. */
	static void frames(Host host, MainActivity main) throws Exception {
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 12; i++) {
			main.getWindow().getDecorView().draw(new Canvas(b));
			host.run(40);
		}
	}

	/** Taps the toolbar's menu button (the drawer toggle) and lets the drawer slide open. */
	public static void openDrawer(Host host, MainActivity main) throws Exception {
		frames(host, main);
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		frames(host, main);
	}

	private static ListView drawerList(MainActivity main) {
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.drawer).getView().findViewById(R.id.list);
	}

	@Test
	public void bottomBarShowsFourEntriesAndMoreWhoseDrawerListsThemAllAndEachOpensWhatItNames() throws Exception {
		host = new Host("stubs/server/app.json");
		// a custom bar entry may come without an icon
		host.server().state().obj("custombar").getJSONArray("items").getJSONObject(4).remove("icon");
		MainActivity main = main(host);
		GridView bar = (GridView) main.findViewById(R.id.grid);
		assertEquals(5, bar.getCount());
		assertTrue(bar.getItemAtPosition(4) instanceof BottomMenuFragment.MoreEntity);
		assertTrue(Host.text(main).contains("首页\n资讯\n生活\n商家\n更多"));
		// the leaf hidden from this user is left out of the home grid, the apply-only one stays
		assertTrue(Host.text(main).contains("会员专享") && !Host.text(main).contains("内部"));
		// 首页 (stand): the desktop carousel over the leafs, three to a row; a banner opens its pub or its link
		RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
		assertEquals(3, ((GridLayoutManager) home.getLayoutManager()).getSpanCount());
		((View) Host.find(home, "五一出行专题").getParent()).findViewById(R.id.img).performClick();
		host.runUntil(TemplateViewActivity.class, 10000);
		host.back();
		((View) Host.find(home, "商家优惠").getParent()).findViewById(R.id.img).performClick();
		host.run(300);
		assertEquals("[TemplateViewActivity, WebViewActivity]", host.started.toString());
		host.back();
		host.started.clear();

		assertTrue(Host.click(bar, "资讯"));
		assertTrue(host.runUntil(() -> Host.text(main).contains("本地\n专题\n会员专享"), 10000));
		assertTrue(content(main) instanceof LimbFragment);
		assertEquals("资讯", main.getTitle());
		assertTrue(Host.click(bar, "商家"));
		host.run(500);
		assertTrue(content(main) instanceof ShopListFragment);

		// 更多 opens the drawer: the global filter header over all twelve entries
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertTrue(Host.click(bar, "更多"));
		frames(host, main);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		ListView list = drawerList(main);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(13, list.getCount());
		assertTrue(Host.click(list, "发现"));
		frames(host, main);
		host.run(1500);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertTrue(content(main) instanceof CustomPageFragment);
		assertEquals("发现", main.getTitle());

		Host.click(bar, "更多");
		frames(host, main);
		assertTrue(Host.click(list, "指南"));
		host.run(500);
		assertEquals("[WebViewActivity]", host.started.toString());
		assertEquals("http://www.example.com/guide", host.top().getIntent().getStringExtra("url"));
		host.back();
		Host.click(bar, "更多");
		frames(host, main);
		assertTrue(Host.click(list, "出行"));
		host.runUntil(TemplateViewActivity.class, 10000);
		assertEquals("[WebViewActivity, TemplateViewActivity]", host.started.toString());
	}

	@Test
	public void drawerFileShowsTheMenuInADrawerWithTheFilterHeaderOverAWin8Home() throws Exception {
		host = new Host("stubs/server/app-drawer.json");
		MainActivity main = main(host);
		assertEquals(null, main.findViewById(R.id.grid));
		ListView list = drawerList(main);
		assertEquals(5, list.getCount());
		openDrawer(host, main);
		assertTrue(Host.text(main), Host.text(main).contains("筛选\n首页\n美食\n好店\n游湖指南"));
		RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(2, ((GridLayoutManager) home.getLayoutManager()).getSpanCount());
		((View) Host.find(home, "楼外楼").getParent()).findViewById(R.id.img).performClick();
		assertTrue(host.runUntil(TemplateViewActivity.class, 10000) instanceof TemplateViewActivity);
		host.back();
		host.started.clear();

		assertTrue(Host.click(list, "美食"));
		assertTrue(host.runUntil(() -> Host.text(main).contains("餐厅\n小吃"), 10000));
		assertTrue(content(main) instanceof LimbFragment);
		assertEquals(View.GONE, home.getVisibility());
		// a web app of the menu shows in the content area, given its channel id and data
		openDrawer(host, main);
		assertTrue(Host.click(list, "游湖指南"));
		host.run(500);
		assertTrue(content(main) instanceof WebAppFragment);
		WebView web = (WebView) content(main).getView().findViewById(R.id.webview);
		assertEquals(System.getProperty("appbuild.server") + "/webapp/lakeguide/?channel_id=1&data=%7B%7D",
				shadowOf(web).getLastLoadedUrl());
		openDrawer(host, main);
		assertTrue(Host.click(list, "首页"));
		host.run(500);
		assertEquals(View.VISIBLE, home.getVisibility());
		openDrawer(host, main);
		assertTrue(Host.click(list, "筛选"));
		host.run(500);
		assertEquals("[FilterActivity]", host.started.toString());
	}
}
