package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.AbsPubsListAdapter;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.model.PubEntity;

import host.Host;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The global filter (FilterActivity from the drawer's filter header) and sorting by distance, on the second
 * data file, with the device at the West Lake.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	private Host host;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		System.setProperty("stub.location", "30.25,120.14,浙江省,杭州市,西湖区,龙井路");
		host = new Host("stubs/server/app-drawer.json");
		main = MainActivityTest.main(host);
		// the drawer's first channel, 美食, in the content area: its first leaf 餐厅 lists its pubs newest first
		MainActivityTest.openDrawer(host, main);
		assertTrue(Host.click(main, "美食"));
		assertTrue(host.runUntil(() -> rows().startsWith("南京路小笼"), 10000));
		assertTrue(Host.text(main), Host.text(main).contains("南京路小笼\n上海的小笼包。\n0\n条评论\n5\n喜欢\n168.1 km\n"));
		assertTrue(rows(), rows().matches("南京路小笼 168.1 km\n楼外楼 6\\d\\d\\.\\d m\n湖滨面馆 2.4 km\n"));
	}

	/** The pubs of the leaf shown, each with its distance. */
	private String rows() {
		Fragment limb = main.getSupportFragmentManager().findFragmentById(R.id.container);
		StringBuilder sb = new StringBuilder();
		for (Fragment f : limb == null ? Collections.<Fragment>emptyList() : limb.getChildFragmentManager().getFragments()) {
			RecyclerView list = f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recycler_view);
			for (Object o : f.getUserVisibleHint() && list != null ? ((AbsPubsListAdapter) list.getAdapter()).getData() : Collections.emptyList()) {
				if (o instanceof PubEntity) {
					sb.append(((PubEntity) o).article.title).append(' ').append(((PubEntity) o).article.getDistance()).append('\n');
				}
			}
		}
		return sb.toString();
	}

	/** Waits until the filter screen on top shows the text (the location header, then the places). */
	private boolean shows(String text) throws Exception {
		return host.runUntil(() -> host.top() instanceof FilterActivity && Host.text(host.top()).contains(text), 10000);
	}

	@After
	public void tearDown() {
		System.clearProperty("stub.location");
		host.close();
	}

	@Test
	public void locationHeaderLeadsDownTheFilterTreeAndTheChosenPlaceReloadsTheLists() throws Exception {
		MainActivityTest.openDrawer(host, main);
		assertTrue(Host.click(main, "筛选"));
		assertTrue(shows("浙江省\n浙江省\n上海市"));
		// the header offers the province the device is in, then its city; a place is then picked from the list
		assertTrue(Host.click(host.top(), "浙江省"));
		assertTrue(shows("杭州市\n杭州市\n宁波市"));
		assertTrue(Host.click(host.top(), "杭州市"));
		assertTrue(shows("西湖区\n西湖区\n上城区"));
		assertTrue(Host.click(host.top(), "上城区"));
		assertTrue(rows(), host.runUntil(() -> rows().equals("湖滨面馆 2.4 km\n"), 10000));
		assertEquals(main, host.top());
		assertEquals("上城区", FilterManager.getSelectedFilter().title);
	}

	@Test
	public void distanceSortListsTheNearestFirstWithItsDistance() throws Exception {
		assertTrue(Host.click(main, "离我最近"));
		host.runUntil(() -> rows().startsWith("楼外楼"), 10000);
		assertTrue(rows(), rows().matches("楼外楼 6\\d\\d\\.\\d m\n湖滨面馆 2.4 km\n南京路小笼 168.1 km\n"));
		assertTrue(Host.click(main, "默认排序"));
		assertTrue(rows(), host.runUntil(() -> rows().startsWith("南京路小笼 168.1 km\n楼外楼"), 10000));
	}
}
