/*
 * Shows the shop list screen. onCreate titles the toolbar from the "shopstore" web app entry, when
 * one exists, and puts a ShopListFragment into the container. The search menu item is passed on to
 * that fragment to toggle its search.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.fragment.ShopListFragment;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.model.WebAppEntity;

public class ShopListActivity extends BaseToolBarActivity {
	
	/**
	 * Kept in a field so onOptionsItemSelected can reach the fragment that onCreate created.
	 */
	private ShopListFragment shopListFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_list);
		
		WebAppEntity webapp = AppData.getWebAppBySystitle("shopstore");
		if (webapp != null && getSupportActionBar() != null) {
			getSupportActionBar().setTitle(webapp.getCustomTitle() + "列表");
		}
		
		shopListFragment = new ShopListFragment();
		// commitAllowingStateLoss lets the replace go through without throwing, even if the
		// activity state has already been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, shopListFragment).commitAllowingStateLoss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.menu_shop_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			shopListFragment.toggleSearch();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
