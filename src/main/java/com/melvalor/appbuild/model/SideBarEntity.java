/*
 * Sidebar settings parsed from JSON. A blank kind falls back to LEFT, and a blank selected
 * background colour falls back to a fixed grey. LEFT, BOTTOM and BARE are the named kind values.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SideBarEntity implements Serializable {

    public static final String LEFT = "left";
    public static final String BOTTOM = "bottom";
    public static final String BARE = "bare";
    private static final long serialVersionUID = 1L;
    /**
     * Read from the "sub" boolean key; false when absent.
     */
    public boolean sub;
    public String id = "";
    public String kind = "";
    public int subCount = 0;
    public String itemBgColor = "";
    public boolean isHideLimb;
    public static final String DEFAULT_ITEM_BG_COLOR = "#999899";

    public SideBarEntity() {
    }

    public static SideBarEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        SideBarEntity entity = new SideBarEntity();
        entity.id = json.optString("id");
        entity.kind = json.optString("kind");
        if (CommonUtil.isBlank(entity.kind)) {
            entity.kind = LEFT;
        }
        entity.sub = json.optBoolean("sub");
        entity.isHideLimb = json.optBoolean("hide_limb");
        // Read from "selected_bgcolor" and replaced by DEFAULT_ITEM_BG_COLOR below when blank.
        entity.itemBgColor = json.optString("selected_bgcolor");
        entity.subCount = json.optInt("sub_count");

        if (CommonUtil.isBlank(entity.itemBgColor)) {
            entity.itemBgColor = DEFAULT_ITEM_BG_COLOR;
        }
        return entity;
    }
}
