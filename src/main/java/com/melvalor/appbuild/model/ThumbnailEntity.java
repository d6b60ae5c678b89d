/*
 * Thumbnail id and URL parsed from JSON.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ThumbnailEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String url = "";

    public static ThumbnailEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        ThumbnailEntity entity = new ThumbnailEntity();
        // The id is read as an int and turned into text, so a missing or non-numeric id becomes
        // "0".
        entity.id = json.optInt("id")+"";
        entity.url = json.optString("url");
        return entity;
    }
}
