/*
 * Holds one article image: its id, its description and the media file that carries the URL. The
 * constructor defaults keep descr and mediaFile non-null before parsing.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ArticleImageEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String descr;
    public MediaFileEntity mediaFile;

    public ArticleImageEntity() {
        this.descr = "";
        this.mediaFile = new MediaFileEntity();
    }

    public static ArticleImageEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        ArticleImageEntity entity = new ArticleImageEntity();
        entity.id = jsonObject.optString("id");
        entity.descr = jsonObject.optString("descr");

        // When there is no "obj" object, the empty MediaFileEntity from the constructor stays, so
        // mediaFile is not null in that case.
        JSONObject obj = jsonObject.optJSONObject("obj");
        if (obj != null) {
            entity.mediaFile = MediaFileEntity.getInstanceFromJson(obj);
        }

        return entity;
    }
}
