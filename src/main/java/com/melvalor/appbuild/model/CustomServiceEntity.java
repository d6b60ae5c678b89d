/*
 * Holds one customer-service agent parsed from JSON, plus an unread count and a ChatMessage that
 * the parser leaves at their defaults.
 */
package com.melvalor.appbuild.model;

import org.json.JSONObject;

public class CustomServiceEntity {
    public String id;
    public String groupId;
    public String groupName;
    public String nickname;
    public String descr;
    public String username;
    public int unreadCount;
    public ChatMessage chatMessage;

    public CustomServiceEntity() {
        id = "";
        groupId = "";
        groupName = "";
        nickname = "";
        descr = "";
        username = "";
        unreadCount = 0;
        chatMessage = null;
    }

    public static CustomServiceEntity getInstanceFromJson(JSONObject json) {
        CustomServiceEntity entity = null;
        if (json != null) {
            entity = new CustomServiceEntity();
            entity.id = json.optString("id");
            // JSON keys differ from field names: cs_name fills nickname, cs_group fills groupName
            // and user fills username. groupId is set by CustomServiceGroupEntity instead.
            entity.nickname = json.optString("cs_name");
            entity.groupName = json.optString("cs_group");
            entity.descr = json.optString("descr");
            entity.username = json.optString("user");
        }
        return entity;
    }
}
