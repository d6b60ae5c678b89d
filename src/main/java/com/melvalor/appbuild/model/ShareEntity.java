/*
 * Share record parsed from JSON. It links a master user, the sharing user (opMaster) and an
 * article, and keeps the creation and read times. Both times pass through CommonUtil.getFormatTime
 * in their setters. The raw JSON text is kept in json.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareEntity implements Serializable {

    private static final String TAG = "ShareEntity";

    public String id;
    /**
     * Null unless the JSON has a "master" object, whereas opMaster starts as an empty user.
     */
    public UserEntity master;

    /**
     * Null unless an "article" object is present.
     */
    public ArticleEntity article;

    private String ctime;

    private String readTime;

    public String json = "";

    public UserEntity opMaster = new UserEntity();//分享人


    public ShareEntity() {
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = CommonUtil.getFormatTime(ctime);
    }

    public String getReadTime() {
        return readTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = CommonUtil.getFormatTime(readTime);
    }

    /**
     * The time setters are used here so that stored values are already formatted.
     */
    public static ShareEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        ShareEntity entity = new ShareEntity();
        entity.id = json.optString("id");
        entity.setCtime(json.optString("ctime"));
        entity.setReadTime(json.optString("readtime"));

        entity.json = json.toString();

        JSONObject opMaster = json.optJSONObject("op_master");
        if (opMaster != null) {
            entity.opMaster = UserEntity.getInstanceFromJson(opMaster);
        }

        JSONObject master = json.optJSONObject("master");
        if (master != null) {
            entity.master = UserEntity.getInstanceFromJson(master);
        }

        JSONObject article_json = json.optJSONObject("article");
        if (article_json != null) {
            entity.article = ArticleEntity.getInstanceFromJson(article_json);
        }
        return entity;
    }
}
