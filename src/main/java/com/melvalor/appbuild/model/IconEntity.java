/*
 * Holds an icon's id, description and the image URLs for its normal and selected states, each
 * starting empty.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class IconEntity implements Serializable {
    /**
     * 图标Entity
     */
    private static final long serialVersionUID = 1L;

    public IconEntity() {
        normalUrl = "";
        selectedUrl = "";
        descr = "";
        id = "";
    }

    public String normalUrl;// 正常状态下地址
    public String selectedUrl;// 选中状态下地址
    public String descr;// 描述信息

    public String id;// 图标id

    public static IconEntity getInstanceFromJson(JSONObject json) {
        IconEntity entity = null;
        if (json != null) {
            entity = new IconEntity();
            entity.id = json.optString("id");
            // The JSON uses the snake_case keys normal_url and selected_url for the camel-case URL
            // fields; a missing key yields an empty string.
            entity.normalUrl = json.optString("normal_url");
            entity.selectedUrl = json.optString("selected_url");
            entity.descr = json.optString("descr");
        }
        return entity;
    }
}
