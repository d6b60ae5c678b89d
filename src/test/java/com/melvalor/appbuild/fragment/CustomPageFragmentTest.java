package com.melvalor.appbuild.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CustomPageActivity;
import com.melvalor.appbuild.activity.MainActivityTest;
import com.melvalor.appbuild.model.PubEntity;

import host.Host;
import stubserver.State;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Custom pages (CustomPageActivity with CustomPageFragment from dp/page/{id}): their controls and click actions. */
@RunWith(RobolectricTestRunner.class)
public class CustomPageFragmentTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		MainActivityTest.main(host);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Opens the page as OpenContentHelper.openCustomPage does, and waits until it shows the text. */
	private Activity open(int pageId, String shown) throws Exception {
		Activity act = host.start(new Intent(RuntimeEnvironment.getApplication(), CustomPageActivity.class).putExtra("page_id", pageId));
		assertTrue(Host.text(act), host.runUntil(() -> Host.text(act).contains(shown), 10000));
		return act;
	}

	/** Waits until the last screen started is the one given, with its value; then goes back from it. */
	private void opens(String expected) throws Exception {
		host.runUntil(() -> opened().equals(expected), 10000);
		assertEquals(expected, opened());
		host.back();
	}

	/** Taps the banner page with the title. */
	private static void banner(Activity act, String title) {
		((View) Host.find(act.getWindow().getDecorView(), title).getParent()).findViewById(R.id.img).performClick();
	}

	/** The last activity started and the value it was given (its pub id, url or leaf id). */
	private String opened() {
		Intent i = host.top().getIntent();
		Object pub = i.getSerializableExtra("obj");
		return host.started.get(host.started.size() - 1) + " " + (pub instanceof PubEntity ? ((PubEntity) pub).pubId
				: i.hasExtra("url") ? i.getStringExtra("url") : i.getStringExtra("leaf_id"));
	}

	@Test
	public void pageShowsItsBannerModulesAndLeafContentAndEachActionOpensWhatItNames() throws Exception {
		Activity page = open(1, "美式咖啡");
		assertEquals("发现", page.getTitle());
		String text = Host.text(page);
		assertTrue(text, text.contains("五一出行\n商家优惠\n本地\n商家\n活动\n推荐\n美式咖啡\n18元\n22元\n拿铁\n22元\n28元"));

		banner(page, "五一出行");
		opens("TemplateViewActivity 1003");
		banner(page, "商家优惠");
		opens("WebViewActivity http://www.example.com/sale");
		assertTrue(Host.click(page, "本地"));
		opens("LimbContainerActivity 11");
		assertTrue(Host.click(page, "商家"));
		opens("ShopListActivity null");
		assertTrue(Host.click(page, "推荐"));
		opens("WebRecommendActivity null");
		assertTrue(Host.click(page, "美式咖啡"));
		opens("TemplateViewActivity 1102");

		// 活动 opens another custom page: a grid of modules and list rows (Module2) of news and goods
		assertTrue(Host.click(page, "活动"));
		assertTrue(host.runUntil(() -> host.top() instanceof CustomPageActivity && host.top() != page && Host.text(host.top()).contains("拿铁"), 10000));
		Activity second = host.top();
		assertEquals("活动", second.getTitle());
		text = Host.text(second);
		assertTrue(text, text.contains("地铁开通\n城市指南\n西湖边的早晨\n早起散步看到的风景。\n拿铁\n22元\n28元"));
		assertTrue(Host.click(second, "城市指南"));
		opens("WebViewActivity http://www.example.com/guide");
		assertTrue(Host.click(second, "西湖边的早晨"));
		opens("TemplateViewActivity 1002");
	}

	/** A Grid control at the given top (in squares) showing the leaf's pubs. */
	private static String leafGrid(int id, int top, int leaf) {
		return "{'id': " + id + ", 'type': 'Grid', 'rows': 2, 'columns': 1, 'position': {'left': 0, 'top': " + top
				+ ", 'width': 4, 'height': 2}, 'controls': [{'id': " + (id + 1) + ", 'type': 'LeafContent', 'leaf': " + leaf
				+ ", 'grid_position': {'column': 0, 'column_span': 1, 'row': 0, 'row_span': 2}}]}";
	}

	@Test
	public void eachLeafGridShowsItsOwnLeafOnceAfterScrollingAwayAndBack() throws Exception {
		State state = host.server().state();
		synchronized (state) {
			state.table("pages").put("3", new JSONObject("{'id': 3, 'type': 'Page', 'column': 4, 'text': '专题页', 'bg_color': '#ffffff', 'controls': ["
					+ leafGrid(21, 0, 31) + ", " + leafGrid(23, 2, 11) + ", " + leafGrid(25, 20, 12) + "]}"));
		}
		Activity page = open(3, "美式咖啡");
		assertTrue(host.runUntil(() -> Host.text(page).contains("城市地铁五号线开通"), 5000));

		// the grid far down is scrolled to while the server is slow, and away before its pubs arrive
		View scroll = page.findViewById(R.id.scrollView);
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (state) {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		scroll.scrollTo(0, 20 * 80);
		host.run(300);
		scroll.scrollTo(0, 0);
		host.run(300);
		release.countDown();
		host.run(1500);
		scroll.scrollTo(0, 20 * 80);
		assertTrue(host.runUntil(() -> Host.text(page).contains("五一出行专题"), 5000));
		host.run(500);
		assertEquals(1, Host.text(page).split("五一出行专题\n", -1).length - 1);
	}
}
