/*
 * Loads app configuration from the API into MsgCache under fixed keys and offers cheap getters
 * that read those keys. The theme colour and an initial-data flag live in SharedPreferences
 * instead. refreshAppBaseData sets the order: fetchApp comes first because most later requests
 * need app.id. fetchWebapp must come before fetchDataByWebApp, because hasWebapp reads the cached
 * web-app list to decide which feature refreshes run. The getters return whatever the cache holds,
 * which can be null before the first successful fetch.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.model.AppEntity;
import com.melvalor.appbuild.model.CarouselEntity;
import com.melvalor.appbuild.model.CustomBarEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用数据对象。
 * 缓存的应用基础数据
 */
public class AppData {
	
	/**
	 * Values compared with WebAppEntity.optype in getWebAppListByType.
	 */
	public static final int WEBAPP_INDEPENDENT = 0; // 独有应用
	public static final int WEBAPP_CHANNEL = 1; // 频道应用
	public static final int WEBAPP_USER_CENTER = 2; // 用户中心应用
	
	/**
	 * Each fetch method writes one of these keys, and the matching getter reads it back.
	 */
	private static final String APP_CACHE_KEY = "AppData_app";
	private static final String SHOPS_CACHE_KEY = "AppData_shops";
	private static final String LIMBS_CACHE_KEY = "AppData_limbs";
	private static final String WEBAPPS_CACHE_KEY = "AppData_webapps";
	private static final String WEBAPPS_JSON_CACHE_KEY = "AppData_webapps_json";
	private static final String CUSTOMBAR_CACHE_KEY = "AppData_custombar";
	private static final String CAROUSEL_CACHE_KEY = "AppData_carousel";
	
	/**
	 * SharedPreferences file name and keys for the global colour and the initial-data flag.
	 */
	private static final String APP_GLOBAL_SP = "app_global_sp_data";
	private static final String APP_GLOBAL_COLOR = "app_global_color";
	private static final String APP_GLOBAL_HAVE_INIT_DATA = "app_global_have_init_data";
	
	/**
	 * 刷新应用信息，此接口是取到App各种配置信息的关键，应在适当时调用此方法获取最新信息
	 * @return 刷新信息的返回数据信息
	 */
	public static ResultData fetchApp() {
		
		String url = "https://iapi.appbuild.example/iapi/app/start/";
		ResultData resultData = APIHttp.get(url);

		if (ResultManager.isOk(resultData)){
			try {
				JSONObject job = new JSONObject((String)resultData.getData());
				AppEntity app = AppEntity.getInstanceFromJson(job);
				// An unparsable sidebar colour throws inside the try, which turns the result into
				// a failure and leaves the previous app in the cache.
				setAppGlobalColor(Color.parseColor(app.sideBar.itemBgColor));
				MsgCache.get().put(APP_CACHE_KEY, app);
			} catch (Exception e) {
				e.printStackTrace();
				resultData = ResultManager.createFailData("数据错误");
			}
		}
		
		return resultData;
	}
	
	
	/**
	 * 刷新门店列表
	 * @return 获取门店列表后的返回信息
	 */
	public static ResultData fetchShops() {
		AppEntity app = AppData.getApp();
		// Needs an app already cached by fetchApp, whose id forms part of the URL.
		String url = String.format("https://iapi.appbuild.example/iapi/app/%s/shopstore/", app.id);
		ResultData resultData = APIHttp.get(url);
		if (ResultManager.isOk(resultData)){
			try {
				List<ShopEntity> shops = new ArrayList<ShopEntity>();
				JSONArray jarrary = new JSONArray((String)resultData.getData());
				for (int i = 0, j = jarrary.length(); i < j; i++) {
					ShopEntity shopEntity = ShopEntity.getInstanceFromJson(jarrary.optJSONObject(i));
					shops.add(shopEntity);
				}
				MsgCache.get().put(SHOPS_CACHE_KEY, shops);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}
	
	
	/**
	 * 刷新自定义页面板块列表
	 * @return 获取到页面板块列表后的返回信息
	 */
	public static ResultData fetchLimbs() {
		
		AppEntity app = AppData.getApp();
		String url = String.format("https://iapi.appbuild.example/iapi/app/%s/limb/", app.id);
		ResultData resultData = APIHttp.get(url);
		if (ResultManager.isOk(resultData)){
			try {
				List<LimbEntity> limbs = new ArrayList<LimbEntity>();
				JSONArray jarrary = new JSONArray((String)resultData.getData());
				for (int i = 0, j = jarrary.length(); i < j; i++) {
					LimbEntity limb = LimbEntity.getInstanceFromJson(jarrary.optJSONObject(i));
					limbs.add(limb);
				}
				MsgCache.get().put(LIMBS_CACHE_KEY, limbs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}
	
	
	/**
	 * 刷新应用列表
	 * @return 获取到应用列表后的返回信息
	 */
	public static ResultData fetchWebapp() {
		
		String url = "https://iapi.appbuild.example/iapi/web/app/";
		ResultData resultData = APIHttp.get(url);
		if (ResultManager.isOk(resultData)){
			try {
				//缓存原始json
				String jsonStr = (String)resultData.getData();
				// The raw JSON is cached before parsing, so getWebAppListJsonStr can return the
				// new string even if parsing fails.
				MsgCache.get().put(WEBAPPS_JSON_CACHE_KEY, jsonStr);
				
				List<WebAppEntity> webApps = new ArrayList<WebAppEntity>();
				JSONArray jarrary = new JSONArray(jsonStr);
				for (int i = 0, j = jarrary.length(); i < j; i++) {
					WebAppEntity web = WebAppEntity.getInstanceFromJson(jarrary.optJSONObject(i));
					webApps.add(web);
				}
				MsgCache.get().put(WEBAPPS_CACHE_KEY, webApps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}
	
	/**
	 * 刷新自定义导航栏列表
	 * @return 获取到自定义导航栏列表后的返回信息
	 */
	public static ResultData fetchCustomBar() {
		AppEntity app = AppData.getApp();
		String url = String.format(APIUrls.URL_GET_CUSTOM_BAR_DATA, app.id);
		// Uses WAPIHttp and an APIUrls template instead of APIHttp.
		ResultData resultData = WAPIHttp.get(url);
		if (ResultManager.isOk(resultData)){
			try {
				JSONObject json = new JSONObject((String)resultData.getData());
				
				String bgColor = json.optString("background_color");
				// A blank colour keeps the stored one. Otherwise this runs after fetchApp in
				// refreshAppBaseData, so the bar colour overrides the sidebar colour.
				if(!CommonUtil.isBlank(bgColor)) {
					setAppGlobalColor(Color.parseColor(bgColor));
				}
				
				List<CustomBarEntity> customItems = new ArrayList<CustomBarEntity>();
				JSONArray jsonCustomItems = json.optJSONArray("items");
				// Each element of the "items" array becomes one CustomBarEntity.
				for (int i = 0, j = jsonCustomItems.length(); i < j; i++) {
					CustomBarEntity custom = CustomBarEntity.getInstanceFromJson(jsonCustomItems.optJSONObject(i));
					customItems.add(custom);
				}
				MsgCache.get().put(CUSTOMBAR_CACHE_KEY, customItems);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}
	
	/**
	 * 刷新自定义首屏页面轮播图
	 * @return 获取到首屏页面轮播后的返回信息
	 */
	public static ResultData fetchCarousel() {
		
		AppEntity app = AppData.getApp();
		String url = String.format(APIUrls.URL_GET_CAROUSEL_DATA, app.id);
		ResultData resultData = WAPIHttp.get(url);
		if(ResultManager.isOk(resultData)) {
			try {
				JSONArray ca = new JSONArray((String)resultData.getData());
				List<CarouselEntity> carousel = new ArrayList<CarouselEntity>();
				for (int i = 0, j = ca.length(); i < j; i++) {
					carousel.add(CarouselEntity.getInstanceFromJson(ca.optJSONObject(i)));
				}
				// Cached in server order; getCarouselByType returns the first entry of a given
				// type.
				MsgCache.get().put(CAROUSEL_CACHE_KEY, carousel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}
	
	
	/**
	 * 完整刷新所有的应用基础资料。<br>
	 * 包括获取应用信息、门店列表、页面板块列表、应用列表、轮播图及各应用相关数据。
	 */
	public static void refreshAppBaseData(){
		
		// Its result is ignored. The early return below happens only if no app has ever been
		// cached; after a failed fetch, an older cached app still lets the refresh continue with
		// its id.
		fetchApp();
		//没有应用信息时其余资料无从获取
		if (getApp() == null) {
			return;
		}
		// Each result is ignored, so one failed list does not stop the others.
		fetchShops();
		fetchLimbs();
		fetchWebapp();
		fetchCarousel();
		// Runs after fetchWebapp because hasWebapp reads the freshly cached web-app list.
		fetchDataByWebApp();
		//下载表单和模版文件
		TemplateFileManager.refreshTemplate();
		//所有刷新资料完毕后触发相应事件
		Intent intent = new Intent("app_base_data_has_refreshed");
		// The broadcast is sent whatever the individual fetch results were.
		LocalBroadcastManager.getInstance(MsgApplication.getInstance()).sendBroadcast(intent);
	}
	
	public static ResultData fetchDataByWebApp() {
		// Starts as success so the first enabled step runs, and the chain stops at the first
		// failure. For example, if "diyfuncbar" is enabled and fetchCustomBar fails, the filter,
		// point, permission and group-chat refreshes are skipped. The last attempted result is
		// returned.
		ResultData resultData = ResultManager.createSuccessData(null);
		
		if(hasWebapp("diyfuncbar")) {
			resultData = fetchCustomBar();
		} 
		
		if(ResultManager.isOk(resultData) && hasWebapp("globalfilter")) {
			resultData = FilterManager.refresh();
		}
		
		if(ResultManager.isOk(resultData) && hasWebapp("pointmanage")) {
			resultData = UserPointManager.refresh();
		}
		
		if(ResultManager.isOk(resultData) && hasWebapp("auth_client")) {
			resultData = PermissionManager.refresh();
		}
		
		if(ResultManager.isOk(resultData) && hasWebapp("groupchat")) {
			resultData = IMGroupChatManager.getInstance(MsgApplication.getInstance()).refresh();
		}
		
		return resultData;
	}

	/**
	 * 获取当前App对象。<br>
	 * 
	 * <p>此方法会通过读取缓存来返回App信息，耗时超短，请在需要的时候多次调用此方法，而避免定义全局变量来存储App信息（容易导致错误）。</p>
	 * 
	 */
	public static AppEntity getApp(){
		
		// Null until fetchApp has cached an app.
		return (AppEntity)MsgCache.get().getAsObject(APP_CACHE_KEY);
		
	}
	
	
	/**
	 * 获取门店列表。<br>
	 * 
	 * <p>此方法会通过读取缓存来返回信息，耗时超短，请在需要的时候多次调用此方法。</p>
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static List<ShopEntity> getShops(){
		
		return (List<ShopEntity>)MsgCache.get().getAsObject(SHOPS_CACHE_KEY);
		
	}
	
	
	/**
	 * 获取自定义页面板块列表。<br>
	 * 
	 * <p>此方法会通过读取缓存来返回信息，耗时超短，请在需要的时候多次调用此方法。</p>
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static List<LimbEntity> getLimbs(){
		
		return (List<LimbEntity>)MsgCache.get().getAsObject(LIMBS_CACHE_KEY);
		
	}
	
	/**
	 * 获取应用列表。<br>
	 * 
	 * <p>此方法会通过读取缓存来返回信息，耗时超短，请在需要的时候多次调用此方法。</p>
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static List<WebAppEntity> getWebapps(){
		
		return (List<WebAppEntity>)MsgCache.get().getAsObject(WEBAPPS_CACHE_KEY);
		
	}
	
	/**
	 * 获得自定义导航栏列表。
	 */
	@SuppressWarnings("unchecked")
	public static List<CustomBarEntity> getCustomBars() {
		return (List<CustomBarEntity>)MsgCache.get().getAsObject(CUSTOMBAR_CACHE_KEY);
	}
	
	
	/***
	 * 获得轮播图列表。
	 */
	@SuppressWarnings("unchecked")
	public static List<CarouselEntity> getCarousel() {
		return (List<CarouselEntity>)MsgCache.get().getAsObject(CAROUSEL_CACHE_KEY);
	}
	
	
	/**
	 * 根据类型获取应用列表。
	 * @param type 类型
	 * @return 根据类型获取应用列表
	 */
	public static List<WebAppEntity> getWebAppListByType(int type) {
		// Returns null when no list is cached and an empty list when nothing matches the type.
		List<WebAppEntity> ori = AppData.getWebapps();
		List<WebAppEntity> data = null;
		if (ori == null) {
			return data;
		}
		data = new ArrayList<WebAppEntity>();
		for (WebAppEntity webApp : AppData.getWebapps()) {
			if (type == webApp.optype) {
				data.add(webApp);
			}
		}
		return data;
	}
	
	/**
	 * 根据ID获取应用对象
	 * @param id 应用ID
	 * @return 根据ID获取应用对象
	 */
	public static WebAppEntity getWebAppById(String id) {
		List<WebAppEntity> ori = AppData.getWebapps();
		if (ori == null) {
			return null;
		}
		for (WebAppEntity entity : ori) {
			// id must be non-null; the first match in cached order is returned.
			if (id.equals(entity.id)) {
				return entity;
			}
		}
		return null;
	}
	
	/**
	 * 根据systitle获取应用对象
	 * @param systitle 应用标识
	 * @return 根据systitle获取应用对象
	 */
	public static WebAppEntity getWebAppBySystitle(String systitle) {
        List<WebAppEntity> ori = AppData.getWebapps();
        if (ori == null) {
            return null;
        }
        for (WebAppEntity entity : ori) {
            // systitle must be non-null; the first match is returned.
            if (systitle.equals(entity.systitle)) {
                return entity;
            }
        }
        return null;
    }

	/**
	 * 根据应用标识判断应用是否开通
	 * @param systitle 应用标识
	 * @return 是否开通
	 */
	public static boolean hasWebapp(String systitle) {
		// A blank identifier is never enabled; other identifiers need an exact match.
		if(CommonUtil.isBlank(systitle)) {
			return false;
		}
		List<WebAppEntity> ori = AppData.getWebapps();
		if (ori == null) {
			return false;
		}
		for(WebAppEntity web : ori) {
			if(web.systitle.equals(systitle)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * 获取应用列表返回时的原始json字符串
	 * @return 原始json字符串
	 */
	public static String getWebAppListJsonStr() {
		// Written by fetchWebapp before parsing.
		return MsgCache.get().getAsString(WEBAPPS_JSON_CACHE_KEY);
	}
	
	/**
	 * 根据类型获取轮播图对象。
	 * @param type 类型
	 * @return 轮播图对象
	 */
	public static CarouselEntity getCarouselByType(String type) {
		List<CarouselEntity> ori = AppData.getCarousel();
		if (ori == null) {
			return null;
		}
		for (CarouselEntity carousel : ori) {
			// The first carousel with an equal type wins; null means no match or no cache.
			if(carousel.type.equals(type)) {
				return carousel;
			}
		}
		
		return null;
	}
	
	/**
	 * 设置App全局颜色
	 * @param color 设置App全局颜色
	 */
	private static void setAppGlobalColor(int color) {
		SharedPreferences sp = MsgApplication.getInstance().getSharedPreferences(APP_GLOBAL_SP, Context.MODE_PRIVATE);
		// apply updates the in-memory value at once and writes to disk in the background.
		sp.edit().putInt(APP_GLOBAL_COLOR, color).apply();
	}
	
	/**
	 * 获取App全局颜色（int）。
	 * @return 获取App全局颜色
	 */
	public static int getAppGlobalColor() {
		SharedPreferences sp = MsgApplication.getInstance().getSharedPreferences(APP_GLOBAL_SP, Context.MODE_PRIVATE);
		// Falls back to a fixed grey until fetchApp or fetchCustomBar stores a colour.
		return sp.getInt(APP_GLOBAL_COLOR, Color.parseColor("#999899"));
	}
	
	/**
	 * 启动时，是否下载了初始数据
	 * @return 是否下载了初始数据
	 */
	public static boolean haveInitData() {
		SharedPreferences sp = MsgApplication.getInstance().getSharedPreferences(APP_GLOBAL_SP, Context.MODE_PRIVATE);
		// False until setHaveInitData(true) has been called.
		return sp.getBoolean(APP_GLOBAL_HAVE_INIT_DATA, false);
	}
	
	/**
	 * 设置App是否已下载了初始数据
	 * @param b App是否已下载了初始数据
	 */
	public static void setHaveInitData(boolean b) {
		SharedPreferences sp = MsgApplication.getInstance().getSharedPreferences(APP_GLOBAL_SP, Context.MODE_PRIVATE);
		sp.edit().putBoolean(APP_GLOBAL_HAVE_INIT_DATA, b).apply();
	}
}
