/*
 * Tests the actions shared by content screens on published item 1001. TemplateViewActivityTest's
 * helpers reach the main screen, open the page, wait for conditions and read the user's recorded
 * actions from the server. HostWebView is installed as a Robolectric shadow for these tests. The
 * first test covers like for a temporary user and then for alice, and the copy made by collect.
 * The second covers the share panel's WeChat and Weibo entries and the action records they leave.
 */
package com.melvalor.appbuild.activity.content;

import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.actions;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.main;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.next;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.openPub;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.third.WeiboShareActivity;

import host.Host;
import host.HostWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What every content screen offers: like, collect, the share panel, and the records of the user's actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class BaseContentActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void likeAsksATempUserToLogInCountsAUsersLikeOnceAndCollectKeepsACopy() throws Exception {
		MainActivity main = main(host);
		TemplateViewActivity page = openPub(host, main, "1001");
		// A temporary user tapping like gets the login prompt. The dialog is dismissed so that it
		// does not stay over the page for the later taps.
		page.findViewById(R.id.like).performClick();
		host.run(300);
		assertTrue(Host.text(page).contains(page.getString(R.string.str_temp_user_tip)));
		ShadowDialog.getLatestDialog().dismiss();

		Account.login("alice", "alice123");
		page.findViewById(R.id.like).performClick();
		until(host, () -> "已喜欢".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.like).performClick();
		until(host, () -> "已经喜欢过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已经喜欢过了", ShadowToast.getTextOfLatestToast());
		synchronized (host.server().state()) {
			// 13 is asserted after two taps by alice, so the second tap must not count again. The
			// row is read under the server-state lock.
			assertEquals(13, host.server().state().row("articles", "101").getInt("like"));
		}
		// The action record is written asynchronously, so it is polled before being asserted.
		until(host, () -> actions(host, "alice", "1001").contains("like"));
		assertTrue(actions(host, "alice", "1001").contains("like"));

		page.findViewById(R.id.collect).performClick();
		until(host, () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Scans the articles for alice's copy with the page's title. copy stays null, and the
		// group check throws, if collect made no copy; the copy is expected in group "1".
		JSONObject copy = null;
		synchronized (host.server().state()) {
			for (JSONObject a : host.server().state().table("articles").values()) {
				if (a.optString("master").equals("alice") && a.optString("title").equals("城市地铁五号线开通")) {
					copy = a;
				}
			}
		}
		assertEquals("1", copy.getString("group"));
	}

	@Test
	public void sharePanelSendsToWeChatOrCapturesThePageForWeiboWhoseSignInIsCancelled() throws Exception {
		MainActivity main = main(host);
		Account.login("alice", "alice123");
		TemplateViewActivity page = openPub(host, main, "1001");
		// Waiting for the browse record first fixes the order of the three records checked at the
		// end.
		until(host, () -> actions(host, "alice", "1001").contains("browse"));
		page.findViewById(R.id.share).performClick();
		panel().findViewById(R.id.weixin).performClick();
		until(host, () -> actions(host, "alice", "1001").contains("sweixin"));
		page.findViewById(R.id.share).performClick();
		panel().findViewById(R.id.weibo).performClick();

		// next returns the activity opened from the page, here the Weibo share screen, which
		// carries the text and the captured image.
		WeiboShareActivity weibo = (WeiboShareActivity) next(host, page);
		assertEquals("【城市地铁五号线开通】 今天起五号线全线运营。", ((TextView) weibo.findViewById(R.id.content)).getText().toString());
		String img = weibo.getIntent().getStringExtra("img");
		// The img extra is a file path, and decoding it to a bitmap with a positive width shows
		// that the page capture was written.
		assertTrue(BitmapFactory.decodeFile(img).getWidth() > 0);
		weibo.findViewById(R.id.share).performClick();
		String canceled = weibo.getString(R.string.str_share_canceled);
		// Waits for both the cancel toast and the third action record, since they arrive
		// separately.
		until(host, () -> canceled.equals(ShadowToast.getTextOfLatestToast()) && actions(host, "alice", "1001").size() == 3);
		assertEquals(canceled, ShadowToast.getTextOfLatestToast());
		assertEquals("[browse, sweixin, sweibo]", actions(host, "alice", "1001").toString());
	}

	/**
	 * Returns the content view of the most recent popup window, which the share button has just
	 * opened.
	 */
	private static View panel() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
