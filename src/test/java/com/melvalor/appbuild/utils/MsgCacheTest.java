/*
 * Checks that MsgCache values outlive a restart. Host.newProcess clears the static instance, so
 * MsgCache.get() after it must read what the earlier instance wrote to disk; remove then makes the
 * key read null.
 */
package com.melvalor.appbuild.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgCacheTest {

	@Test
	public void valueIsKeptForTheNextStart() throws Exception {
		// Robolectric keeps static fields between tests, so the instance is cleared before writing
		// too.
		Host.newProcess();
		List<String> ids = new ArrayList<String>(Arrays.asList("3", "5"));
		MsgCache.get().put("permission_hide_leaf", ids);
		MsgCache.get().put("pubs", "[]", 300);
		MsgCache.get().put("gone", "x", -2);

		// A new start reads the cache afresh from disk.
		Host.newProcess();

		assertEquals(ids, MsgCache.get().getAsObject("permission_hide_leaf"));
		assertEquals("[]", MsgCache.get().getAsString("pubs"));
		MsgCache.get().remove("pubs");
		assertNull(MsgCache.get().getAsString("pubs"));
	}
}
