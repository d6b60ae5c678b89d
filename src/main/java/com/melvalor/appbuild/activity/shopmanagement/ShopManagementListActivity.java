/*
 * Shows the shops the signed-in user may manage in a vertical list and opens the shop screen for
 * the one tapped. onCreate wires up the list and posts a ShopManagementTask. On a background
 * thread, the task fetches the app list and the user's own app list, checks that the current app
 * is among them, then fetches the app's shops and filters them by owner. onPostExecute hands the
 * result to ShopManagementListAdapter or, when nothing is left, shows a toast and leaves the
 * screen. A tap stores the chosen shop in ShopManager and passes it on to MyShopActivity.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.AppEntity;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class ShopManagementListActivity extends BaseToolBarActivity implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeRefreshLayout = null;
	private RecyclerView recyclerView = null;
	private RecyclerView.LayoutManager layoutManager = null;
	private ShopManagementListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_management_list);
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Pull-to-refresh is switched off, so the gesture never reaches onRefresh, and the list
		// loads once per creation of the activity.
		swipeRefreshLayout.setEnabled(false);
		adapter = new ShopManagementListAdapter();
		layoutManager = new LinearLayoutManager(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// Posting defers the first load until the view's message queue runs it, which is after
		// onCreate has returned.
		swipeRefreshLayout.post(new Runnable() {

			@Override
			public void run() {
				new ShopManagementTask().execute();
			}
		});
	}

	@Override
	public void onRefresh() {
	}

	private class ShopManagementTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

		public ShopManagementTask() {
			super(ShopManagementListActivity.this);
		}

		@Override
		protected ResultData doInBackground(Object ... params) {
			// Each request's result replaces data, so onPostExecute sees whichever step stopped
			// the chain. Only the two setData branches below put a shop list into it.
			ResultData data = APIHttp.get("https://api.shopserver.example/iapi/app/all/");
			if(ResultManager.isOk(data)) {
				List<AppEntity> apps = new ArrayList<>();
				// A parse failure is only logged: the items read before it are kept, and the steps
				// go on with a partial or empty list.
				try {
					JSONArray array = new JSONArray((String)data.getData());
					int size = array.length();
					for(int i = 0; i < size; ++i) {
						apps.add(AppEntity.getInstanceFromJson(array.optJSONObject(i)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				List<ShopEntity> shops = new ArrayList<ShopEntity>();
				data = APIHttp.get(String.format("https://api.shopserver.example/iapi/app/user/%s/", Account.getUser().username));
				if(ResultManager.isOk(data)) {
					try {
						JSONArray array = new JSONArray((String)data.getData());
						int size = array.length();
						for(int i = 0; i < size; ++i) {
							shops.add(ShopEntity.getInstanceFromJson(array.optJSONObject(i)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// With neither list filled, there is nothing to check the current app against,
					// so the load fails.
					if(apps.size() == 0 && shops.size() == 0) {
						data = ResultManager.createFailData("");
					} else {
						// App ids from both responses are merged, and the shop fetch runs only
						// when the current app's id is among them.
						HashSet<String> appIds = new HashSet<>();
						for(AppEntity app : apps) {
							appIds.add(app.id);
						}
						for(ShopEntity shop : shops) {
							appIds.add(shop.app.id);
						}

						if(!appIds.contains(AppData.getApp().id)) {
							data = ResultManager.createFailData("");
						} else {
							data = AppData.fetchShops();
							if(ResultManager.isOk(data)) {
								List<ShopEntity> shopEntities = AppData.getShops();
								String username = Account.getUser().username;
								// The app's master gets every shop. Anyone else gets only the
								// shops whose master username equals their own.
								if(username.equals(AppData.getApp().master.username)) {
									data.setData(shopEntities);
								} else {
									List<ShopEntity> userShop = new ArrayList<>();
									for(ShopEntity shop : shopEntities) {
										if(shop.master.username.equals(username)) {
											userShop.add(shop);
										}
									}
									// A non-master user only manages the last of their shops
									if(userShop.size() > 1) {
										// For owned shops A, B and C in fetch order, the list
										// becomes just C.
										ShopEntity last = userShop.get(userShop.size() - 1);
										userShop.clear();
										userShop.add(last);
									}
									data.setData(userShop);
								}
							}
						}
					}
				}
				
			}

			return data;
		}

		@Override
		protected void onPostExecute(ResultData data) {
			super.onPostExecute(data);
			// The activity may have closed while the requests ran, in which case the result is
			// dropped without touching the views.
			if(!isFinishing()) {
				if(ResultManager.isOk(data)) {
					@SuppressWarnings("unchecked")
					List<ShopEntity> shopEntities = (List<ShopEntity>) data.getData();
					// An empty list still comes back as success from the task, so it is handled
					// here with the same message and the screen closes.
					if(shopEntities.size() > 0) {
						adapter.setDatas(shopEntities);
					} else {
						ToastUtils.showShort(getAct(), "您没有任何店铺可以管理");
						onBackPressed();
					}
				} else {
					// A null result takes the network-error string; any other failure gets the
					// same message as the empty case.
					ToastUtils.showShort(getApplication(), data != null ? "您没有任何店铺可以管理" : getString(R.string.status_net_work_error));
					onBackPressed();
				}
			}
		}
	}

	private class ShopManagementListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

		private List<ShopEntity> datas = new ArrayList<>();
		private DisplayImageOptions options = null;

		public ShopManagementListAdapter() {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new FadeInBitmapDisplayer(600, true, true, false))
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		/**
		 * Null is ignored and leaves the old rows in place. The clear is announced before the add
		 * so the new rows can be inserted from 0; for 5 shops that is notifyItemRangeInserted(0,
		 * 5).
		 */
		public void setDatas(List<ShopEntity> datas) {
			if(null != datas) {
				this.datas.clear();
				notifyDataSetChanged();
				this.datas.addAll(datas);
				notifyItemRangeInserted(0, getItemCount());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ShopItemViewHolder(getLayoutInflater().inflate(R.layout.row_shop_management_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ShopItemViewHolder vh = (ShopItemViewHolder)holder;
			ShopEntity shop = datas.get(position);
			// Assumes every shop has a thumbnailEntity. The options reset the view before loading,
			// so a recycled row does not briefly show the previous shop's image.
			ImageLoader.getInstance().displayImage(shop.thumbnailEntity.url, vh.imageView, options);
			vh.title.setText(shop.title);

			// The shop travels on the row view so the single shared click handler can find which
			// one was tapped.
			vh.itemView.setTag(shop);
			vh.itemView.setOnClickListener(this);
		}

		@Override
		public int getItemCount() {
			return datas.size();
		}

		@Override
		public void onClick(View v) {
			ShopEntity shop = (ShopEntity)v.getTag();
			// The shop reaches MyShopActivity two ways: as ShopManager's current shop and as the
			// serializable extra under the key shop.
			ShopManager.getInstance().setCurrentShop(shop);
			Bundle bundle = new Bundle();
			bundle.putSerializable("shop", shop);
			openActivity(MyShopActivity.class, bundle);
		}
	}

	private static class ShopItemViewHolder extends RecyclerView.ViewHolder {

		private ImageView imageView = null;
		private TextView title = null;

		public ShopItemViewHolder(View view) {
			super(view);
			imageView = (ImageView)view.findViewById(R.id.img);
			title = (TextView)view.findViewById(R.id.title);
		}
	}
}
