/*
 * Caches the app's global filter options and the user's selected option in MsgCache. refresh
 * downloads the filter list for the current app id and overwrites the cached list. getFilters,
 * getSelectedFilter and setSelectedFilter only read and write the cache and make no network calls.
 * hasGPS and enableGlobalFilter answer whether location matching and the filter feature are
 * available.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.location.LocationManager;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.FilterEntity;
import com.melvalor.appbuild.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 全局筛选：缓存筛选项列表和当前选中的筛选项
 */
public class FilterManager {

	private static final String FILTERS_CACHE_KEY = "FilterManager_filters";
	private static final String SELECTED_FILTER_CACHE_KEY = "FilterManager_selected_filter";

	/**
	 * 刷新全局筛选项列表
	 * @return 获取筛选项列表后的返回信息
	 */
	public static ResultData refresh() {
		String url = String.format(APIUrls.URL_GET_FILTER, AppData.getApp().id);
		ResultData resultData = APIHttp.get(url);
		if (ResultManager.isOk(resultData)) {
			try {
				List<FilterEntity> filters = new ArrayList<FilterEntity>();
				JSONArray jarray = new JSONArray((String) resultData.getData());
				for (int i = 0, j = jarray.length(); i < j; i++) {
					filters.add(FilterEntity.getInstanceFromJson(jarray.optJSONObject(i)));
				}
				// Written only after the whole array has parsed. A JSONException keeps the older
				// list, and the response is still returned as received.
				MsgCache.get().put(FILTERS_CACHE_KEY, filters);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}

	/**
	 * 获取筛选项列表（第一级），没有缓存时为null
	 */
	@SuppressWarnings("unchecked")
	public static List<FilterEntity> getFilters() {
		return (List<FilterEntity>) MsgCache.get().getAsObject(FILTERS_CACHE_KEY);
	}

	/**
	 * 获取当前选中的筛选项，没有选中时为null
	 */
	public static FilterEntity getSelectedFilter() {
		return (FilterEntity) MsgCache.get().getAsObject(SELECTED_FILTER_CACHE_KEY);
	}

	public static void setSelectedFilter(FilterEntity filter) {
		// Stored under one fixed key, so a single selection is shared by every screen.
		MsgCache.get().put(SELECTED_FILTER_CACHE_KEY, filter);
	}

	/**
	 * 设备是否有GPS，有时筛选页可按当前位置匹配筛选项
	 */
	public static boolean hasGPS() {
		LocationManager lm = (LocationManager) MsgApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		// getAllProviders lists providers whether they are enabled or not. This tells whether the
		// device has a GPS provider, not whether GPS is switched on.
		return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 是否开通全局筛选应用
	 */
	public static boolean enableGlobalFilter() {
		// Depends only on whether the app's web app list contains "globalfilter".
		return AppData.hasWebapp("globalfilter");
	}
}
