/*
 * Exercises the comment list and the new-comment screen, reached from the main screen through a
 * publication's gallery, against the stub server's comments and media tables. comments() performs
 * that navigation and waits until the swipe refresh is enabled, which the tests take as the list
 * having loaded. Assertions compare what the screens show with the rows the server stored, reading
 * those rows under the state object's lock.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.main;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.next;
import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.utils.LogUtil;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Comments of an article: the list, a text comment with emotions, and a new comment with photos. */
@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh Host; login happens inside comments() once the main screen is up.
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** From the start, alice opens the night market pictures and their comments. */
	private CommentListActivity comments() throws Exception {
		MainActivity main = main(host);
		Account.login("alice", "alice123");
		// Publication 1005 opens a gallery whose comment button leads to the list for article 104,
		// the id the assertions query.
		OpenContentHelper.open(main, OpenContentHelper.TYPE_PUB, "1005");
		Activity gallery = next(host, main);
		gallery.findViewById(R.id.comment).performClick();
		CommentListActivity list = (CommentListActivity) next(host, gallery);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh);
		// The swipe layout becoming enabled marks the end of the first load.
		until(host, () -> swipe.isEnabled());
		return list;
	}

	/** The comments on the article in the server's state. */
	private List<JSONObject> stored(String article) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		// Iterates under the state object's lock, the same lock the other reads and writes in this
		// test take.
		synchronized (host.server().state()) {
			for (JSONObject c : host.server().state().table("comments").values()) {
				// optString gives an empty string for rows without an article field, so they
				// simply do not match.
				if (c.optString("article").equals(article)) {
					rows.add(c);
				}
			}
		}
		return rows;
	}

	@Test
	public void listRefreshesAndSendsTextWithEmotionsButNotDebugCommands() throws Exception {
		CommentListActivity list = comments();
		// The inserted comment's timestamp must not show before the refresh.
		assertFalse(Host.text(list).contains("2024"));
		synchronized (host.server().state()) {
			// Written straight into the server table, so only a refresh can bring this comment
			// into the list.
			host.server().state().table("comments").put("50", new JSONObject().put("id", 50).put("article", 104)
					.put("master", "bob").put("content", "糕点很好吃").put("ctime", "2024-05-04T08:00:00"));
		}
		// pulled down
		list.onRefresh();
		until(host, () -> Host.text(list).contains("糕点很好吃"));
		// A row reads the author's display name, the time with a space in place of T, then the
		// text.
		assertTrue(Host.text(list), Host.text(list).contains("鲍勃\n2024-05-04 08:00:00\n糕点很好吃"));

		EditText input = (EditText) list.findViewById(R.id.comment_input);
		View emotions = list.findViewById(R.id.emotion_view);
		list.findViewById(R.id.emotion).performClick();
		assertEquals(View.VISIBLE, emotions.getVisibility());
		// Lets the emotion panel finish showing before its grid is clicked.
		host.run(300);
		assertTrue(Host.click(emotions.findViewById(R.id.grid), "微笑"));
		input.append("真热闹");
		// Choosing an emotion inserts its bracketed name ahead of the typed text.
		assertEquals("[微笑]真热闹", input.getText().toString());
		// back first closes the panel
		list.onBackPressed();
		assertEquals(View.GONE, emotions.getVisibility());
		assertFalse(list.isFinishing());

		list.findViewById(R.id.send).performClick();
		until(host, () -> input.length() == 0 && Host.text(list).contains("[微笑]真热闹"));
		assertEquals("", input.getText().toString());
		// The new comment is the second stored row and is listed above the earlier one, with its
		// server ctime formatted the same way.
		assertTrue(Host.text(list), Host.text(list).contains("爱丽丝\n" + stored("104").get(1).getString("ctime").replace('T', ' ') + "\n[微笑]真热闹\n鲍勃"));

		// A //debugon message switches on debug logging instead of posting: the input clears,
		// LogUtil.isDebug becomes true and the stored count stays at 2.
		input.setText("//debugon");
		list.findViewById(R.id.send).performClick();
		host.run(1000);
		assertEquals("", input.getText().toString());
		assertTrue(LogUtil.isDebug);
		assertEquals(2, stored("104").size());
	}

	@Test
	public void newCommentUploadsItsPhotoAndTheListReloads() throws Exception {
		CommentListActivity list = comments();
		((EditText) list.findViewById(R.id.comment_input)).setText("夜市很热闹");
		// The attachment button opens the compose screen carrying the text already typed.
		list.findViewById(R.id.attachment).performClick();
		CommentNewActivity compose = (CommentNewActivity) next(host, list);
		EditText content = (EditText) compose.findViewById(R.id.content);
		assertEquals("夜市很热闹", content.getText().toString());
		content.setText("");
		compose.findViewById(R.id.send).performClick();
		// Sending with empty content is refused with a toast.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		content.setText("夜市很热闹");

		// the camera app takes the photo into the file it is given
		compose.findViewById(R.id.take_photo).performClick();
		Intent camera = shadowOf(compose).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 40x30 JPEG is written to the path the app put in EXTRA_OUTPUT and the result is
		// delivered with no data intent, so the app must read the photo from that file.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, ((GridView) compose.findViewById(R.id.attachment_grid)).getCount());

		compose.findViewById(R.id.send).performClick();
		// Waits until the compose screen is gone and the reloaded list shows the new comment's
		// author.
		until(host, () -> host.top() == list && Host.text(list).contains("爱丽丝"));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals(list, host.top());
		JSONObject comment = stored("104").get(0);
		assertEquals("夜市很热闹", comment.getString("content"));
		synchronized (host.server().state()) {
			JSONObject media = host.server().state().row("media", comment.getJSONArray("images").get(0));
			// The stored media data is Base64; its decoded length must equal the photo file's
			// size, so the whole file was uploaded.
			assertEquals(photo.length(), Base64.getDecoder().decode(media.getString("data")).length);
		}
		assertTrue(Host.text(list).contains("爱丽丝\n" + comment.getString("ctime").replace('T', ' ') + "\n夜市很热闹"));
		// A comment with images shows its attachments area in the list.
		assertEquals(View.VISIBLE, list.findViewById(R.id.attachments).getVisibility());
	}
}
