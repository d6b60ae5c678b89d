/*
 * Shows the shops from AppData in a scrolling list, with a search box that can be hidden and that
 * narrows the list by title. onCreateView copies the shops into shopEntities and hands them to the
 * inner adapter. It also wires a text watcher that rebuilds the adapter's rows on every keystroke.
 * toggleSearch shows or hides the search row, and tapping a row opens ShopDetailActivity for that
 * shop. toggleSearch uses the search views created in onCreateView, so it must not be called
 * before the view exists.
 */
package com.melvalor.appbuild.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.ShopDetailActivity;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 商家列表
 * 
 */
public class ShopListFragment extends BaseFragment {

	private SwipeRefreshLayout swipeRefreshLayout = null;
	private RecyclerView recyclerView = null;
	private RecyclerView.LayoutManager layoutManager = null;
	private ShopListAdapter adapter = null;
	private View searchContainer = null;
	private EditText search = null;
	private List<ShopEntity> shopEntities = new ArrayList<ShopEntity>();
	/**
	 * True while the search row is visible; only toggleSearch flips it.
	 */
	private boolean inSearch = false;

	public ShopListFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Each call fills this fragment's list anew with the shops held by AppData. The search filter
		// always reads from this list, never from what the adapter is currently showing.
		shopEntities.clear();
		shopEntities.addAll(AppData.getShops());
		View rootView = inflater
				.inflate(R.layout.fragment_shop_list, container, false);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_refresh);
		ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
		// The refresh layout gets only the shared styling; pulling is switched off, so this list
		// never reloads itself.
		swipeRefreshLayout.setEnabled(false);

		this.layoutManager = new LinearLayoutManager(this.getActivity());
		this.adapter = new ShopListAdapter();
		adapter.setDatas(shopEntities);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		searchContainer = rootView.findViewById(R.id.search);
		search = (EditText) rootView.findViewById(R.id.search_box);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Matching is a case-insensitive substring test on the title: typing "caf" keeps a
				// shop titled "City Cafe" because "city cafe" contains "caf". Each keystroke
				// builds a fresh list from shopEntities, so deleting characters widens the results
				// again.
				if (s.length() != 0) {
					String keyword = s.toString().toLowerCase();
					List<ShopEntity> matchedShops = new ArrayList<ShopEntity>();
					for (int i = 0; i < shopEntities.size(); i++) {
						if (shopEntities.get(i).title.toLowerCase()
								.contains(keyword)) {
							matchedShops.add(shopEntities.get(i));
						}
					}
					adapter.setDatas(matchedShops);
				} else {
					// Empty text restores the full list; this is also the path taken when
					// toggleSearch clears the box.
					adapter.setDatas(shopEntities);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return rootView;
	}

	/**
	 * 切换搜索框显示或隐藏
	 */
	public void toggleSearch() {
		if (inSearch) {
			inSearch = false;
			// Clearing the text fires onTextChanged with an empty string, which puts the full list
			// back before the row is hidden.
			search.setText(null);
			searchContainer.setVisibility(View.GONE);
		} else {
			inSearch = true;
			searchContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also acts as the click listener for every row, so this one instance handles all taps.
	 */
	private class ShopListAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> implements
			View.OnClickListener {

		private List<ShopEntity> shops = new ArrayList<ShopEntity>();
		private DisplayImageOptions options = null;

		public ShopListAdapter() {
			// One option set is shared by all rows: images are cached in memory and on disk,
			// decoded at a power-of-two subsample in RGB_565 to save memory, and faded in over 600
			// ms.
			this.options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(600)).build();
		}

		/**
		 * Copies the given list's elements into the adapter's own list, so the adapter never holds
		 * the caller's list itself. A null argument leaves the current rows untouched.
		 */
		public void setDatas(List<ShopEntity> shops) {
			if (shops != null) {
				this.shops.clear();
				// The removal is announced before the new rows are added, then the whole new range
				// is reported as inserted from position 0; going from 10 rows to 3, for example,
				// reports 3 insertions.
				notifyDataSetChanged();
				this.shops.addAll(shops);
				notifyItemRangeInserted(0, getItemCount());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new ShopListViewHolder(LayoutInflater.from(
					parent.getContext()).inflate(R.layout.row_shop_list_item,
					parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {

			ShopListViewHolder vh = (ShopListViewHolder) holder;
			ShopEntity shop = this.shops.get(position);
			vh.title.setText(shop.title);
			vh.descr.setText(shop.descr);
			ImageLoader.getInstance().displayImage(shop.thumbnailEntity.url,
					vh.icon, options);
			// The bound shop is stored on the row view so onClick can get it back without a
			// position lookup.
			vh.itemView.setTag(shop);
			vh.itemView.setOnClickListener(this);
		}

		@Override
		public int getItemCount() {
			return this.shops.size();
		}

		@Override
		public void onClick(View v) {
			ShopEntity shop = (ShopEntity) v.getTag();
			Bundle bundle = new Bundle();
			// The shop is passed as a Serializable extra under the key "shop".
			bundle.putSerializable("shop", shop);
			openActivity(ShopDetailActivity.class, bundle);
		}

	}

	/**
	 * Holds the row's icon, title and description views, looked up once when the row is created.
	 */
	private static class ShopListViewHolder extends RecyclerView.ViewHolder {

		private ImageView icon;
		private TextView title;
		private TextView descr;

		public ShopListViewHolder(View view) {
			super(view);
			this.icon = (ImageView) view.findViewById(R.id.icon);
			this.title = (TextView) view.findViewById(R.id.title);
			this.descr = (TextView) view.findViewById(R.id.descr);
		}

	}
}
