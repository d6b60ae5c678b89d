/*
 * A page widget: the common fields plus its title text, column count and home-page flag. Missing
 * keys give "", 0 and false.
 */
package com.melvalor.appbuild.model.custompage;

import org.json.JSONObject;

public class PageEntity extends AbsBaseCustomEntity {
	public String text = "";
	public int column;
	public boolean isHome;
	
	public static PageEntity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		
		PageEntity res = new PageEntity();
		
		setInstanceFromJson(json, res);

		res.column = json.optInt("column");
		res.text = json.optString("text");
		res.isHome = json.optBoolean("is_home");
		
		return res;
	}
}
