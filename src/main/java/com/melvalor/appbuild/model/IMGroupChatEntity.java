/*
 * Holds a group chat room parsed from JSON, with an application status whose expected values the
 * three constants name.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class IMGroupChatEntity implements Serializable {
    public static final String GROUP_STATUS_APPLY = "apply";
    public static final String GROUP_STATUS_APPLYING = "applying";//申请中
    public static final String GROUP_STATUS_APPLIED = "applied";

    public String id;
    public String title;
    public String roomName;
    public String status;//apply 未申请  applying 申请中   applied 已申请
    public String icon;

    public IMGroupChatEntity() {
        id = "";
        title = "";
        roomName = "";
        status = "";
        icon = "";
    }

    public static IMGroupChatEntity getInstanceFromJson(JSONObject json) {
        IMGroupChatEntity entity = null;
        if (json != null) {
            entity = new IMGroupChatEntity();
            // Field names differ from the keys: roomname fills roomName, groupstatus fills status
            // and headphoto fills icon.
            entity.id = json.optString("id");
            entity.title = json.optString("title");
            entity.roomName = json.optString("roomname");
            // status holds the raw string, so a value outside the three constants is kept as is.
            entity.status = json.optString("groupstatus");
            entity.icon = json.optString("headphoto");
        }
        return entity;
    }

}
