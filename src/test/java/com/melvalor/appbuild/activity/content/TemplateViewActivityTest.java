/*
 * Drives the app under Robolectric through a Host that runs it against a stub server built from a
 * JSON file, and checks how publications open in TemplateViewActivity. The tests check which
 * template file the WebView loads, which javascript: call fills it, and what the page's calls on
 * the "external" interface open or send back. The static helpers here are also imported by
 * VideoDetailActivityTest. Each test starts from main(), which needs the fresh Host made in setUp.
 * Scripts the app runs are read back as the WebView's last loaded URL, so a check on a script must
 * come before the next step that loads something.
 */
package com.melvalor.appbuild.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.IMActivity;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.activity.NewUserHelpActivity;
import com.melvalor.appbuild.activity.ShopDetailActivity;
import com.melvalor.appbuild.activity.UserInfoPreviewActivity;
import com.melvalor.appbuild.activity.WebAppActivity;
import com.melvalor.appbuild.activity.WebViewActivity;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.manager.TemplateFileManager;
import com.melvalor.appbuild.model.CarouselItemEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShopEntity;

import host.Host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Content in the downloaded templates: opened by id, its page filled, and the template's calls to the app. */
@RunWith(RobolectricTestRunner.class)
public class TemplateViewActivityTest {

	/**
	 * A new Host for each test, made in setUp and closed in tearDown, so no app or server state
	 * carries over between tests.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		// The path names the stub server's data, which the tests later read and change through
		// host.server().state().
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the app twice (the first start loads it and its templates) and returns the main screen. */
	public static MainActivity main(Host host) throws Exception {
		// The first launch is expected to end on NewUserHelpActivity; only after the restart does
		// MainActivity come up. The limit for each wait is 30000 ms.
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		host.restart();
		MainActivity main = (MainActivity) host.runUntil(MainActivity.class, 30000);
		// The extra second lets work queued by the main screen run, so its views, such as the
		// carousel, are filled before callers search them.
		host.run(1000);
		return main;
	}

	/** Runs until an activity other than the given one is on top, and returns it. */
	public static Activity next(Host host, Activity from) throws Exception {
		// Polls in steps of 100 ms, at most 100 times, so it waits up to 10 s of host time.
		// Activities are compared by identity. If nothing new appears, the same activity comes
		// back, and the caller's cast or assertNotSame then fails instead of the test hanging.
		for (int i = 0; i < 100 && host.top() == from; i++) {
			host.run(100);
		}
		return host.top();
	}

	/** Runs until the condition holds, for at most 10 s. */
	public static void until(Host host, BooleanSupplier condition) throws Exception {
		// Uses the same budget of 100 steps of 100 ms. When time runs out it returns without
		// failing, so callers assert the condition again afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			host.run(100);
		}
	}

	/** The template page has loaded, as the WebView reports it; returns the script the app then ran in it. */
	public static String loaded(WebView web) {
		// Robolectric's WebView does not report a finished load by itself, so this plays
		// onPageFinished with the last loaded URL. The script the app loads in answer, such as
		// javascript:insertContent(...), then becomes the new last loaded URL, which is returned.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The template calls a method of the app's "external" object. */
	public static void js(WebView web, String name, Object... args) throws Exception {
		// "external" is the name under which the app's JavaScript interface is registered on the
		// WebView. Methods are matched by name only, so the given arguments must fit every public
		// method with that name.
		Object external = shadowOf(web).getJavascriptInterface("external");
		for (Method m : external.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				// Reflection can refuse to invoke a public method whose declaring class is not
				// public; setAccessible lifts that check.
				m.setAccessible(true);
				m.invoke(external, args);
			}
		}
	}

	/** The first view under v (depth first) that the test accepts, or null. */
	public static View find(View v, Predicate<View> test) {
		// Children are searched only while v itself fails the test, and the final line tests v
		// once more. For example, if the root matches, the loop never runs and the root is
		// returned. If nothing matches, the result is null.
		for (int i = 0; !test.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return test.test(v) ? v : null;
	}

	@Test
	public void carouselOpensTheTopicWhoseRelatedPubsOpenInTheMixedTemplate() throws Exception {
		MainActivity main = main(host);
		// If no carousel item carries the value "1003", find returns null and performClick throws
		// here.
		find(main.getWindow().getDecorView(), v -> v.getTag() instanceof CarouselItemEntity
				&& ((CarouselItemEntity) v.getTag()).value.equals("1003")).performClick();
		TemplateViewActivity topic = (TemplateViewActivity) next(host, main);
		WebView web = (WebView) topic.findViewById(R.id.webview);
		assertEquals(TemplateFileManager.getTemplatePath("zhuanti"), shadowOf(web).getLastLoadedUrl());
		String script = loaded(web);
		// The script is passed as the assertion message, so a failure shows what was actually
		// loaded.
		assertTrue(script, script.startsWith("javascript:insertContent({") && script.contains("五一出行专题"));

		// The page passes only the name of its callback. The app fetches the related publications
		// asynchronously and answers by loading javascript:showRel(...), which is why the test
		// waits with until.
		js(web, "web_get_pubrel", "showRel");
		until(host, () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:showRel("));
		script = shadowOf(web).getLastLoadedUrl();
		// Cuts off the "javascript:showRel(" prefix and the final ")" to leave the JSON argument.
		// This only works while the callback gets exactly one argument.
		JSONObject pub = new JSONObject(script.substring("javascript:showRel(".length(), script.length() - 1));
		assertEquals(2, pub.getJSONArray("rel").length());
		assertEquals("西湖边的早晨", pub.getJSONArray("rel").getJSONObject(1).getJSONObject("article").getString("title"));

		// The id is passed as a number here, while openPub passes a string. The mixed publication
		// must open in a second TemplateViewActivity on the "hunpai" template.
		js(web, "openpub", 1002);
		TemplateViewActivity mixed = (TemplateViewActivity) next(host, topic);
		WebView mixedWeb = (WebView) mixed.findViewById(R.id.webview);
		assertEquals(TemplateFileManager.getTemplatePath("hunpai"), shadowOf(mixedWeb).getLastLoadedUrl());
		assertTrue(loaded(mixedWeb).contains("清晨的西湖"));
	}

	/** The ops the user's actions on the publication recorded on the server, in order. */
	public static List<String> actions(Host host, String username, String pub) {
		List<String> ops = new ArrayList<String>();
		synchronized (host.server().state()) {
			for (JSONObject a : host.server().state().table("actions").values()) {
				if (a.optString("username").equals(username) && a.optString("pub").equals(pub)) {
					ops.add(a.optString("op"));
				}
			}
		}
		return ops;
	}

	/** Opens a publication by id as the app's openers do, and returns its page once loaded. */
	public static TemplateViewActivity openPub(Host host, Activity from, String id) throws Exception {
		// This opens the publication the way the app's own openers do, not by building an Intent
		// by hand, so the test also covers how an id is turned into a page.
		OpenContentHelper.open(from, OpenContentHelper.TYPE_PUB, id);
		TemplateViewActivity page = (TemplateViewActivity) next(host, from);
		// The page's insertContent script has run by the time the caller gets the activity.
		loaded((WebView) page.findViewById(R.id.webview));
		return page;
	}

	/** Runs until the template's call has opened a screen; returns its intent and closes it again. */
	public static Intent opened(Host host, Activity page) throws Exception {
		// Fails through assertNotSame if no new screen appears within 10 s.
		Activity shown = next(host, page);
		assertNotSame(page, shown);
		// Finishing the screen and running 200 ms puts the page back on top, so the next call of
		// next(host, page) waits for a new screen. The intent can still be read after finish.
		shown.finish();
		host.run(200);
		return shown.getIntent();
	}

	@Test
	public void mixedPageOpensItsPicturesVideosLinksAndAuthor() throws Exception {
		MainActivity main = main(host);
		TemplateViewActivity page = openPub(host, main, "1002");
		WebView web = (WebView) page.findViewById(R.id.webview);
		// the article, a layout variant, the default font size and the source
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("javascript:insertContent\\(\\{.*\\},[01],18,'爱丽丝'\\)"));

		// The index is zero-based. Index 1 opens the gallery at the second picture, so the counter
		// reads "2/2" followed by that picture's description.
		js(web, "showPic", 1);
		Activity gallery = next(host, page);
		assertTrue(gallery instanceof GalleryActivity);
		assertEquals("2/2 龙井茶园", ((TextView) gallery.findViewById(R.id.page_count)).getText() + " "
				+ ((TextView) gallery.findViewById(R.id.descr)).getText());
		// The gallery is closed, and the host runs, before the next js call, so that next() sees
		// the following screen rather than this one.
		gallery.finish();
		host.run(200);

		// the article has no image set: its gallery opens empty
		js(web, "showImgset");
		gallery = next(host, page);
		assertTrue(gallery instanceof GalleryActivity);
		assertEquals("", ((TextView) gallery.findViewById(R.id.descr)).getText().toString());
		gallery.finish();
		host.run(200);

		// The username given by the template must reach the profile preview as its "username"
		// extra.
		js(web, "show_user_profile", "alice");
		Intent profile = opened(host, page);
		assertEquals(UserInfoPreviewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("alice", profile.getStringExtra("username"));

		js(web, "playVideo", "http://video.example/lake.mp4");
		Intent video = opened(host, page);
		assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://video.example/lake.mp4", video.getStringExtra("video_path"));

		js(web, "openlink", "http://www.example.com/guide");
		Intent link = opened(host, page);
		assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://www.example.com/guide", link.getStringExtra("url"));
	}

	@Test
	public void goodsPageShowsItsShopAndOpensTheShopTheOrderFormTheMapAndTheChat() throws Exception {
		MainActivity main = main(host);
		// The user logs in before the page opens, so the map action below is recorded under this
		// username, as actions() later checks.
		Account.login("alice", "alice123");
		TemplateViewActivity page = openPub(host, main, "1101");
		WebView web = (WebView) page.findViewById(R.id.webview);
		// A goods page is expected to hide the bottom bar and to offer the advisory item in its
		// options menu.
		assertEquals(View.GONE, page.findViewById(R.id.bottom_bar).getVisibility());
		Menu menu = shadowOf(page).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.action_advisory));

		// Takes the shop id and a callback name. The JSON is cut from the first '{' to just before
		// the final ')', so any arguments before it are skipped.
		js(web, "web_get_shopstore", "1", "showShop");
		until(host, () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:showShop("));
		String script = shadowOf(web).getLastLoadedUrl();
		assertEquals("老街咖啡", new JSONObject(script.substring(script.indexOf('{'), script.length() - 1)).getString("title"));

		js(web, "web_open_shopstore", "1");
		Intent shop = opened(host, page);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("老街咖啡", ((ShopEntity) shop.getSerializableExtra("shop")).title);

		// The goods data is the article content of the PubEntity in the "obj" extra, which is the
		// same object the page was opened with.
		String goods = ((PubEntity) page.getIntent().getSerializableExtra("obj")).article.content;
		js(web, "openwebapp", "13", goods);
		Intent form = opened(host, page);
		assertEquals(WebAppActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(goods, form.getStringExtra("data"));

		// opening the map is recorded as the user's action on the publication
		js(web, "openwebapp", "11", "{}");
		assertEquals("11", opened(host, page).getStringExtra("id"));
		// The action is recorded on the server asynchronously, so the test waits for it before the
		// plain assertion that follows.
		until(host, () -> actions(host, "alice", "1101").contains("map"));
		assertTrue(actions(host, "alice", "1101").contains("map"));

		// with both chat and customer service, the chat opens the service list on the goods' owner
		js(web, "openchat");
		Intent chat = opened(host, page);
		assertEquals(IMActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("custom_service", chat.getStringExtra("which_fragment"));
		assertEquals("carol", chat.getStringExtra("article_service_username"));
	}

	@Test
	public void contentWithoutATemplateIsShownWhole() throws Exception {
		MainActivity main = main(host);
		// The text holds %, # and non-ASCII characters, which a data: URL would change or cut if
		// they were not encoded. Comparing the whole text after decoding shows it arrives intact.
		String content = "<p>会员日满 100 元打 9 折，即 10% 的优惠，详见 #活动 页。</p>";
		synchronized (host.server().state()) {
			// Clearing ctype leaves the article without a template. The row is changed under the
			// state's lock before the page is opened.
			host.server().state().row("articles", "107").put("ctype", "").put("content", content);
		}
		WebView web = (WebView) openPub(host, main, "1004").findViewById(R.id.webview);
		// the page the WebView makes of the data it is given, as a data: URL
		ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
		// With base64 encoding the data is decoded from Base64. Otherwise it is percent-encoded
		// text: prefixing "data:," lets Uri decode it, and substring(1) drops the comma. For
		// example, "a%25b" becomes the scheme-specific part ",a%b", and the result is "a%b".
		String page = data.encoding.equals("base64") ? new String(Base64.decode(data.data, Base64.DEFAULT), "UTF-8")
				: Uri.parse("data:," + data.data).getSchemeSpecificPart().substring(1);
		assertEquals(content, page);
		assertEquals("text/html; charset=UTF-8", data.mimeType);
	}

	@Test
	public void fontSizeAndBrightnessChosenOnOnePageAreKeptForTheNext() throws Exception {
		MainActivity main = main(host);
		TemplateViewActivity page = openPub(host, main, "1001");
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The "more" button opens a popup window, which is found as the application's latest
		// popup.
		page.findViewById(R.id.more).performClick();
		View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("标题:城市地铁五号线开通\n创建时间2024-05-01 09:00:00",
				((TextView) panel.findViewById(R.id.detail)).getText().toString());
		slide((SeekBar) panel.findViewById(R.id.progress_font_size), 24);
		assertEquals("javascript:changeFontSize(24)", shadowOf(web).getLastLoadedUrl());
		// Slider progress is read as a percentage of full brightness, so 40 gives a window
		// brightness of 0.4.
		slide((SeekBar) panel.findViewById(R.id.progress_light), 40);
		assertEquals(0.4f, page.getWindow().getAttributes().screenBrightness, 0.001f);
		page.finish();
		host.run(200);

		// A second publication is opened from the main screen. Its insertContent call must carry
		// font size 24, and both sliders must show the saved values.
		page = openPub(host, main, "1002");
		web = (WebView) page.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(",24,'爱丽丝')"));
		page.findViewById(R.id.more).performClick();
		panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(40, ((SeekBar) panel.findViewById(R.id.progress_light)).getProgress());
		assertEquals(24, ((SeekBar) panel.findViewById(R.id.progress_font_size)).getProgress());
	}

	/** The user drags the slider to the value and lets go. */
	static void slide(SeekBar bar, int value) {
		// setProgress from code reaches onProgressChanged with fromUser false, so the release of a
		// drag is also played through the listener's onStopTrackingTouch.
		bar.setProgress(value);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}
}
