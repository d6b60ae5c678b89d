/*
 * A widget that wraps one LeafEntity, built from the "leaf" JSON object after the common fields
 * are filled.
 */
package com.melvalor.appbuild.model.custompage;

import com.melvalor.appbuild.model.LeafEntity;

import org.json.JSONObject;

public class LeafContentEntity extends AbsBaseCustomEntity {
	public LeafEntity leaf = null;
	
	public static LeafContentEntity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		
		LeafContentEntity res = new LeafContentEntity();
		
		setInstanceFromJson(json, res);
		
		JSONObject objLeaf = json.optJSONObject("leaf");
		
		// leaf stays null when "leaf" is missing or is not an object.
		if(objLeaf != null)
			res.leaf = LeafEntity.getInstanceFromJson(objLeaf);
		
		return res;
	}
}
