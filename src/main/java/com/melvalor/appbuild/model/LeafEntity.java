/*
 * Describes one leaf item: id, title, one-line description, read-only flag, placeholder image,
 * content type and an optional nested limb. getInstanceFromJson fills it, handing ctype and limb
 * to their own parsers.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LeafEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * placeholder and c_type start as empty instances, so callers can read them even when the JSON
     * lacks those objects. limb has no default and stays null.
     */
    public LeafEntity() {
        isReadOnly = false;
        placeholder = new PlaceholderImageEntity();
        c_type = new CtypeEntity();
        isRequiredApply = false;
    }

    public String id;// 叶子id
    public String title;// 标题
    public String descr;// 一句话描述
    public boolean isReadOnly;// 是否只读
    public PlaceholderImageEntity placeholder;// 占位图片信息
    public CtypeEntity c_type;// 详情的内容类型
    public boolean isRequiredApply;// 是否需要申请
    public LimbEntity limb;// 二级蚂蟥

    public static LeafEntity getInstanceFromJson(JSONObject json) {
        LeafEntity leafEntity = null;
        if (json != null) {
            leafEntity = new LeafEntity();
            leafEntity.id = json.optString("id");
            leafEntity.title = json.optString("title");
            leafEntity.descr = json.optString("descr");
            leafEntity.isReadOnly = json.optBoolean("readonly");
            JSONObject ctypeObject = json.optJSONObject("ctype");
            if (ctypeObject != null) {
                leafEntity.c_type = CtypeEntity.getInstanceFromJson(ctypeObject);
            }
            JSONObject placeholderObject = json.optJSONObject("placeholder");
            if (placeholderObject != null) {
                // The placeholder is filled in place rather than replaced. It keeps the
                // constructor's instance, with only id and url set from JSON.
                leafEntity.placeholder.id = placeholderObject.optString("id");
                leafEntity.placeholder.url = placeholderObject.optString("url");
            }
            JSONObject limbObject = json.optJSONObject("limb");
            if (limbObject != null) {
                leafEntity.limb = LimbEntity.getInstanceFromJson(limbObject);
            }

        }
        return leafEntity;
    }

}
