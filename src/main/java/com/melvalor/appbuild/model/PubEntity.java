/*
 * Publication record parsed from JSON. It holds an article, approval state, limb and leaf ids, and
 * the idx, ctime and utime fields. The three time-like fields go through CommonUtil.getFormatTime
 * in their setters, and the parser uses those setters. compareTo orders publications by article
 * distance, with non-positive distances sorted last.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class PubEntity implements Comparable<PubEntity>, Serializable {

    private static final String TAG = "PubEntity";

    private static final long serialVersionUID = 1L;

    public String idx;

    private String utime;
    private String ctime;

    public boolean isPush;
    public String descr;
    public String approveDescr;
    public ArticleEntity article;
    public String pubId;



    public String leafId;
    public String limbId;
    public int approve;

    public String json;

    public PubEntity() {
    }

    /**
     * idx is formatted like a time value when set, just as ctime and utime are.
     */
    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = CommonUtil.getFormatTime(idx);
    }

    public String getUtime() {
        return utime;
    }

    public void setUtime(String utime) {
        this.utime = CommonUtil.getFormatTime(utime);
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = CommonUtil.getFormatTime(ctime);
    }

    /**
     * Both entries need an article, since distance is read from it. A distance that truncates to 0
     * or below becomes Integer.MAX_VALUE, so 0 against 120 gives MAX_VALUE - 120, which is
     * positive, and the zero-distance entry sorts after. Two such entries compare equal.
     */
    @Override
    public int compareTo(PubEntity another) {
        int thisDist = (int) this.article.distance <= 0 ? Integer.MAX_VALUE : (int) this.article.distance;
        int anotherDist = (int) another.article.distance <= 0 ? Integer.MAX_VALUE : (int) another.article.distance;
        return thisDist - anotherDist;
    }

    public static PubEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        PubEntity entity = new PubEntity();
        entity.pubId = json.optString("id");
        entity.setIdx(json.optString("idx"));
        // The null default makes descr and approveDescr null, not "", when their keys are absent.
        entity.descr = json.optString("descr", null);
        entity.approveDescr = json.optString("approve_desc", null);
        entity.isPush = json.optBoolean("push");
        entity.approve = json.optInt("approve");

        entity.limbId = json.optString("limb_id");
        entity.leafId = json.optString("leaf_id");

        entity.setCtime(json.optString("ctime"));
        entity.setUtime(json.optString("utime"));

        entity.json = json.toString();
        // article stays null when the JSON has no "article" object.
        JSONObject article_json = json.optJSONObject("article");
        if (article_json != null) {
            entity.article = ArticleEntity.getInstanceFromJson(article_json);
        }
        return entity;
    }
}
