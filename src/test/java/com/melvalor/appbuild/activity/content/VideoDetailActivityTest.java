/*
 * Opens publication 1006 as a logged-in user and follows VideoDetailActivity through the player's
 * path, the comment list and the comment's picture and video attachments. It then posts a comment
 * through CommentNewActivity and refreshes after the article is removed from the stub server. The
 * single test uses the helpers from TemplateViewActivityTest and runs its steps in order. Each
 * step begins with the video screen on top, which is checked before the next step starts.
 */
package com.melvalor.appbuild.activity.content;

import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.find;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.main;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.next;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CommentNewActivity;
import com.melvalor.appbuild.activity.CommonGalleryActivity;
import com.melvalor.appbuild.activity.CommonVideoActivity;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.OpenContentHelper;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A video with its comments below it; the comments' pictures and videos open in the common viewers. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

	/**
	 * A new Host for each test, made in setUp and closed in tearDown.
	 */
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
	public void videoPlaysOverItsCommentsWhoseAttachmentsOpenAndANewCommentReloadsThem() throws Exception {
		MainActivity main = main(host);
		Account.login("alice", "alice123");
		OpenContentHelper.open(main, OpenContentHelper.TYPE_PUB, "1006");
		VideoDetailActivity video = (VideoDetailActivity) next(host, main);
		// Comments load asynchronously, so the test waits up to 10 s until the comment's text is
		// shown.
		until(host, () -> Host.text(video).contains("附上店门口的夜景。"));
		// The stub server's base URL comes from the appbuild.server system property. Media paths
		// from the server are expected to be prefixed with it.
		String base = System.getProperty("appbuild.server");
		assertEquals(base + "/media/video/city.mp4", shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath());
		assertTrue(Host.text(video).startsWith("一分钟看城市\n城市宣传片。\n"));
		assertTrue(Host.text(video).contains("1条评论\n写评论\n卡罗尔\n2024-05-04 21:00:00\n附上店门口的夜景。"));

		// the comment's picture, then its video
		ViewGroup attachments = (ViewGroup) find(video.getWindow().getDecorView(), v -> v.getId() == R.id.attachments && v.isShown());
		attachments.getChildAt(0).performClick();
		Activity picture = next(host, video);
		assertTrue(picture instanceof CommonGalleryActivity);
		assertEquals("1/1", Host.text(picture).trim());
		// a tap on the picture closes it
		host.run(1500);
		View img = picture.findViewById(R.id.img);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap. The gallery must close on it
		// and leave the video screen on top.
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, img.getWidth() / 2, img.getHeight() / 2, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, img.getWidth() / 2, img.getHeight() / 2, 0));
		host.run(1000);
		assertEquals(video, host.top());
		attachments.getChildAt(1).performClick();
		Activity clip = next(host, video);
		assertTrue(clip instanceof CommonVideoActivity);
		assertEquals(base + "/media/video/night.mp4", shadowOf((VideoView) clip.findViewById(R.id.video_view)).getVideoPath());
		// its controller has no share, and its back closes it
		assertEquals(View.GONE, clip.findViewById(R.id.share).getVisibility());
		clip.findViewById(R.id.back).performClick();
		host.run(300);
		assertEquals(video, host.top());

		video.findViewById(R.id.comment).performClick();
		CommentNewActivity compose = (CommentNewActivity) next(host, video);
		((EditText) compose.findViewById(R.id.content)).setText("拍得真好");
		compose.findViewById(R.id.send).performClick();
		// The composer must close and the comment list must reload with the new text. The test
		// waits for both within 10 s.
		until(host, () -> host.top() == video && Host.text(video).contains("拍得真好"));
		assertEquals(video, host.top());
		assertTrue(Host.text(video), Host.text(video).contains("拍得真好"));

		// the article is taken down: loading its comments fails, and a pull can try again
		synchronized (host.server().state()) {
			// The row is removed under the state's lock, the same lock the other tests take when
			// they change server data.
			host.server().state().table("articles").remove("105");
		}
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) video.findViewById(R.id.swipe_refresh);
		// onRefresh is called directly, as a pull would call it. After the failure the spinner
		// must stop and the layout must stay enabled, so the user can pull again.
		video.onRefresh();
		until(host, () -> !swipe.isRefreshing());
		assertFalse(swipe.isRefreshing());
		assertTrue(swipe.isEnabled());
	}
}
