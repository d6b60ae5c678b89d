/*
 * Opens content by type and id through OpenContentHelper.open from the main screen, using
 * TemplateViewActivityTest's helpers. next returns the activity that opened, opened returns its
 * intent, and until waits for a condition. Each opened screen is finished and the host run briefly
 * before the next open, so every open starts from the main screen. Checks cover the screen class
 * and the values shown for each content type, and the share path after logging in as bob. For
 * content the user cannot reach, a toast is shown and nothing is started.
 */
package com.melvalor.appbuild.manager;

import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.main;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.next;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.opened;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.activity.WebAppActivity;
import com.melvalor.appbuild.activity.WebViewActivity;
import com.melvalor.appbuild.activity.content.GalleryActivity;
import com.melvalor.appbuild.activity.content.TemplateViewActivity;
import com.melvalor.appbuild.activity.content.TemplateViewActivityTest;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Content opened by id through the loading dialog, each in the screen of its content type. */
@RunWith(RobolectricTestRunner.class)
public class OpenContentHelperTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		// The main screen is started per test through main(host), not here.
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void pubsAndArticlesOpenInTheScreenOfTheirContentType() throws Exception {
		MainActivity main = main(host);
		OpenContentHelper.open(main, OpenContentHelper.TYPE_PUB, "1005");
		Activity gallery = next(host, main);
		assertTrue(gallery instanceof GalleryActivity);
		assertEquals("夜市小吃 1/3 夜市入口", text(gallery, R.id.title) + " " + text(gallery, R.id.page_count) + " " + text(gallery, R.id.descr));
		((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(2);
		assertEquals("3/3 奶茶", text(gallery, R.id.page_count) + " " + text(gallery, R.id.descr));
		gallery.finish();
		// Lets the finish take effect so the main screen is on top again before the next open.
		host.run(200);

		OpenContentHelper.open(main, OpenContentHelper.TYPE_PUB, "1007");
		Activity link = next(host, main);
		assertTrue(link instanceof WebViewActivity);
		assertEquals("城市生活网站", link.getTitle());
		assertEquals("http://www.example.com/", shadowOf((WebView) link.findViewById(R.id.webview)).getLastLoadedUrl());
		link.finish();
		host.run(200);

		// form, coupon and lottery articles open the app's web app of that kind with the article's content
		String[][] webapps = {{"109", "13", "{\"form_id\": \"4\"}"}, {"110", "14", "{\"coupon_id\": \"1\", \"shopstore_id\": \"1\"}"},
				{"111", "15", "{\"lottery_id\": \"1\"}"}};
		for (String[] w : webapps) {
			// For these articles only the intent is checked: its class and its id and data extras.
			OpenContentHelper.open(main, OpenContentHelper.TYPE_ARTICLE, w[0]);
			Intent webapp = opened(host, main);
			assertEquals(WebAppActivity.class.getName(), webapp.getComponent().getClassName());
			assertEquals(w[1], webapp.getStringExtra("id"));
			assertEquals(w[2], webapp.getStringExtra("data"));
		}
	}

	@Test
	public void sharesOpenWithTheSharersNameAndMissingContentIsToldNotOpened() throws Exception {
		MainActivity main = main(host);
		// Shares are opened as bob, who is not the sharer.
		Account.login("bob", "bob123");
		OpenContentHelper.open(main, OpenContentHelper.TYPE_SHARE, "1");
		TemplateViewActivity shared = (TemplateViewActivity) next(host, main);
		String script = TemplateViewActivityTest.loaded((WebView) shared.findViewById(R.id.webview));
		// The page script ends with the sharer's name as its last argument.
		assertTrue(script, script.contains("城市地铁五号线开通") && script.endsWith(",'爱丽丝')"));
		synchronized (host.server().state()) {
			// Opening the share makes the server store a readtime, checked here only by its
			// leading digits.
			assertTrue(host.server().state().row("shares", "1").getString("readtime").startsWith("20"));
		}
		shared.finish();
		host.run(200);

		// an article opened by id has no collect button
		OpenContentHelper.open(main, OpenContentHelper.TYPE_ARTICLE, "101");
		TemplateViewActivity article = (TemplateViewActivity) next(host, main);
		assertEquals(View.GONE, article.findViewById(R.id.collect).getVisibility());
		article.finish();
		host.run(200);

		// alice's own article (kept in her group) is not bob's to open
		OpenContentHelper.open(main, OpenContentHelper.TYPE_ARTICLE, "108");
		// Nothing is started, so the test waits for the toast instead of for a new screen.
		until(host, () -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The main screen is still on top, so no screen was opened for the missing article.
		assertSame(main, host.top());
		assertEquals("文章不存在", ShadowToast.getTextOfLatestToast());
		// No pub has id 9999.
		OpenContentHelper.open(main, OpenContentHelper.TYPE_PUB, "9999");
		until(host, () -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertSame(main, host.top());
		assertEquals("内容不存在", ShadowToast.getTextOfLatestToast());
	}
}
