/*
 * Hosts a LimbFragment built from the "limb_id" and "leaf_id" intent extras, with a toolbar that
 * shows the limb's title and a menu anchor that can open a dropdown of menu entries. The fragment
 * is handed the menu and tag-filter views before it is committed, and reports back through
 * onLimbLoaded and onMenuItemsChanged. onMenuItemsChanged records the current leaf, shows or hides
 * the menu view and refills a single shared adapter. In the dropdown, a String item is the "create
 * publication" row, and any other item is a WebAppEntity whose click opens that web app with the
 * current leaf's id and type as JSON parameters.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.fragment.LimbFragment;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class LimbContainerActivity extends BaseActivity implements LimbFragment.OnLimbLoadListener, LimbFragment.OnMenuItemsChangeListener, View.OnClickListener{
	private TextView title = null;
	private View menu = null;
	private View tagFilter = null;
	private LimbFragment fragment = null;
	/**
	 * Created once with the activity, so a popup built at any time lists whatever the last
	 * setDatas call supplied.
	 */
	private MenuItemsAdapter menuItemsAdapter = new MenuItemsAdapter();
	/**
	 * Set by onMenuItemsChanged; its id and c_type.systitle become the parameters passed to a web
	 * app picked from the popup.
	 */
	private LeafEntity currentLeaf = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_limb_container);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			//一些属性的设置
			actionBar.setDisplayShowTitleEnabled(false);//隐藏title
			//设置HomeAsUp按钮
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		title = (TextView)findViewById(R.id.title);
		menu = findViewById(R.id.menu);
		tagFilter = findViewById(R.id.tag_filter);
		
		// Without extras no fragment is added and the container stays empty.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			fragment = LimbFragment.newInstance(bundle.getString("limb_id"), bundle.getString("leaf_id"));
			fragment.setMenuView(menu);
			fragment.setTagFilterView(tagFilter);
			fragment.setOnLimbLoadListener(this);
			// commitAllowingStateLoss commits even after state has been saved instead of throwing,
			// at the cost of the transaction possibly being lost on restore.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	private void createMenuPopup() {
		final PopupWindow popupWindow = new PopupWindow();
		ListView listView = new ListView(this);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(android.R.color.transparent);
		listView.setSelector(R.color.transparent);
		listView.setAdapter(menuItemsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A String item is the create-publication row, which in this handler only
				// dismisses the popup.
				Object obj = parent.getAdapter().getItem(position);
				if(!(obj instanceof String)) {
					// Values are concatenated without escaping; for example, leaf id 7 and
					// systitle news give {"leaf_id":"7","leaf_type":"news"}.
					String params = "{\"leaf_id\":\"" + currentLeaf.id + "\",\"leaf_type\":\"" + currentLeaf.c_type.systitle + "\"}";
					WebAppEntity app = (WebAppEntity)obj;
					OpenContentHelper.openWebApp(LimbContainerActivity.this, app.id, params);
				}
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(listView);
		popupWindow.setWidth(CommonUtil.dip2px(this, 150));
		// Up to three rows wrap their content; four or more get a fixed height of 192dp (six rows
		// of 32dp), so for example ten items scroll inside the popup.
		if (menuItemsAdapter.getCount() < 4) {
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			popupWindow.setHeight(CommonUtil.dip2px(this, 32 * 6));
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
		// The negative y offset of the menu's height lifts the popup so its top lines up with the
		// menu view's top instead of sitting below it.
		popupWindow.showAsDropDown(menu, 0, -menu.getHeight());
	}
	
	@Override
	public void onLimbLoaded(LimbEntity limb) {
		title.setText(limb.title);
	}
	
	@Override
	public void onMenuItemsChanged(List<Object> items, LeafEntity leaf) {
		this.currentLeaf = leaf;
		// The menu anchor is visible only while there is at least one entry.
		if(items.size() > 0) {
			menu.setVisibility(View.VISIBLE);
		} else {
			menu.setVisibility(View.GONE);
		}
		menuItemsAdapter.setDatas(items);
	}
	
	private class MenuItemsAdapter extends BaseAdapter {
		/**
		 * Private copy: setDatas copies the caller's list in, and a null list is ignored, so the
		 * previous items stay.
		 */
		private List<Object> items = new ArrayList<Object>();
		private DisplayImageOptions options = null;
		public MenuItemsAdapter() {
			// resetViewBeforeLoading clears a recycled row's old icon while the new one loads;
			// IN_SAMPLE_POWER_OF_2 downsamples decoded images by powers of two.
			options = new DisplayImageOptions.Builder()//
					.cacheOnDisk(true)//
					.cacheInMemory(true)//
					.resetViewBeforeLoading(true)//
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)//
					.build();
		}
		
		public void setDatas(List<Object> items) {
			if(items != null) {
				this.items.clear();
				this.items.addAll(items);
				notifyDataSetChanged();
			}
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler relies on position and getItem instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Rows are inflated only when no recycled view is supplied.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_limb_menu_item, parent, false);
			}
			TextView title = (TextView)convertView.findViewById(R.id.text);
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			Object obj = getItem(position);
			if(obj instanceof String) {
				title.setText(R.string.str_create_publication);
				icon.setImageResource(R.drawable.ic_create_grey600_24dp);
			} else {
				WebAppEntity app = (WebAppEntity)obj;
				title.setText(app.getCustomTitle());
				// The icon is loaded from the entry's selectedUrl, cached on disk and in memory.
				ImageLoader.getInstance().displayImage(app.icon.selectedUrl, icon, options);
			}
			return convertView;
		}
	}
}
