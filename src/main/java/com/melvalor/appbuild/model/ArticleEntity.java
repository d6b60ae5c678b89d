/*
 * Holds one article parsed from JSON, with its group, author, category, coordinates, images,
 * videos and web links, and derives display values from them. getInstanceFromJson fills the fields
 * and keeps the raw JSON text in json. setLocation then works out the distance from a device
 * location, and getDistance formats it for display. The time fields go through setCtime and
 * setUtime, so they are stored already formatted.
 */
package com.melvalor.appbuild.model;

import android.location.Location;
import android.text.Html;

import com.baidu.location.BDLocation;
import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Article
 */
public class ArticleEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;               //文章标识符
    public String title;            //文章标题
    public String content;          //文章内容
    public int commentCount;
    public boolean enableComment = true;
    public String desc;             //文章描述/摘要
    public String source;           //文章来源
    /**
     * Kept as the raw string from the JSON and not parsed as a number.
     */
    public String like;           //文章喜欢数
    private String ctime;            //创建时间
    private String utime;           //最后更新时间

    /**
     * getInstanceFromJson copies the group's id and title into groupId and groupName rather than
     * into this object.
     */
    public ArticleGroupEntity group = null;            //文章分组
    public String groupId;
    public String groupName;
    public UserEntity master = new UserEntity();       //创建用户
    public CtypeEntity ctype = new CtypeEntity();      //微分类

    /**
     * lat and longa hold the coordinates as strings; setLocation treats either one being blank as
     * having no position.
     */
    public CoordEntity coord = new CoordEntity();      //经纬度

    public int thumbnailId;
    public String thumbnailUrl;     //缩略图地址
    public String bigThumbnailUrl;

    public String json;
    public WebLinkEntity webLink = null;    //网络链接
    public ArticleImageSetEntity imageset;

    public List<ArticleImageEntity> images;
    public List<WebLinkEntity> weblinks;
    public List<ResourceEntity> videos;
    public ResourceEntity video;
    /**
     * In meters; 0 means unknown, either because there is no position or because setLocation has
     * not run.
     */
    public float distance; //距离数   米

    public ArticleEntity() {

        group = new ArticleGroupEntity();
        webLink = new WebLinkEntity();
        imageset = new ArticleImageSetEntity();

        images = new ArrayList<ArticleImageEntity>();
        weblinks = new ArrayList<WebLinkEntity>();
        videos = new ArrayList<ResourceEntity>();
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

    public String getThumbnail() {
        // Falls back to bigThumbnailUrl, the first image's URL, when the thumbnail URL is blank.
        return CommonUtil.isBlank(thumbnailUrl) ? bigThumbnailUrl : thumbnailUrl;
    }


    /**
     * Sets distance to 0 when the article has no coordinates, when the location is null, or when
     * either device coordinate is exactly 0. Otherwise Location.distanceBetween writes the
     * distance in meters into result[0].
     */
    public void setLocation(BDLocation location) {
        if (CommonUtil.isBlank(this.coord.lat) || CommonUtil.isBlank(this.coord.longa)) {
            this.distance = 0;
        } else {
            if (location==null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                this.distance = 0;
            }else{
                float[] result = new float[1];
                Location.distanceBetween(Double.valueOf(this.coord.lat), Double.valueOf(this.coord.longa), location.getLatitude(), location.getLongitude(), result);
                this.distance = result[0];
            }
        }
    }
    public float getDistanceData() {
        return this.distance;
    }

    /**
     * Returns "" when distance is 0 or less. Above 1000 meters the value is divided by 1000 and
     * shown in km, otherwise in m, and both are rounded half-up to one decimal. For example,
     * 1234.56 gives "1.2 km", 850.25 gives "850.3 m", and exactly 1000 gives "1000.0 m".
     */
    public String getDistance() {
        String text = "";
        if (this.distance > 0) {
            BigDecimal amount;
            if (this.distance > 1000) {
                amount = new BigDecimal(this.distance / 1000);
            } else {
                amount = new BigDecimal(this.distance);
            }

            if (this.distance > 1000) {
                text = amount.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + " km";
            } else {
                text = amount.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + " m";
            }
        }
        return text;
    }

    public static ArticleEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        ArticleEntity entity = new ArticleEntity();
        entity.id = jsonObject.optString("id");
        entity.title = Html.fromHtml(jsonObject.optString("title")).toString();
        entity.content = jsonObject.optString("content");
        entity.commentCount = jsonObject.optInt("comment_count");
        // enable_comment can arrive as a boolean or as a number. A string longer than one
        // character, such as "true", is read with optBoolean; otherwise the number is read and
        // only 0 turns comments off. A missing field gives "" and then optInt returns 0, so
        // comments end up off. A value of 1 keeps the default of true.
        if (jsonObject.optString("enable_comment").length() > 1) {
            entity.enableComment = jsonObject.optBoolean("enable_comment");
        } else {
            if (jsonObject.optInt("enable_comment") == 0) {
                entity.enableComment = false;
            }
        }

        // Html.fromHtml strips markup, so title and desc hold plain text.
        entity.desc = Html.fromHtml(jsonObject.optString("descr")).toString();
        entity.like = jsonObject.optString("like");
        entity.source = jsonObject.optString("source");
        if (CommonUtil.isBlank(entity.desc)) {
            entity.desc = "";
        }
        // Passes null rather than "" when the field is missing.
        entity.setCtime(jsonObject.optString("ctime", null));
        entity.setUtime(jsonObject.optString("utime", null));

        // coord holds longitude first, then latitude, separated by a comma: "116.4,39.9" gives
        // longa "116.4" and lat "39.9".
        String coord = jsonObject.optString("coord");
        if (!CommonUtil.isBlank(coord)) {
            entity.coord.lat = coord.split(",")[1];
            entity.coord.longa = coord.split(",")[0];
        }
        JSONObject group = jsonObject.optJSONObject("group");
        if (group != null) {
            entity.groupId = group.optString("id");
            entity.groupName = group.optString("title");
            boolean isDefault = group.optBoolean("is_default");
            // A default group is shown under a fixed title instead of its server title.
            if (isDefault) {
                entity.groupName = "我的收藏";
            }
        }
        JSONObject thumbnail = jsonObject.optJSONObject("thumbnail");
        if (thumbnail != null) {
            entity.thumbnailId = thumbnail.optInt("id");
            entity.thumbnailUrl = thumbnail.optString("url");
        }
        JSONObject master = jsonObject.optJSONObject("master");
        if (master != null) {
            entity.master.firstname = master.optString("first_name");
            entity.master.lastname = master.optString("last_name");
            entity.master.username = master.optString("username");
        }

        JSONObject imageset = jsonObject.optJSONObject("imageset");
        if (imageset != null) {
            entity.imageset = ArticleImageSetEntity.getInstanceFromJson(imageset);
        }
        JSONArray images = jsonObject.optJSONArray("images");
        if (images != null) {
            int len = images.length();
            for (int i = 0; i < len; i++) {
                ArticleImageEntity imageEntity = ArticleImageEntity.getInstanceFromJson(images.optJSONObject(i));
                entity.images.add(imageEntity);
            }
            if (len > 0) {
                // bigThumbnailUrl is set to the first image's media URL, which getThumbnail uses
                // when no thumbnail URL is set.
                entity.bigThumbnailUrl = entity.images.get(0).mediaFile.url;
            }
        }

        JSONArray videos = jsonObject.optJSONArray("videos");
        if (videos != null) {
            int len = videos.length();
            for (int i = 0; i < len; i++) {
                ResourceEntity resourceEntity = ResourceEntity.getInstanceFromJson(videos.optJSONObject(i));
                entity.videos.add(resourceEntity);
            }
            if (len > 0) {
                // video and webLink take the first element of their lists. When a list is empty
                // they keep their constructor values: null for video and an empty WebLinkEntity
                // for webLink.
                entity.video = entity.videos.get(0);
            }
        }

        JSONArray weblinks = jsonObject.optJSONArray("weblinks");
        if (weblinks != null) {
            int len = weblinks.length();
            for (int i = 0; i < len; i++) {
                WebLinkEntity webLinkEntity = WebLinkEntity.getInstanceFromJson(weblinks.optJSONObject(i));
                entity.weblinks.add(webLinkEntity);
            }
            if (len > 0) {
                entity.webLink = entity.weblinks.get(0);
            }
        }
        JSONObject ctype = jsonObject.optJSONObject("ctype");
        if (ctype != null) {
            entity.ctype = CtypeEntity.getInstanceFromJson(ctype);
        }
        // json keeps the whole source object as text.
        entity.json = jsonObject.toString();
        return entity;
    }
}
