/*
 * Lists the orders of the current shop for one payment type, loaded page by page from the web API.
 * A pull-to-refresh or the automatic first load runs OrderAsyncTask to replace the list. Scrolling
 * until the last row is fully visible runs the task again to append orders that follow the last
 * one shown. isLoading and the disabled refresh layout keep this fragment from starting a second
 * task while one is running; onPostExecute clears both and applies the result according to the
 * task id. The first load happens only when arguments were set, as newInstance does.
 */
package com.melvalor.appbuild.fragment.shopmanagement;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.shopmanagement.OrderListAdapter;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.fragment.BaseFragment;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.shopmanagement.OrderEntity;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 订单列表
 * 
 * 
 */
public class OrderListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	private SwipeRefreshLayout swipeRefreshLayout = null;
	private RecyclerView recyclerView = null;
	private RecyclerView.LayoutManager layoutManager = null;
	private OrderListAdapter adapter = null;
	
	/**
	 * Sent as the last URL argument; replaced in onActivityCreated by the "pay_type" argument when
	 * arguments exist.
	 */
	private String payType = "all";
	/**
	 * Set when a task starts and cleared in onPostExecute; while it is true, both doRefresh and
	 * doLoadMore do nothing.
	 */
	private boolean isLoading = false;
	
	public static OrderListFragment newInstance(String type) {
		Bundle bundle = new Bundle();
		bundle.putString("pay_type", type);
		OrderListFragment fragment = new OrderListFragment();
		fragment.setArguments(bundle);
        return fragment;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_orderlist, container, false);
		
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getActivity());
		adapter = new OrderListAdapter(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				try {
					int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
					int totalItemCount = layoutManager.getItemCount(); 
					// Fires when the last item is fully visible: with 20 rows, index 19 equals 20
					// - 1. On an empty list both sides are -1, so doLoadMore is still called but
					// stops at its size check. Any exception here is printed and scrolling goes
					// on.
					if (lastVisibleItem == (totalItemCount - 1)) {
						doLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = getArguments();
		if (null != bundle) {
			payType = bundle.getString("pay_type");
			// Posting the refresh onto the layout's queue defers it until the view is laid out;
			// isUsable is checked again because the fragment may be gone by then.
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					if (isUsable()) {
						doRefresh();
					}
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		doRefresh();
	}
	
	/**
	 * 下拉刷新
	 */
	private void doRefresh() {
		if (!isLoading) {
			isLoading = true;
			// A pull gesture has already started the spinner, while an automatic refresh has to
			// start it itself.
			if (!swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(true);
			}
			new OrderAsyncTask().execute(OrderAsyncTask.TASK_REFRESH);
		}
	}
	
	/**
	 * 上拉加载更多
	 */
	private void doLoadMore() {
		if (!isLoading) {
			List<OrderEntity> datas = adapter.getDatas();
			// Load more starts only once at least two orders are shown, and it uses the order time
			// of the last one as the point to continue from.
			if (datas.size() > 1) {
				this.isLoading = true;
				// Disabling pull-to-refresh keeps a refresh from replacing the list while a page
				// is being appended.
				this.swipeRefreshLayout.setEnabled(false);
				OrderEntity orderEntity = datas.get(datas.size() - 1);
				new OrderAsyncTask().execute(OrderAsyncTask.TASK_LOADMORE, orderEntity.getOrderTime());
			}
		}
	}

	/**
	 * 获取订单列表
	 * 
	 */
	private class OrderAsyncTask extends AsyncTask<Object, Void, ResultData> {
		
		/**
		 * Task ids are passed as the first execute argument and kept in taskId, so onPostExecute
		 * knows whether to replace or append.
		 */
		private final static int TASK_REFRESH = 100;
		private final static int TASK_LOADMORE = 200;
		private int taskId = -1;
		
		public OrderAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			swipeRefreshLayout.setEnabled(false);
		}

		@Override
		protected ResultData doInBackground(Object... objects) {
			taskId = (Integer) objects[0];
			String url = "";
			// Both requests share the app id, the current shop id, the fixed value 20 and payType.
			// They differ in the third and fifth arguments; for the fifth, load more passes the
			// last order time with spaces encoded as %20 for the URL.
			switch (taskId) {
				case TASK_REFRESH:
					url = String.format(APIUrls.URL_GET_ORDER_LIST_JN, 
							AppData.getApp().id,
							ShopManager.getInstance().getCurrentShop().id,
							0, 20, 0, payType);
					break;
				case TASK_LOADMORE:
					url = String.format(APIUrls.URL_GET_ORDER_LIST_JN, 
							AppData.getApp().id,
							ShopManager.getInstance().getCurrentShop().id,
							2, 20, 
							((String) objects[1]).replace(" ", "%20"),
							payType);
					break;
			}
			
			return WAPIHttp.get(url);
		}

		@Override
		protected void onPostExecute(ResultData result) {
			// isLoading is cleared before the usability check, so a task that finishes after the
			// view is gone does not block later loads.
			isLoading = false;
			
			if (!isUsable()) return;
			
			swipeRefreshLayout.setEnabled(true);
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			
			if (ResultManager.isOk(result)) {
				try {
					List<OrderEntity> datas = new ArrayList<OrderEntity>();
					// The result data must be a JSON array string, and each element becomes one
					// OrderEntity. A parse error is printed and leaves the list as it was.
					JSONArray array = new JSONArray((String) result.getData());
					int len = array.length();
					for (int i=0;i<len;i++) {
						OrderEntity order = OrderEntity.getInstanceFromJson(array.optJSONObject(i));
						datas.add(order);
					}
					
					switch (taskId) {
						case TASK_REFRESH:
							adapter.setDatas(datas);
							break;
						case TASK_LOADMORE:
							adapter.appendDatas(datas);
							break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any result that ResultManager rejects is shown as a network error and leaves the
				// list unchanged.
				ToastUtils.showShort(getActivity(), R.string.status_net_work_error);
			}
		}
	}
}
