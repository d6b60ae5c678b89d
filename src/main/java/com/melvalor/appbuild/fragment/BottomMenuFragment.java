/*
 * Shows the base class's menu entries as a single-row bottom grid and tracks which cell is
 * selected. onCreateView lets the base fill items and builds the grid and its adapter. It then
 * copies at most five cells into bottomItems, turning the fifth into a More cell when there are
 * more entries. Once the activity is created, the first cell is clicked programmatically so the
 * listener learns of the starting page. Each click stores the position, redraws the grid so the
 * adapter can recolour cells and swap icon URLs, and passes the item on to the listener.
 */
package com.melvalor.appbuild.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.model.CustomBarEntity;
import com.melvalor.appbuild.model.HomeEntity;
import com.melvalor.appbuild.model.IconEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部菜单列表
 */
public class BottomMenuFragment extends AbsMenuFragment implements AdapterView.OnItemClickListener {

	/**最多5个item*/
	public static final int MAX_BOTTOM_ITEM_COUNT = 5;

	/**当前选中的位置*/
	private static int curPosition = 0;
	/**
	 * The cells actually shown: a prefix of items, possibly ending with a MoreEntity.
	 */
	private List<Object> bottomItems = new ArrayList<Object>();
	private GridView gridView = null;
	private BottomMenuGridAdapter bottomMenuGridAdapter = null;

	/**
	 * 更多
	 */
	public class MoreEntity {
		public String title = "更多";
		public IconEntity icon = null;

		public MoreEntity() {
			icon = new IconEntity();
		}
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The returned view is discarded; the call is needed so the base fills items.
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_bottom_menu, container, false);
		gridView = (GridView)rootView.findViewById(R.id.grid);

		bottomMenuGridAdapter = new BottomMenuGridAdapter();
		gridView.setAdapter(bottomMenuGridAdapter);
		gridView.setOnItemClickListener(this);

		// Has to come after the grid and adapter are set up, because it sets the column count and
		// hands data to the adapter. This is this class's own private initData, not the base one.
		initData();
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posted so it runs after the grid is attached. Clicking position 0 selects the first cell
		// and notifies the listener as a real tap would, using a view built fresh by the adapter.
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridView.performItemClick(gridView.getAdapter().getView(0,null,null),0,0L);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// curPosition is static, so every instance of this fragment shares it.
		curPosition = position;
		bottomMenuGridAdapter.notifyDataSetChanged();
		if (onDrawerMenuItemClickListener != null) {
			onDrawerMenuItemClickListener.onDrawerMenuItemClicked(parent.getItemAtPosition(position), position);
		}
	}

	private void initData() {
		bottomItems.clear();
		for(int i=0;i< items.size();i++) {
			// 超过上限时最后一格显示“更多”
			if (i == MAX_BOTTOM_ITEM_COUNT -1 && items.size() > MAX_BOTTOM_ITEM_COUNT) {
				bottomItems.add(new MoreEntity());
				break;
			}

			bottomItems.add(items.get(i));
		}
		// One column per cell keeps every cell in a single row.
		gridView.setNumColumns(bottomItems.size());
		bottomMenuGridAdapter.setDatas(bottomItems);
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	private static class BottomMenuGridAdapter extends BaseAdapter {

		private List<Object> datas = new ArrayList<Object>();
		private DisplayImageOptions options = null;
		private int selectColor;
		public BottomMenuGridAdapter() {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
			// The highlight colour is read once, when the adapter is created.
			selectColor = AppData.getAppGlobalColor();
		}

		public void setDatas(final List<Object> items) {
			datas.clear();
			datas.addAll(items);
			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are unused; the grid works only with positions.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MsgApplication.getInstance()).inflate(R.layout.grid_bottom_menu_item, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			Object obj = getItem(position);

			String title = "";
			// For any other type, this empty IconEntity keeps icon non-null for the URL lookups
			// below.
			IconEntity icon = new IconEntity();
			if (obj instanceof HomeEntity) {
				title = ((HomeEntity)obj).title;
				icon = ((HomeEntity)obj).icon;
			} else if (obj instanceof LimbEntity) {
				title = ((LimbEntity)obj).title;
				icon = ((LimbEntity)obj).icon;
			} else if (obj instanceof WebAppEntity) {
				title = ((WebAppEntity)obj).title;
				icon = ((WebAppEntity)obj).icon;
			} else if (obj instanceof MoreEntity) {
				title = ((MoreEntity) obj).title;
				icon = ((MoreEntity)obj).icon;
			} else if (obj instanceof CustomBarEntity) {
				title = ((CustomBarEntity) obj).title;
				icon = ((CustomBarEntity)obj).icon;
			}

			String url = "";
			// Limbs show selectedUrl when selected and normalUrl otherwise; every other type uses
			// the reverse pairing.
			if (curPosition == position) {
				holder.title.setTextColor(selectColor);
				if (obj instanceof LimbEntity) {
					url = icon.selectedUrl;
				} else {
					url = icon.normalUrl;
				}
			} else {
				holder.title.setTextColor(Color.parseColor("#777777"));
				if (obj instanceof LimbEntity) {
					url = icon.normalUrl;
				} else {
					url = icon.selectedUrl;
				}
			}
			holder.title.setText(title);

			// The icon's tag remembers the URL last requested for it. Rebinding a recycled cell
			// with the same URL therefore skips another load, which with resetViewBeforeLoading
			// would blank the icon first.
			Object tag = holder.icon.getTag();
			String lastUrl = "";
			if (tag != null) {
				lastUrl = (String)tag;
			}
			if (!TextUtils.equals(url, lastUrl)) {
				// 更新
				ImageLoader.getInstance().displayImage(url, holder.icon, options);
				holder.icon.setTag(url);
			}

			return convertView;
		}
	}

}
