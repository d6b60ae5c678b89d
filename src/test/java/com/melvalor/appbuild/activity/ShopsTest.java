/*
 * Exercises the shop list and shop detail screens reached through web app 9 on a second start of
 * the app. setUp runs a first start up to the welcome pages, then restarts and waits for the main
 * screen, so each test begins from MainActivity. openShopList opens the list, checks that a known
 * shop is shown, opens the search box and types the filter. Each test then opens a shop from the
 * filtered list by its visible name.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.LimbEntity;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		host.restart();
		host.runUntil(MainActivity.class, 30000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The web app "shopstore" opens the shop list; the search keeps the shops whose name has the text. */
	private Activity openShopList(String search) throws Exception {
		// openWebApp is called on the top activity, which setUp left as the main screen.
		OpenContentHelper.openWebApp(host.top(), "9");
		Activity list = host.runUntil(ShopListActivity.class, 5000);
		assertTrue(list instanceof ShopListActivity);
		assertTrue(Host.text(list).contains("老街咖啡"));
		// The search menu item must be clicked to show the search box before it can be filled.
		shadowOf(list).clickMenuItem(R.id.action_search);
		((EditText) list.findViewById(R.id.search_box)).setText(search);
		// 300 ms lets the filter apply before the list is returned for reading.
		host.run(300);
		return list;
	}

	@Test
	public void shopListSearchesAndOpensAShopWithItsHeaderLimbsAddressAndGoods() throws Exception {
		Activity list = openShopList("烘焙");
		String text = Host.text(list);
		assertTrue(text.contains("商家列表"));
		assertTrue(text.contains("甜心烘焙"));
		assertFalse(text.contains("老街咖啡"));

		assertTrue(Host.click(list.getWindow().getDecorView(), "甜心烘焙"));
		Activity detail = host.runUntil(ShopDetailActivity.class, 5000);
		// The fixed 3 s wait lets the detail's requests answer before its text is read.
		host.run(3000);
		text = Host.text(detail);
		assertTrue(text.contains("每日现烤"));
		assertTrue(text.contains("浙江省杭州市上城区河坊街 8 号"));
		assertTrue(text.contains("草莓蛋糕"));
		assertTrue(text.contains("35元"));
		assertTrue(text.contains("原价40"));
		// the shop's own limbs, from the app's limbs
		GridView limbs = (GridView) detail.findViewById(R.id.grid);
		// The grid holds only this shop's limbs: exactly one, with id 4.
		assertEquals(1, limbs.getAdapter().getCount());
		assertEquals("4", ((LimbEntity) limbs.getAdapter().getItem(0)).id);
		// the header's background is the shop picture, blurred
		ImageView blur = (ImageView) detail.findViewById(R.id.blur);
		assertNotNull(blur.getDrawable());

		// the address opens the map web app at the shop
		assertTrue(Host.click(detail.getWindow().getDecorView(), "浙江省杭州市上城区河坊街 8 号"));
		// run returns the top activity after 500 ms, which is the map web app 11. Its data extra
		// carries the shop's coordinates as y and x strings.
		Activity map = host.run(500);
		assertTrue(map instanceof WebAppActivity);
		assertEquals("11", map.getIntent().getStringExtra("id"));
		assertEquals("{\"y\":\"30.24\",\"x\":\"120.17\"}", map.getIntent().getStringExtra("data"));
	}

	@Test
	public void shopDetailLoadsTheNextPageOfItemsAtTheEndOfTheList() throws Exception {
		Map<String, JSONObject> limbs = host.server().state().table("limbs");
		// Adds 14 limbs with shop 1 under the server-state lock, so the shop opened below has
		// enough entries for more than one page.
		synchronized (host.server().state()) {
			for (int i = 0; i < 14; i++) {
				limbs.put(String.valueOf(100 + i), new JSONObject().put("id", 100 + i).put("title", "货架" + i)
						.put("descr", "").put("icon", "shop").put("shop", 1));
			}
		}
		Activity list = openShopList("咖啡");
		assertTrue(Host.click(list.getWindow().getDecorView(), "老街咖啡"));
		Activity detail = host.runUntil(ShopDetailActivity.class, 5000);
		host.run(3000);
		RecyclerView items = (RecyclerView) detail.findViewById(R.id.recycler_view);
		// header, limbs, address, then 10 items (the first page) and the pubs of the first one
		assertEquals(3 + 10 + 2, items.getAdapter().getItemCount());
		// Scrolling to the last entry starts the next page. Afterwards 3 + 15 + 2 = 20 entries, so
		// that page added the 5 remaining items.
		items.scrollToPosition(items.getAdapter().getItemCount() - 1);
		host.run(3000);
		assertEquals(3 + 15 + 2, items.getAdapter().getItemCount());
	}
}
