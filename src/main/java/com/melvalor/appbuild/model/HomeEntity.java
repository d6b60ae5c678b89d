/*
 * Describes one home-page entry: title, layout kind, address, parameters and icon, with the
 * constants naming layout kinds. getInstanceFromJson fills it from JSON and supplies fallbacks for
 * a blank title and kind.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class HomeEntity implements Serializable {
	/**
	 * 首页Entity
	 */
	private static final long serialVersionUID = 1L;
	public String id;
	public String title;// 菜单标题
	public String kind;// 首页类型
	public String addr;// 页面定位地址
	public String params;// 传递参数
	public IconEntity icon;// 图标信息
	public static final String WEBAPP="webapp";
	public static final String LIMB = "limb";// 蚂蟥样式
	public static final String STAND = "stand";// 支干样式
	public static final String CUSTOM_PAGE = "diypage";// 自定义页面样式
	public static final String WIN8="win8";



	public HomeEntity() {
		id = "";
		title = "";
		kind = "";
		addr = "";
		params = "";
		icon = new IconEntity();
	}

	public static HomeEntity getInstanceFromJson(JSONObject json) {
		HomeEntity entity = null;
		if (json != null) {
			entity = new HomeEntity();
			entity.id = json.optString("id");
			entity.title = json.optString("title");
			// A blank title becomes a fixed home-page label, and below a blank kind becomes STAND,
			// so an entry without these keys still gets a title and a layout.
			if (CommonUtil.isBlank(entity.title)) {
				entity.title = "首页";
			}
			entity.kind = json.optString("kind");
			if (CommonUtil.isBlank(entity.kind)) {
				entity.kind = STAND;
			}
			entity.addr = json.optString("addr");
			entity.params = json.optString("params");
			// The icon is replaced only when the JSON holds an object under "icon".
			JSONObject iconJsonObject = json.optJSONObject("icon");
			if (iconJsonObject != null) {
				entity.icon = IconEntity.getInstanceFromJson(iconJsonObject);
			}
		}
		return entity;
	}
}
