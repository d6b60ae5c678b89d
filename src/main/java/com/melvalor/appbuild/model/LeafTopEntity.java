/*
 * Holds one top-level leaf entry with its source index, description, category id, link and preview
 * image, plus the nested LeafEntity and the raw JSON text.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class LeafTopEntity implements Serializable {
    public String idx; // 在源数据中的idx
    public String descr; // 自定义描述信息
    public String pid;// 所属分类信息id
    public String link; // 点击叶子后跳转的地址
    public String img_url; // 源数据--叶子预览图地址
    private static final long serialVersionUID = 1L;
    public String id; //源数据--idx在数据库中的id
    // 原始json数据
    public String json;
    public LeafEntity leaf;

    public LeafTopEntity() {
        leaf = new LeafEntity();
    }

    public static LeafTopEntity getInstanceFromJson(JSONObject json) {
        LeafTopEntity leafTopEntity = null;
        if (json != null) {
            leafTopEntity = new LeafTopEntity();
            leafTopEntity.idx = json.optString("idx");
            try {
                // The description arrives URL-encoded and is decoded as UTF-8, so "a%20b+c"
                // becomes "a b c". On UnsupportedEncodingException descr stays null.
                leafTopEntity.descr = URLDecoder.decode(json.optString("descr"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            leafTopEntity.pid = json.optString("pid");
            leafTopEntity.link = json.optString("link");
            leafTopEntity.img_url = json.optString("img_url");
            leafTopEntity.id = json.optString("id");
            leafTopEntity.json = json.toString();

            // leaf keeps the empty constructor instance when the JSON has no leaf object.
            JSONObject leafObject = json.optJSONObject("leaf");
            if (leafObject != null) {
                leafTopEntity.leaf = LeafEntity.getInstanceFromJson(leafObject);
            }
        }
        return leafTopEntity;
    }
}
