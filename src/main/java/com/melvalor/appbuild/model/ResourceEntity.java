/*
 * Resource record parsed from JSON. Its URL and title are taken from a nested "obj" object.
 * getThumbnailUrl picks the image to show, falling back to the full URL for images that have no
 * thumbnail.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class ResourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String type;
    public String descr;
    public String thumbnail;
    public String url;
    public String title;

    public ResourceEntity() {

    }

    /**
     * type must be non-null. The parser always sets it ("" when the key is absent). An image with
     * a blank thumbnail returns url; any other type returns thumbnail as is, even if blank.
     */
    public String getThumbnailUrl() {
        if (type.equals("image")) {
            return CommonUtil.isBlank(thumbnail) ? url : thumbnail;
        } else {
            return thumbnail;
        }
    }

    public static ResourceEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        ResourceEntity entity = new ResourceEntity();
        entity.id = json.optString("id");
        entity.type = json.optString("type");
        entity.descr = json.optString("descr");
        entity.thumbnail = json.optString("thumbnail");

        JSONObject obj = json.optJSONObject("obj");
        // url and title remain null when "obj" is missing.
        if (obj != null) {
            entity.url = obj.optString("url");
            entity.title = obj.optString("title");
        }
        return entity;
    }
}
