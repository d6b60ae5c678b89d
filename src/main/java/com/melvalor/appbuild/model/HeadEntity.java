/*
 * Holds an avatar's id and its image URLs at three sizes, copied from like-named JSON keys.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class HeadEntity implements Serializable {
    public String id;// 头像id
    public String head50;// 头像50
    public String head100;// 头像100
    public String head320;// 头像320


    /**
     * id is left null here and is set only by getInstanceFromJson, while the three URLs start
     * empty.
     */
    public HeadEntity() {
        head100 = "";
        head50 = "";
        head320 = "";

    }


    public static HeadEntity getInstanceFromJson(JSONObject json) {
        HeadEntity entity = null;
        if (json != null) {
            entity = new HeadEntity();
            entity.id = json.optString("id");
            entity.head50 = json.optString("head50");
            entity.head100 = json.optString("head100");
            entity.head320 = json.optString("head320");
        }
        return entity;
    }

}
