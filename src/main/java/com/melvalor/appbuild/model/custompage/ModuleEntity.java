/*
 * A text-and-icon module widget that turns the server's alignment words into Android Gravity flags
 * for the title and the icon. Parsing fills the strings first. Then calculateGravity combines each
 * vertical/horizontal pair, so the gravity fields are correct only after getInstanceFromJson has
 * run.
 */
package com.melvalor.appbuild.model.custompage;

import android.view.Gravity;

import org.json.JSONObject;

public class ModuleEntity extends AbsBaseCustomEntity{
	public String text = "";
	public int fontSize;
	public String fontColor = "#000000";
	public String iconUrl = "";
	public double iconHeight;
	public double iconWidth;
	public int iconLayoutGravity;
	public int titleLayoutGravity;
	
	
	public String txtVertical = "";
	public String txthorizontal = "";
	public String iconVertical = "";
	public String iconhorizontal = "";
	
	public static ModuleEntity getInstanceFromJson(JSONObject json){
		if(json == null) return null;
		ModuleEntity res = new ModuleEntity();
		setInstanceFromJson(json, res);
		
		res.text = json.optString("text");
		res.fontSize = json.optInt("font_size");
		// A missing "font_color" replaces the "#000000" default with an empty string.
		res.fontColor = json.optString("font_color");
		// Reads "icon" as a plain URL string; if "icon" is an object, the block below overwrites
		// iconUrl with its "url".
		res.iconUrl = json.optString("icon");
		res.txtVertical = json.optString("vertical_text_alignment");
		res.txthorizontal = json.optString("horizontal_text_alignment");
		res.iconVertical = json.optString("vertical_icon_alignment");
		res.iconhorizontal = json.optString("horizontal_icon_alignment");
		
		JSONObject objIcon = json.optJSONObject("icon");
		
		if(objIcon != null){
			res.iconUrl = objIcon.optString("url");
			// Icon width and height are NaN when the icon object lacks those keys.
			res.iconWidth = objIcon.optDouble("width");
			res.iconHeight = objIcon.optDouble("height");
		}
		res.iconLayoutGravity = calculateGravity(res.iconVertical,res.iconhorizontal);
		res.titleLayoutGravity = calculateGravity(res.txtVertical,res.txthorizontal);
		return res;
	}
	
	
	/**
	 * An empty or unrecognised word keeps Gravity.CENTER for that axis; e.g. "top" and "left" give
	 * Gravity.TOP | Gravity.LEFT.
	 */
	private static int calculateGravity(String vertical,String horizontal){
		int VGravity = Gravity.CENTER;
		int HGravity = Gravity.CENTER;
		if(vertical.equals(POS_TOP))VGravity = Gravity.TOP;
		else if(vertical.equals(POS_BOTTOM))VGravity = Gravity.BOTTOM;
		else if(vertical.equals(POS_CENTER))VGravity = Gravity.CENTER;
		
		if(horizontal.equals(POS_LEFT))HGravity = Gravity.LEFT;
		else if(horizontal.equals(POS_RIGHT))HGravity = Gravity.RIGHT;
		else if(horizontal.equals(POS_CENTER))HGravity = Gravity.CENTER;
		
		return VGravity|HGravity;
	}
}
