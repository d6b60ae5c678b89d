/*
 * Groups several article images under one title and description, parsed from JSON. Each element of
 * the "images" array is turned into an ArticleImageEntity in array order. When the array is
 * missing, the list stays as the empty one the constructor created.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Article ImageSet
 */
public class ArticleImageSetEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String descr;
    public List<ArticleImageEntity> images;

    public ArticleImageSetEntity() {
        this.title = "";
        this.descr = "";
        this.images = new ArrayList<ArticleImageEntity>();
    }

    /**
     * Returns null only when the input is null; missing id, title or descr keys become "" through
     * optString.
     */
    public static ArticleImageSetEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        ArticleImageSetEntity entity = new ArticleImageSetEntity();
        entity.id = jsonObject.optString("id");
        entity.title = jsonObject.optString("title");
        entity.descr = jsonObject.optString("descr");

        JSONArray images = jsonObject.optJSONArray("images");
        if (images != null) {
            int len = images.length();
            for (int i = 0; i < len; i++) {
                ArticleImageEntity imageEntity = ArticleImageEntity.getInstanceFromJson(images.optJSONObject(i));
                entity.images.add(imageEntity);
            }
        }

        return entity;
    }
}
