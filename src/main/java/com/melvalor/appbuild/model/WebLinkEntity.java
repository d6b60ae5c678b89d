/*
 * Holds one web link (id, descr, url) read from a JSON object. Missing keys become empty strings.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 网络链接在最大APP中的实体 
 */
public class WebLinkEntity implements Serializable {
	// descr 链接标题 id 链接ID url 链接url
	private static final long serialVersionUID = 1L;
	public String id;
	public String descr;
	public String url;
	
	
	/**
	 * Returns null for a null argument, so callers must check the result.
	 */
	public static WebLinkEntity getInstanceFromJson(JSONObject json){
		if(json == null)return null;
		
		WebLinkEntity res = new WebLinkEntity();
		
		res.id = json.optString("id");
		res.descr = json.optString("descr");
		res.url = json.optString("url");
		
		return res;
	}
	
}
