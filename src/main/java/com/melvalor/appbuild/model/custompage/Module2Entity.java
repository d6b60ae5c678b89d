/*
 * A content or product card widget with kind, description, text, price and thumbnail strings. Its
 * kind is compared against the "zx" and "ds" constants.
 */
package com.melvalor.appbuild.model.custompage;

import org.json.JSONObject;

public class Module2Entity extends AbsBaseCustomEntity {
	public static final String  BUSINESS_KIND_ZX = "zx";
	public static final String  BUSINESS_KIND_DS = "ds";
	public String kind = "";
	public String descr = "";
	public String text = "";
	public String price = "";
	public String thumbnail = "";
	
	public static Module2Entity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		Module2Entity res = new Module2Entity();
		setInstanceFromJson(json, res);
		res.kind = json.optString("kind");
		// descr and price are trimmed, so surrounding whitespace from the server never reaches the
		// view; text is kept as sent.
		res.descr = json.optString("descr").trim();
		res.text = json.optString("text");
		res.price = json.optString("price").trim();
		res.thumbnail = json.optString("thumbnail");
		return res;
	}
}
