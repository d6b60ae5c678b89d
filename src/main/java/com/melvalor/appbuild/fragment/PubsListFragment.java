/*
 * Shows a pull-to-refresh, endlessly scrolling list of publications for one leaf taken from the
 * fragment arguments, headed by leaf-top items. A refresh runs as two background steps on a
 * PubsListWorkerThread, leaf-top then pubs, and each step posts its result to PubsListHandler,
 * which updates the adapter and starts the next step. When GPS is enabled, doRefresh first asks
 * the location client for a fix, and the location listener then runs the stored task, so lists can
 * carry the current location. Only one worker thread runs at a time, and currentTask,
 * globalFilterId and the last location are shared by the UI thread, the workers and the listeners.
 * A local broadcast of a changed global filter forces a fresh load.
 */
package com.melvalor.appbuild.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.AbsPubsListAdapter;
import com.melvalor.appbuild.adapter.Business1PubsListAdapter;
import com.melvalor.appbuild.adapter.Business2PubsListAdapter;
import com.melvalor.appbuild.adapter.GalleryPubsListAdapter;
import com.melvalor.appbuild.adapter.LeafTopPagerAdapter;
import com.melvalor.appbuild.adapter.NormalPubsListAdapter;
import com.melvalor.appbuild.adapter.ZakerPubsListAdapter;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.manager.MessageCenterManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.FilterEntity;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.LeafTopEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.LogUtil;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;
import com.melvalor.appbuild.view.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class PubsListFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener,
		AbsPubsListAdapter.OnPubItemClickListener,
		LeafTopPagerAdapter.OnLeafTopClickListener,
		View.OnClickListener {
	/**
	 * Task ids double as Message.what values sent back to the handler; the _FORCE variants skip
	 * the cache.
	 */
	public static final int TASK_REFRESH_LEAF_TOP = 100;
	public static final int TASK_REFRESH_LEAF_TOP_FORCE = 110;

	public static final int TASK_REFRESH_PUBS = 101;
	public static final int TASK_REFRESH_PUBS_FORCE = 120;

	public static final int TASK_LOADMORE = 200;
	public static final int TASK_FILTER = 300;
	public static final int TASK_FILTER_GPS = 301;

	/**
	 * Used in every cache key and request URL; stays "" when no arguments were set.
	 */
	private String leafId = "";
	private String leafTitle;
	private String leafTypeTitle;
	private boolean isRequiredApply = false;

	private Context cxt = null;

	private SwipeRefreshLayout swipeRefreshLayout = null;
	private EmptyRecyclerView recyclerView = null;
	private View emptyView = null;
	private View permissonTipView = null;
	private TextView permissonTipText = null;
	private View filterContainer = null;

	private RecyclerView.LayoutManager layoutManager = null;
	private AbsPubsListAdapter adapter = null;

	private PubsListHandler handler = null;
	/**
	 * The single in-flight worker; canIRunTask refuses new tasks while it is alive.
	 */
	private Thread curWorkerThread = null;

	private LocationClient locationClient = null;
	private LocationClientOption locationClientOption = null;
	private PubListBDLocationListener pubListBDLocationListener = null;

	private BDLocation currentBdlocation = null;
	// 是否启动GPS定位，默认false
	private boolean enableGPS = false;

	/**
	 * Last task started through excuteTask; onRefresh reads it to stay in GPS-filter mode. The
	 * chained pubs step is started by the handler directly, so it never changes this value.
	 */
	private int currentTask = -1;
	// 全局筛选
	private int globalFilterId = 0;

	private PubListReceiver pubListReceiver = null;

	/**
	 * Reads leaf.c_type.systitle, so both leaf and its c_type must be non-null.
	 */
	public static PubsListFragment newInstance(LeafEntity leaf) {
		PubsListFragment fragment = new PubsListFragment();
		Bundle args = new Bundle();
		args.putString("leaf_id", leaf.id);
		args.putString("leaf_title", leaf.title);
		args.putString("leaf_systitle", leaf.c_type.systitle);
		args.putBoolean("leaf_require_apply", leaf.isRequiredApply);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context, not the activity, is passed to adapters, the location client,
		// the cache and toasts, so none of them holds the activity.
		cxt = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run first: leafTypeTitle is compared right after, so the arguments from newInstance
		// are required here.
		prepareData();
		// GPS is used only for the "liebiao" and "dianshang2" types, and only when the "map"
		// webapp exists.
		enableGPS = AppData.hasWebapp("map")
				&& (leafTypeTitle.equals("liebiao") || leafTypeTitle
						.equals("dianshang2"));

		// Starts from the currently selected global filter; globalFilterId stays 0 when there is
		// none.
		if (FilterManager.enableGlobalFilter()) {
			FilterEntity selectedFilter = FilterManager.getSelectedFilter();
			if (selectedFilter != null) {
				globalFilterId = selectedFilter.id;
			}
		}

		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_pubs_list, container,
				false);

		initView(rootView);
		
		// Registered per view and unregistered in onDestroyView, so each created view holds one
		// registration.
		pubListReceiver = new PubListReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				pubListReceiver, new IntentFilter("global_filter_selected_changed"));
		return rootView;
	}

	private void initView(View rootView) {
		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_refresh);
		recyclerView = (EmptyRecyclerView) rootView
				.findViewById(R.id.recycler_view);
		emptyView = rootView.findViewById(R.id.empty_view);
		recyclerView.setEmptyView(emptyView);
		permissonTipView = rootView.findViewById(R.id.permission_container);
		permissonTipText = (TextView) rootView
				.findViewById(R.id.permission_tip);
		filterContainer = rootView.findViewById(R.id.filter_container);

		// The filter bar uses the same type check as GPS, but is gated on the "pub_sort" webapp
		// instead.
		if (AppData.hasWebapp("pub_sort")
				&& (leafTypeTitle.equals("liebiao") || leafTypeTitle
						.equals("dianshang2")))
			filterContainer.setVisibility(View.VISIBLE);

		filterContainer.setOnClickListener(this);
		rootView.findViewById(R.id.none_filter).setOnClickListener(this);
		rootView.findViewById(R.id.gps_filter).setOnClickListener(this);

		ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);

		// With the tip shown, onActivityCreated also skips the first load; tapping the tip sends
		// the request through onClick.
		if (isRequiredApply) {
			permissonTipView.setVisibility(View.VISIBLE);
			permissonTipText
					.setText(Html
							.fromHtml("您无权限查看该频道！<br/>获取权限请点击<font color='#9c7d5d'>申请权限</font>"));
			permissonTipText.setOnClickListener(this);
		}

		// Defaults to a linear list with the normal adapter, which the branches below may replace;
		// for example "chuchuang" gets the Zaker adapter on a two-column grid, and an unknown type
		// keeps the defaults.
		layoutManager = new LinearLayoutManager(getActivity());
		adapter = new NormalPubsListAdapter(cxt);
		if (leafTypeTitle.equals("chuchuang")) {
			adapter = new ZakerPubsListAdapter(cxt);
			setUpGridLayoutManager();
		} else if (leafTypeTitle.equals("jiugong")) {
			adapter = new GalleryPubsListAdapter(cxt);
			setUpGridLayoutManager();
		} else if (leafTypeTitle.equals("liebiao")) {
			// keeps the normal list adapter and linear layout
		} else if (leafTypeTitle.equals("dianshang1")) {
			recyclerView.setBackgroundColor(Color.parseColor("#eeeeee"));
			adapter = new Business1PubsListAdapter(cxt);
			setUpGridLayoutManager();
		} else if (leafTypeTitle.equals("dianshang2")) {
			adapter = new Business2PubsListAdapter(cxt);
		}
		adapter.setOnPubItemClickListener(this);
		adapter.setOnLeafTopClickListener(this);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// GridLayoutManager extends LinearLayoutManager, so the cast below works for both. Load
		// more fires when the last completely visible position is the final item, e.g. position 24
		// of 25 items, and repeats on each scroll there, but excuteTask drops calls while a worker
		// is running.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				try {
					if (layoutManager instanceof GridLayoutManager
							|| layoutManager instanceof LinearLayoutManager) {
						int lastVisibleItem = ((LinearLayoutManager) layoutManager)
								.findLastCompletelyVisibleItemPosition();
						int totalItemCount = layoutManager.getItemCount();

						if (lastVisibleItem == (totalItemCount - 1))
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
	}

	private void setUpGridLayoutManager() {
		GridLayoutManager gridLayoutManager = new GridLayoutManager(
				getActivity(), 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int pos) {
				// Header items and Zaker picture items span both grid columns; every other item
				// takes one.
				return adapter.getItemViewType(pos) == AbsPubsListAdapter.VIEW_TYPE_TOP
						|| adapter.getItemViewType(pos) == ZakerPubsListAdapter.VIEW_TYPE_ZAKER_PIC ? 2 : 1;
			}
		});
		layoutManager = gridLayoutManager;
	}

	private void prepareData() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			leafId = bundle.getString("leaf_id");
			leafTitle = bundle.getString("leaf_title");
			leafTypeTitle = bundle.getString("leaf_systitle");
			isRequiredApply = bundle.getBoolean("leaf_require_apply");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (enableGPS)
			initGPS();
		handler = new PubsListHandler();
		// Posted to the swipe layout so the first refresh runs after the view is attached and the
		// spinner can show; it uses the cache-allowed leaf-top task, and isUsable drops it if the
		// fragment is gone by then.
		if (!isRequiredApply)
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					if (isUsable())
						doRefresh(PubsListFragment.TASK_REFRESH_LEAF_TOP);
				}
			});
	}

	/**
	 * The listener and option are reused across views; the client is rebuilt after releaseGPS has
	 * cleared it.
	 */
	private void initGPS() {
		if (pubListBDLocationListener == null)
			pubListBDLocationListener = new PubListBDLocationListener();
		if (locationClientOption == null) {
			locationClientOption = new LocationClientOption();
			locationClientOption.setOpenGps(true);
			locationClientOption.setPriority(2);
			locationClientOption.setCoorType("bd09ll");
			locationClientOption.setAddrType("all");
		}
		if (locationClient == null) {
			locationClient = new LocationClient(cxt);
			locationClient.setLocOption(locationClientOption);
			locationClient.registerLocationListener(pubListBDLocationListener);
		}
	}

	/**
	 * Starts the client on first use; each call asks for one new location, which arrives in
	 * PubListBDLocationListener.
	 */
	private void requestLocation() {
		if (locationClient != null) {
			if (!locationClient.isStarted())
				locationClient.start();
			locationClient.requestLocation();
		}
	}

	/**
	 * The listener is removed before stopping, so no callback reaches this fragment after its view
	 * is destroyed.
	 */
	private void releaseGPS() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(pubListBDLocationListener);
			if (locationClient.isStarted())
				locationClient.stop();
			// a new view makes a new client in initGPS, with the listener registered again
			locationClient = null;
		}
	}

	/**
	 * Every pub gets the same last known location, which may still be null; each pub's article
	 * must be non-null.
	 */
	private void appendLocationInfo(List<PubEntity> pubs) {
		if (pubs != null) {
			for (PubEntity p : pubs) {
				p.article.setLocation(currentBdlocation);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Tears down the receiver and the location client before the view is released, undoing
		// onCreateView and onActivityCreated.
		if (pubListReceiver != null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					pubListReceiver);
		releaseGPS();
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh repeats the GPS-sorted load if that was the last task started; after any
		// other task, including load more, it does a forced two-step refresh.
		if (currentTask == TASK_FILTER_GPS)
			doRefresh(TASK_FILTER_GPS);
		else
			doRefresh(TASK_REFRESH_LEAF_TOP_FORCE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.none_filter:
			doRefresh(TASK_REFRESH_LEAF_TOP_FORCE);
			break;

		case R.id.gps_filter:
			doRefresh(TASK_FILTER_GPS);
			break;

		case R.id.permission_tip:
			sendApplyMessage();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPubItemClicked(PubEntity pub) {
		OpenContentHelper.openPub(getActivity(), pub);
	}

	@Override
	public void onLeafTopClicked(LeafTopEntity leafTop) {
		// Links starting with "http" (which covers "https") open as web pages; anything else is
		// treated as a pub id.
		if (leafTop.link.startsWith("http"))
			OpenContentHelper.openWebLink(getActivity(), leafTop.link);
		else
			OpenContentHelper.open(getActivity(), OpenContentHelper.TYPE_PUB,
					leafTop.link);
	}

	private void sendApplyMessage() {
		// The toast shows at once; the message is then posted on a separate thread and its outcome
		// is not reported back.
		ToastUtils.showShort(cxt, "已发送权限申请");

		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = "该用户向您申请二级频道 " + leafTitle + " 的查看权限，请及时受理。";
				String title = "权限申请";
				MessageCenterManager.postMessage(title, content);
			}
		}).start();
	}

	private void doRefresh(int taskId) {
		// With GPS enabled the task waits for a location fix: it is stored in the listener, which
		// calls excuteTask on arrival. If a worker is already running, the request is dropped.
		if (!swipeRefreshLayout.isRefreshing())
			swipeRefreshLayout.setRefreshing(true);
		if (enableGPS) {
			if (canIRunTask()) {
				pubListBDLocationListener.setTask(taskId);
				requestLocation();
			}
		} else
			excuteTask(taskId, null);
	}

	private void doLoadMore() {
		// The last adapter item's idx is the paging cursor, with spaces encoded as %20 for the
		// URL; nothing loads when the list is empty or ends in a non-pub item.
		List<Object> datas = adapter.getData();
		Object lastItem = null;
		if (datas.size() > 0)
			lastItem = datas.get(datas.size() - 1);
		if (lastItem != null && lastItem instanceof PubEntity)
			excuteTask(TASK_LOADMORE,
					((PubEntity) lastItem).getIdx().replace(" ", "%20"));
	}

	private void excuteTask(int taskId, Object extra) {
		if (canIRunTask()) {
			currentTask = taskId;

			// Swipe stays disabled until the handler re-enables it for the final step of the task.
			swipeRefreshLayout.setEnabled(false);
			curWorkerThread = new PubsListWorkerThread(taskId, extra);
			curWorkerThread.start();
		}
	}

	private boolean canIRunTask() {
		return curWorkerThread == null || !curWorkerThread.isAlive();
	}

	/**
	 * Created in onActivityCreated, so it runs on the main thread; workers hand results over here.
	 * Results arriving after the fragment stops being usable are discarded.
	 */
	private class PubsListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!isUsable()) {
				LogUtil.i(getClass().getSimpleName(), "fragment is not usable");
				return;
			}

			ResultData data = (ResultData) msg.obj;
			List<PubEntity> datas = null;
			switch (msg.what) {
			// A refresh has two steps: leaf-top items first, then pubs. The pubs step runs whether or
			// not the leaf-top step succeeded, and only the pubs step stops the spinner and re-enables
			// swipe.
			case TASK_REFRESH_LEAF_TOP:
				if (ResultManager.isOk(data))
					adapter.setLeafTop((List<LeafTopEntity>) data.getData());
				// Chaining replaces curWorkerThread, so canIRunTask stays false until the pubs
				// step finishes.
				curWorkerThread = new PubsListWorkerThread(
						TASK_REFRESH_PUBS, null);
				curWorkerThread.start();
				break;
			case TASK_REFRESH_PUBS:
			case TASK_REFRESH_PUBS_FORCE:
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
				if (ResultManager.isOk(data)) {
					datas = (List<PubEntity>) data.getData();
					if (enableGPS)
						appendLocationInfo(datas);
					// Replaces the whole list, unlike TASK_LOADMORE, which appends.
					adapter.setPubsData(datas);

					recyclerView.checkIfEmpty();
				}
				break;
			case TASK_REFRESH_LEAF_TOP_FORCE:
				if (ResultManager.isOk(data))
					adapter.setLeafTop((List<LeafTopEntity>) data.getData());
				curWorkerThread = new PubsListWorkerThread(
						TASK_REFRESH_PUBS_FORCE, null);
				curWorkerThread.start();
				break;
			case TASK_LOADMORE:
				swipeRefreshLayout.setEnabled(true);
				if (ResultManager.isOk(data)) {
					datas = (List<PubEntity>) data.getData();
					if (enableGPS)
						appendLocationInfo(datas);
					adapter.appendPosts(datas);
				}
				break;
			// The worker has already attached the location and sorted the list, so the result is
			// shown as it is.
			case TASK_FILTER_GPS:
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
				if (ResultManager.isOk(data)) {
					adapter.setPubsData((List<PubEntity>) data.getData());
				}
				break;
			}
		}
	}

	/**
	 * Runs one cache or network task, then sends a Message whose what is the task id and whose obj
	 * is the ResultData.
	 */
	private class PubsListWorkerThread extends Thread {
		private static final String CACHE_KEY_LEAF_TOP = "leaf_top_";
		private static final String CACHE_KEY_PUBS = "pubs_";
        private static final String CACHE_KEY_LAST_FILTER_ID = "last_filter_";
		/**
		 * Lifetime handed to MsgCache for cached leaf-top and pubs JSON.
		 */
		private static final int CACHE_TIME = 60 * 5;

		/**
		 * Page size for both the first page and each load-more page.
		 */
		private static final int MAX_LOAD_IN_ONCE = 25;

		private int taskId = -1;
		private boolean forceRefresh = false;
		private Object extra = null;

		public PubsListWorkerThread(int taskId, Object extra) {
			super();
			this.taskId = taskId;
			this.extra = extra;
		}

		public void clearCache() {
			MsgCache.get().remove(CACHE_KEY_PUBS + leafId);
		}

		@Override
		public void run() {
			ResultData data = null;
			switch (taskId) {
			// Falls through on purpose: the force cases only set the flag, then share the normal
			// fetch.
			case TASK_REFRESH_LEAF_TOP_FORCE:
				forceRefresh = true;
			case TASK_REFRESH_LEAF_TOP:
				data = doGetLeafTop();
				break;
			case TASK_REFRESH_PUBS_FORCE:
				forceRefresh = true;
			case TASK_REFRESH_PUBS:
				data = doGetPubs();
				break;
			case TASK_LOADMORE:
				data = doLoadMore();
				break;
			case TASK_FILTER_GPS:
				data = doGetAllPub();
				// Location is attached before sorting, so PubEntity's natural ordering can use it.
				if (ResultManager.isOk(data)) {
                    List<PubEntity> pubs = (List<PubEntity>) data.getData();
                    appendLocationInfo(pubs);
                    Collections.sort(pubs);
                }
				break;
			}

			Message msg = new Message();
			msg.what = taskId;
			msg.obj = data;
			handler.sendMessage(msg);
		}

		private ResultData doGetLeafTop() {
			ResultData data = null;
			String jsonStr = "";
			// With forceRefresh the cache is skipped and jsonStr stays "", so a request is always
			// made. On a failed request the failure result from APIHttp is returned unchanged.
			if (!forceRefresh)
				jsonStr = MsgCache.get().getAsString(
						CACHE_KEY_LEAF_TOP + leafId);
			// On a cache hit no request is made, and data is built only from the cached JSON. If
			// parsing fails, a failure is returned.
			if (CommonUtil.isBlank(jsonStr)) {
				String url = String.format("https://api.service.example/iapi/app/limb/leaf/%s/top/", leafId);
				data = APIHttp.get(url);
				if (ResultManager.isOk(data)) {
					jsonStr = (String) data.getData();
					MsgCache.get().put(CACHE_KEY_LEAF_TOP + leafId, jsonStr,
							CACHE_TIME);
				}
			}
			if (!CommonUtil.isBlank(jsonStr)) {
				try {
					JSONArray array = new JSONArray(jsonStr);
					List<LeafTopEntity> leaftops = new ArrayList<LeafTopEntity>();
					int size = array.length();
					LeafTopEntity leaftop = null;
					for (int i = 0; i < size; i++) {
						// optJSONObject gives null for entries that are not objects; that null is
						// passed to getInstanceFromJson.
						leaftop = LeafTopEntity.getInstanceFromJson(array
								.optJSONObject(i));
						leaftops.add(leaftop);
					}
					data = ResultManager.createSuccessData(leaftops);
				} catch (Exception e) {
					e.printStackTrace();
					data = ResultManager.createFailData("");
				}
			}
			return data;
		}

		private ResultData doGetPubs() {
			ResultData data = null;
			String jsonStr = "";
			if (!forceRefresh)
				jsonStr = MsgCache.get(cxt).getAsString(CACHE_KEY_PUBS + leafId);
			// The network is also used when the filter id differs from the one saved with the
			// cache, so a filter change is not served the previous filter's page. The new id is
			// recorded before the request, even if the request fails.
			if (CommonUtil.isBlank(jsonStr) || globalFilterId != ((Integer) MsgCache.get().getAsObject(CACHE_KEY_LAST_FILTER_ID + leafId)).intValue()) {
                MsgCache.get().put(CACHE_KEY_LAST_FILTER_ID + leafId, Integer.valueOf(globalFilterId));
				// First page: the second and fourth slots are "0". The load-more URL uses "2" and
				// the cursor in those slots.
				String url = String.format("https://api.service.example/iapi/app/%s/publication/%s/%s/%s/%s/",
						leafId, "0", MAX_LOAD_IN_ONCE, "0", globalFilterId);
				data = APIHttp.get(url);
				if (ResultManager.isOk(data)) {
					jsonStr = (String) data.getData();
					MsgCache.get(cxt).put(CACHE_KEY_PUBS + leafId, jsonStr,
							CACHE_TIME);
				}
			}
			if (!CommonUtil.isBlank(jsonStr)) {
				try {
					JSONArray array = new JSONArray(jsonStr);
					List<PubEntity> pubs = new ArrayList<PubEntity>();
					int size = array.length();
					PubEntity pub = null;
					for (int i = 0; i < size; i++) {
						pub = PubEntity.getInstanceFromJson(array
								.optJSONObject(i));
						pubs.add(pub);
					}
					data = ResultManager.createSuccessData(pubs);
				} catch (Exception e) {
					e.printStackTrace();
					data = ResultManager.createFailData("");
				}
			}

			return data;
		}

		/**
		 * No caching here; extra is the cursor string built in the outer doLoadMore.
		 */
		private ResultData doLoadMore() {
			String url = String.format("https://api.service.example/iapi/app/%s/publication/%s/%s/%s/%s/", leafId,
					"2", MAX_LOAD_IN_ONCE, extra, globalFilterId);
			ResultData data = APIHttp.get(url);
			if (ResultManager.isOk(data)) {
				try {
					JSONArray array = new JSONArray((String) data.getData());
					List<PubEntity> pubs = new ArrayList<PubEntity>();
					int size = array.length();
					PubEntity pub = null;
					for (int i = 0; i < size; i++) {
						pub = PubEntity.getInstanceFromJson(array
								.optJSONObject(i));
						pubs.add(pub);
					}
					data = ResultManager.createSuccessData(pubs);
				} catch (Exception e) {
					e.printStackTrace();
					data = ResultManager.createFailData("");
				}
			}
			return data;
		}

		/**
		 * Fetches the leaf's full list for the current filter, with no paging or cache. It keeps
		 * APIHttp's own result object and swaps its payload from the JSON string to the parsed
		 * list.
		 */
		private ResultData doGetAllPub() {
			String url = String
					.format("https://api.service.example/iapi/app/leaf/%s/publication/gf/%s/",
							leafId, globalFilterId);
			ResultData data = APIHttp.get(url);
			if (ResultManager.isOk(data)) {
				try {
					JSONArray array = new JSONArray((String) data.getData());
					List<PubEntity> pubs = new ArrayList<PubEntity>();
					int size = array.length();
					PubEntity pub = null;
					for (int i = 0; i < size; i++) {
						pub = PubEntity.getInstanceFromJson(array
								.optJSONObject(i));
						pubs.add(pub);
					}
					data.setData(pubs);
				} catch (Exception e) {
					e.printStackTrace();
					data = ResultManager.createFailData("");
				}
			}
			return data;
		}
	}

	private class PubListBDLocationListener implements BDLocationListener {
		/**
		 * Task to run on the next fix; set by doRefresh before each location request.
		 */
		private int task = -1;

		public PubListBDLocationListener() {
		}

		public void setTask(int task) {
			this.task = task;
		}

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (bdLocation != null) {
				LogUtil.i("",
						bdLocation.getLongitude() + " "
								+ bdLocation.getLatitude());
				// Stored before the task starts, so appendLocationInfo in the worker and handler
				// sees this fix. A null location is ignored and starts no task.
				currentBdlocation = bdLocation;
				if (isUsable())
					excuteTask(task, null);
			}
		}

		@Override
		public void onReceivePoi(BDLocation bdLocation) {

		}
	}
	
	private class PubListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null)
				return;
			
			// With no filter selected nothing happens; otherwise a forced refresh runs, and
			// doGetPubs also detects the new id through the filter id saved beside its cache.
			if(intent.getAction().equals("global_filter_selected_changed")) {
				FilterEntity selectedFilter = FilterManager.getSelectedFilter();
				if (selectedFilter != null) {
					globalFilterId = selectedFilter.id;
					doRefresh(TASK_REFRESH_LEAF_TOP_FORCE);
				}
			}
		}
		
	}
}
