/*
 * Describes one item of a custom navigation bar: type, id, value, title, background colour and
 * icon. getInstanceFromJson reads every field except the colour from JSON, so parsed items keep
 * the constructor's default colour.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CustomBarEntity implements Serializable {
    /**
     * 自定义导航栏entity
     */
    private static final long serialVersionUID = 1L;
    public CustomBarEntity() {
        backgroundColor = "#ffffffff";
        icon = new IconEntity();
        type = "";
        id = "";
        value = "";
        title = "";
    }

    public String backgroundColor;
    public IconEntity icon;
    public String type;
    public String id;
    public String value;
    public String title;

    public static CustomBarEntity getInstanceFromJson(JSONObject json) {
        CustomBarEntity entity = null;
        if (json != null) {
            entity = new CustomBarEntity();
            // A null argument gives null. Otherwise optString turns each missing key into an empty
            // string.
            entity.id = json.optString("id");
            entity.title = json.optString("title");
            entity.value = json.optString("value");
            entity.type = json.optString("type");
            JSONObject iconJsonObject = json.optJSONObject("icon");
            // icon is replaced only when "icon" is an object, so the constructor's one stays otherwise.
            if (iconJsonObject != null) {
                entity.icon = IconEntity.getInstanceFromJson(iconJsonObject);
            }
        }
        return entity;
    }

}
