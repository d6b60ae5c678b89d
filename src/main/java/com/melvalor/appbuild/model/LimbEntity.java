/*
 * Builds a serializable limb record from a JSON object, including its icon and its list of leaf
 * records. Each parsed leaf gets a back-reference to this limb, so the two are linked both ways.
 * Leaves are parsed only when a "leafs" array is present.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A missing string key becomes "" through optString. The one exception is shopStoreId, which
 * starts as "" but is then read from "shopstore_id".
 */
public class LimbEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String descr;
    public String shopStoreId = "";
    public IconEntity icon;
    /**
     * Stays null unless the JSON carries a "leafs" array, so callers must check for null before
     * iterating. An empty array gives an empty list instead.
     */
    public List<LeafEntity> leafs;

    public LimbEntity() {
        leafs = null;
        // An empty icon is kept when the JSON has no "icon" object, so icon is non-null after
        // parsing.
        icon = new IconEntity();
    }

    public static LimbEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        LimbEntity entity = new LimbEntity();
        entity.id = json.optString("id");
        entity.title = json.optString("title");
        entity.descr = json.optString("descr");
        entity.shopStoreId = json.optString("shopstore_id");

        JSONObject iconObj = json.optJSONObject("icon");
        if (iconObj != null) {
            entity.icon = IconEntity.getInstanceFromJson(iconObj);
        }

        JSONArray leafs_json_arr = json.optJSONArray("leafs");
        if (leafs_json_arr != null) {
            int len = leafs_json_arr.length();
            entity.leafs = new ArrayList<LeafEntity>();
            for (int i = 0; i < len; i++) {
                JSONObject leaf_json = leafs_json_arr.optJSONObject(i);
                LeafEntity leaf = LeafEntity.getInstanceFromJson(leaf_json);
                // The back-reference is set before the leaf is added, so every leaf in the list
                // points to this limb.
                leaf.limb = entity;
                entity.leafs.add(leaf);
            }
        }
        return entity;
    }


}
