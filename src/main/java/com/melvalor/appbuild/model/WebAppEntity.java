/*
 * Holds one web application entry built from a server JSON object, together with its icon and its
 * list of CtypeEntity items. getInstanceFromJson is the way the private url and titleClient get
 * set, because no setters exist for them. Callers then read the address through getUrl, which tags
 * it with the app's channel, or through getOriUrl for the stored address unchanged. getCustomTitle
 * picks the client title over the plain title.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络应用在最大APP中的实体 
 */
public class WebAppEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String adv;
	public String descr;
	public boolean iscommend;
	public int ordercount;
	private String url;
	public String title;
	public String systitle;
	private String titleClient;
	public boolean iscustom;
	public boolean issystype;
	public boolean isRequireLogin;
	public IconEntity icon;

	public String id;
	public int optype;//网络应用类型
	public List<CtypeEntity> ctypes = null;
	
	
	/**
	 * Starts ctypes and icon as non-null objects, so callers can read them even when the JSON has
	 * no ctypes or logo.
	 */
	public WebAppEntity(){
		super();
		ctypes = new ArrayList<CtypeEntity>();
		icon = new IconEntity();
	}
	
	/**
	 * Appends the "channel" meta-data as a channel_id query parameter, after any the address already
	 * has. getOriUrl returns the address without it.
	 */
	public String getUrl() {
		// The channel value comes from the application's "channel" meta-data on every call; it is
		// not cached here.
		String channel = MsgApplication.getInstance().getMetaData("channel");
		String channelUrl = url;
		channelUrl += (channelUrl.contains("?") ? "&" : "?") + "channel_id=" + channel;
		return channelUrl;
	}
	
	public String getOriUrl(){
		return url;
	}

	/**
	 * Returns title_client when it is not blank, otherwise title.
	 */
	public String getCustomTitle(){
		return (!CommonUtil.isBlank(titleClient))?titleClient:title;
	}
	
	public static WebAppEntity getInstanceFromJson(JSONObject json){
		if(json == null)return null;
		
		WebAppEntity res = new WebAppEntity();
		
		res.adv = json.optString("adv");
		res.descr = json.optString("descr");
		res.iscommend = json.optBoolean("iscommend");
		res.ordercount = json.optInt("ordercount");
		res.url = json.optString("url");
		res.title = json.optString("title");
		res.systitle = json.optString("systitle");
		res.titleClient = json.optString("title_client");
		res.iscustom = json.optBoolean("iscustom");
		res.issystype = json.optBoolean("issystype");
		res.isRequireLogin = json.optBoolean("requirelogin");
		res.id = json.optString("id");
		res.optype = json.optInt("optype");
		
		// When the JSON has no "logo" object, icon keeps the empty IconEntity from the
		// constructor.
		JSONObject objLogo = json.optJSONObject("logo");
		
		if(objLogo != null)
			res.icon = IconEntity.getInstanceFromJson(objLogo);
		
		JSONArray objCtypes = json.optJSONArray("ctypes");
		
		// Each element of "ctypes" is added in array order, so the list keeps the server's order.
		if(objCtypes != null){
			for (int i = 0; i < objCtypes.length(); i++) {
				
				CtypeEntity ctypeEntity = CtypeEntity.getInstanceFromJson(objCtypes.optJSONObject(i));
				res.ctypes.add(ctypeEntity);
			}
		}
		
		return res;
	}
	
	public class Logo implements Serializable{
		private static final long serialVersionUID = 1L;
		public String logo60;
		public String logo320;
		public String logo100;
	}
}
