package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.content.TemplateViewActivityTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.melvalor.appbuild.activity.content.TemplateViewActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.model.PubEntity;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens that open a publication handed to them (by a notification, or to load one) and close. */
@RunWith(RobolectricTestRunner.class)
public class PushContainerActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the screen and returns the publication it opened; it has closed itself. */
	private PubEntity opens(Intent intent) throws Exception {
		Activity container = host.start(intent);
		Activity page = host.runUntil(TemplateViewActivity.class, 10000);
		assertTrue(container.isFinishing());
		assertTrue(page instanceof TemplateViewActivity);
		PubEntity pub = (PubEntity) page.getIntent().getSerializableExtra("obj");
		page.finish();
		host.run(200);
		return pub;
	}

	@Test
	public void publicationHandedOverOpensAndTheScreenCloses() throws Exception {
		MainActivity main = main(host);
		// a publication as the notifications hand it
		PubEntity pub = PubEntity.getInstanceFromJson(new JSONObject(
				(String) APIHttp.get(String.format(APIUrls.URL_GET_PUB, "1002")).getData()));
		assertEquals("西湖边的早晨", opens(new Intent(main, PushContainerActivity.class).putExtra("pub", pub)).article.title);
		assertEquals("1002", opens(new Intent(main, LoadContentActivity.class).putExtra("obj", pub)).pubId);
		// by id, the loading screen waits its 5 s and loads it
		PubEntity loaded = opens(new Intent(main, LoadContentActivity.class).putExtra("type", 2).putExtra("id", "1003"));
		assertEquals("五一出行专题", loaded.article.title);
		// a type it has nothing to load for: it closes after its wait
		Activity none = host.start(new Intent(main, LoadContentActivity.class).putExtra("type", 1).putExtra("id", "1003"));
		assertTrue(host.runUntil(none::isFinishing, 10000));
	}
}
