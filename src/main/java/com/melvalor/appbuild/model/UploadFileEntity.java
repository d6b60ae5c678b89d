/*
 * Describes a file or media upload. It holds local file handles for sending and server metadata
 * parsed back from JSON, and it is not Serializable. The FTYPE_ and TYPE_ constants name values
 * for ftype and type.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.File;

import org.json.JSONObject;

public class UploadFileEntity {

    public static final String FTYPE_IMAGE = "image";
    public static final String FTYPE_FILE = "file";
    public static final String FTYPE_MEDIA = "media";

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";


    /**
     * Not set by getInstanceFromJson; these are only filled in by code that assigns them directly.
     */
    public File upload_file;
    public File upload_thumbnail_file;

    public String source = "android";

    public String type;//image video

    public String id;
    private String ctime;
    /**
     * Defaults to the construction time in milliseconds as text. getInstanceFromJson overwrites
     * it, with "" when "title" is absent.
     */
    public String title = System.currentTimeMillis() + "";

    /**
     * Inner, non-static class, so each instance belongs to an UploadFileEntity.
     */
    public class MediaDetail {
        public String url = "";
        public String size = "";
    }

    public MediaDetail mediaDetail = new MediaDetail();
    public String mediaHtml;
    public String ftype;

    public UploadFileEntity() {

    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = CommonUtil.getFormatTime(ctime);
    }

    public static UploadFileEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        UploadFileEntity entity = new UploadFileEntity();
        entity.id = json.optString("id");
        // Goes through the setter so ctime is stored formatted.
        entity.setCtime(json.optString("ctime"));
        entity.title = json.optString("title");
        entity.mediaHtml = json.optString("mediaHtml");
        entity.ftype = json.optString("ftype");

        JSONObject mediaDetail = json.optJSONObject("mediaDetail");
        // Fields are copied into the existing mediaDetail, which keeps its "" defaults when the
        // object is absent.
        if (mediaDetail != null) {
            entity.mediaDetail.url = mediaDetail.optString("url");
            entity.mediaDetail.size = mediaDetail.optString("size");
        }

        return entity;
    }
}
