/*
 * A banner slide: the common widget fields plus a "descr" string, which becomes empty when the key
 * is missing.
 */
package com.melvalor.appbuild.model.custompage;

import org.json.JSONObject;

public class BannerItemEntity extends AbsBaseCustomEntity {
	public String descr = "";
	
	public static BannerItemEntity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		
		BannerItemEntity res = new BannerItemEntity();
		setInstanceFromJson(json, res);
		res.descr = json.optString("descr");
		
		return res;
	}
}
