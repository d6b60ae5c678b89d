package com.melvalor.appbuild.model.custompage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A banner widget that holds its rotation interval and its slide items, in addition to the common
 * fields. The slides are read from "items", separate from the inherited controls list.
 */
public class BannerEntity extends AbsBaseCustomEntity {
	public static int DEFAULT_INTERVAL = 3000;
	
	public int interval = DEFAULT_INTERVAL;
	
	public int getInterval(){
		// An interval of 0 is treated as unset, e.g. "interval": 0 in the JSON yields 3000 here.
		return interval == 0 ? DEFAULT_INTERVAL : interval;
	}
	
	public List<BannerItemEntity> banners = new ArrayList<BannerItemEntity>();
	
	public static BannerEntity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		
		BannerEntity res = new BannerEntity();
		
		setInstanceFromJson(json, res);
		
		// A missing "interval" key gives 3000; an explicit 0 is stored and only replaced by
		// getInterval.
		res.interval = json.optInt("interval",DEFAULT_INTERVAL);
		
		JSONArray objBanners = json.optJSONArray("items");
		
		if(objBanners != null && objBanners.length() > 0){
			for (int i = 0; i < objBanners.length(); i++) {
				// Items are added in array order.
				BannerItemEntity banner = BannerItemEntity.getInstanceFromJson(objBanners.optJSONObject(i));
				res.banners.add(banner);
			}
		}
		
		return res;
	}
}
