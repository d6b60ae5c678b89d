/*
 * A grid widget: the common fields plus its row and column counts. Each count is 0 when its key is
 * missing.
 */
package com.melvalor.appbuild.model.custompage;

import org.json.JSONObject;

public class GridEntity extends AbsBaseCustomEntity {
	public int rows;
	public int columns;
	
	public static GridEntity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		
		GridEntity res = new GridEntity();
		
		setInstanceFromJson(json, res);
		
		res.rows = json.optInt("rows");
		res.columns = json.optInt("columns");
		
		return res;
	}
}
