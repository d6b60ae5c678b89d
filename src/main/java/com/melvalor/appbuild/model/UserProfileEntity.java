/*
 * Builds a user profile from JSON by re-reading the object's text through MyJsonObj and copying
 * each field with an explicit default. A failure inside the try is printed, and the entity is
 * still returned with the fields set up to that point. head keeps an empty HeadEntity unless a
 * "head" object is found.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.MyJsonObj;

import java.io.Serializable;

import org.json.JSONObject;

public class UserProfileEntity implements Serializable {

    private static final long serialVersionUID = -7270335288660403614L;

    public String username;
    public String first_name;
    public String last_name;

    public String company;
    public String birthday;
    public String prov;
    public String city;
    public String gender;
    public String email;
    public String mood = "";

    public String sinaId;
    public String qqId;

    public String wxOpenid;

    public String qrPath;

    public HeadEntity head = new HeadEntity();

    public static UserProfileEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        UserProfileEntity entity = new UserProfileEntity();

        try {
            // The source object is turned back into text and re-read as a MyJsonObj, and every
            // field below is taken from that copy.
            MyJsonObj json = new MyJsonObj(jsonObject.toString());
            entity.city = json.optString("city", "");
            entity.username = json.optString("username", "");
            entity.first_name = json.optString("first_name", "");
            entity.last_name = json.optString("last_name", "");
            entity.mood = json.optString("mood", "");
            // Unlike the other fields, gender falls back to the text "true" instead of "".
            entity.gender = json.optString("gender", "true");
            entity.company = json.optString("company", "");
            entity.birthday = json.optString("birthday", "");
            entity.prov = json.optString("prov", "");
            entity.email = json.optString("email", "");
            // sinaId is read from "uid" and qqId from "openid".
            entity.sinaId = json.optString("uid", "");
            entity.qqId = json.optString("openid", "");
            entity.wxOpenid = json.optString("wx_openid", "");
            entity.qrPath = json.optString("qrpath", "");

            JSONObject headJson = json.optJSONObject("head");
            if (headJson != null) {
                entity.head = HeadEntity.getInstanceFromJson(headJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }
}
