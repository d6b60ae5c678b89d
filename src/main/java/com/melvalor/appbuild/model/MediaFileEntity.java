/*
 * Serializable pair of a media URL and a title, read from JSON. Missing keys leave empty strings.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MediaFileEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public String url = "";
    public String title = "";

    public static MediaFileEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        MediaFileEntity entity = new MediaFileEntity();
        entity.title = json.optString("title");
        entity.url = json.optString("url");
        return entity;
    }
}
