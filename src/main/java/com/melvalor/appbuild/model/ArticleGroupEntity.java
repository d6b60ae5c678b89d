/*
 * Describes an article group parsed from JSON and holds a list of articles in memory.
 * getInstanceFromJson sets only id, title and the two flags. The article list starts empty and is
 * filled through the live list that getArticles returns.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Article Group
 */
public class ArticleGroupEntity implements Serializable {

    public String id;       //文章分组标识符
    public String title;    //文章分组标题
    public boolean isDefault = false;   //是否默认分组
    public boolean isSystem = false;

    private List<ArticleEntity> articles = null;

    public ArticleGroupEntity() {

        articles = new ArrayList<ArticleEntity>();
    }

    /**
     * Returns the list itself, so callers add articles to it directly and getArticleNum counts
     * them.
     */
    public List<ArticleEntity> getArticles() {

        return articles;

    }

    public int getArticleNum() {
        return articles.size();
    }


    public static ArticleGroupEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        ArticleGroupEntity entity = new ArticleGroupEntity();
        entity.id = jsonObject.optString("id");
        entity.title = jsonObject.optString("title");
        entity.isDefault = jsonObject.optBoolean("is_default");
        entity.isSystem = jsonObject.optBoolean("systype");
        // A default group always carries this fixed title, which replaces the server's title.
        if (entity.isDefault) entity.title = "我的收藏";
        return entity;
    }

}
