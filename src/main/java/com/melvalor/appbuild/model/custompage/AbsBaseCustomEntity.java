/*
 * Shared base for the custom-page widget tree: pages, grids, modules, banners and leaf content.
 * Each subclass's getInstanceFromJson creates its own instance and first calls
 * setInstanceFromJson, which fills the common action, position, padding, grid-position and
 * background fields. It also builds the child controls list. Because that method calls the
 * subclass factories again for each child, a whole nested "controls" JSON tree is parsed
 * recursively into AbsBaseCustomEntity objects.
 */
package com.melvalor.appbuild.model.custompage;

import com.melvalor.appbuild.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbsBaseCustomEntity {
	public static final String ACTION_TYPE_CLICK = "action_click";
	public static final String ACTION_OPEN_CUSTOM_PAGE = "open_diy_page";
	public static final String ACTION_OPEN_WEB_APP = "open_web_app";
	public static final String ACTION_OPEN_WEB_LINK = "open_link";
	public static final String ACTION_OPEN_LEAF = "open_leaf";
	public static final String ACTION_OPEN_BASE = "open_base";
	public static final String ACTION_OPEN_PUB = "open_pub";
	
	public static final String POS_LEFT = "left";
	public static final String POS_TOP = "top";
	public static final String POS_BOTTOM = "bottom";
	public static final String POS_RIGHT = "right";
	public static final String POS_CENTER = "center";
	
	public static final String WIDGET_TYPE_PAGE = "Page";
	public static final String WIDGET_TYPE_GRID = "Grid";
	public static final String WIDGET_TYPE_MODULE = "Module";
	public static final String WIDGET_TYPE_BANNER = "Banner";
	public static final String WIDGET_TYPE_BANNER_ITEM = "BannerItem";
	public static final String WIDGET_TYPE_LEAFCONTENT = "LeafContent";
	public static final String WIDGET_TYPE_MODULE2 = "Module2";
	
	/**
	 * Stays -1 when the JSON has no "id", so -1 marks an entity without a server id.
	 */
	public int id = -1;
	
	/**
	 * The action fields change only when the JSON has an "action" object; otherwise actionId stays
	 * -1 and the strings stay empty.
	 */
	public int actionId = -1;
	public String actionClick = "";
	public String actionValue = "";
	public String actionData = "";
	
	public String type = "";
	
	//Position
	public int posHeight;
	public int posWidth;
	public int posTop;
	public int posLeft;
	
	//padding
	public double pBottom;
	public double pTop;
	public double pLeft;
	public double pRight;
	
	//gridPosition
	public int gridColumn;
	public int gridColumnSpan;
	public int gridRow;
	public int gridRowSpan;
	
	private String bgColor = "";
	public String bgImgUrl = "";
	
	/**
	 * A blank bg_color falls back to "#00000000", a fully transparent ARGB color, so callers
	 * always get a color string they can parse.
	 */
	public String getBgColor(){
		return CommonUtil.isBlank(bgColor) ? "#00000000" : bgColor;
	}
	
	/**
	 * Child widgets in JSON array order; unknown child types are left out, so this list can be
	 * shorter than the JSON array.
	 */
	public List<AbsBaseCustomEntity> controls = new ArrayList<AbsBaseCustomEntity>();
	
	/**
	 * Does nothing if either argument is null. Any sub-object that is absent leaves its fields at
	 * their defaults.
	 */
	protected static void setInstanceFromJson(JSONObject json,AbsBaseCustomEntity entity){
		if(json == null || entity == null)return ;

		JSONObject objAction = json.optJSONObject("action");
		
		if(objAction != null){
			entity.actionId = objAction.optInt("id",-1);
			entity.actionClick = objAction.optString("click");
			entity.actionValue = objAction.optString("value");
			entity.actionData = objAction.optString("arg");
		}
		
		JSONObject objPosition = json.optJSONObject("position");
		if(objPosition != null){
			entity.posHeight = objPosition.optInt("height");
			entity.posWidth = objPosition.optInt("width");
			entity.posTop = objPosition.optInt("top");
			entity.posLeft = objPosition.optInt("left");
		}
		
		JSONObject objPadding = json.optJSONObject("padding");
		if(objPadding != null){
			// optDouble without a fallback gives NaN for a missing key, so padding values can be
			// NaN, unlike the position ints, which become 0.
			entity.pBottom = objPadding.optDouble("bottom");
			entity.pTop = objPadding.optDouble("top");
			entity.pLeft = objPadding.optDouble("left");
			entity.pRight = objPadding.optDouble("right");
		}
		
		JSONObject objGridPos = json.optJSONObject("grid_position");
		if(objGridPos != null){
			entity.gridColumn = objGridPos.optInt("column");
			entity.gridColumnSpan = objGridPos.optInt("column_span");
			entity.gridRow = objGridPos.optInt("row");
			entity.gridRowSpan = objGridPos.optInt("row_span");
		}
		
		JSONArray controls = json.optJSONArray("controls");
		
		if(controls != null && controls.length() > 0){
			for (int i = 0; i < controls.length(); i++) {
				JSONObject objCtrl = controls.optJSONObject(i);
				if(objCtrl != null){
					// The child's "type" string picks the concrete subclass; each factory then
					// parses that child's own children in turn.
					String type = objCtrl.optString("type");
					
					AbsBaseCustomEntity control = null;
					
					if(type.equals(WIDGET_TYPE_BANNER))
						control = BannerEntity.getInstanceFromJson(objCtrl);
					else if(type.equals(WIDGET_TYPE_BANNER_ITEM))
						control = BannerItemEntity.getInstanceFromJson(objCtrl);
					else if(type.equals(WIDGET_TYPE_GRID))
						control = GridEntity.getInstanceFromJson(objCtrl);
					else if(type.equals(WIDGET_TYPE_LEAFCONTENT))
						control = LeafContentEntity.getInstanceFromJson(objCtrl);
					else if(type.equals(WIDGET_TYPE_MODULE))
						control = ModuleEntity.getInstanceFromJson(objCtrl);
					else if (type.equals(WIDGET_TYPE_MODULE2))
						control = Module2Entity.getInstanceFromJson(objCtrl);
					else if(type.equals(WIDGET_TYPE_PAGE))
						control = PageEntity.getInstanceFromJson(objCtrl);
					
					// Types that match no widget constant leave control null, and those children
					// are skipped.
					if(control != null)
						entity.controls.add(control);
				}
			}
		}
		
		
		// Read after the children, so these fields belong to this entity alone; id falls back to
		// -1 when missing.
		entity.id = json.optInt("id",-1);
		entity.type = json.optString("type");
		entity.bgColor = json.optString("bg_color");
		entity.bgImgUrl = json.optString("bg_img");
	}
}
