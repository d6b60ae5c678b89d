/*
 * Holds a customer-service group and its agents parsed from JSON. Each entry of the "user" array
 * is parsed by CustomServiceEntity and tagged with this group's id.
 */
package com.melvalor.appbuild.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomServiceGroupEntity {
    public String id;
    public String title;

    public List<CustomServiceEntity> users;

    public CustomServiceGroupEntity() {
        id = "";
        title = "";
        users = new ArrayList<CustomServiceEntity>();
    }

    public static CustomServiceGroupEntity getInstanceFromJson(JSONObject json) {
        CustomServiceGroupEntity entity = null;
        if (json != null) {
            entity = new CustomServiceGroupEntity();
            entity.id = json.optString("id");
            entity.title = json.optString("title");
            JSONArray jsonArray = json.optJSONArray("user");
            // An absent or empty array leaves users as the empty list made by the constructor.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    CustomServiceEntity customServiceEntity = CustomServiceEntity
                            .getInstanceFromJson(jsonArray.optJSONObject(i));
                    // CustomServiceEntity's parser never sets groupId, so the owning group's id is
                    // copied here.
                    customServiceEntity.groupId = entity.id;
                    entity.users.add(customServiceEntity);
                }
            }
        }
        return entity;
    }
}
