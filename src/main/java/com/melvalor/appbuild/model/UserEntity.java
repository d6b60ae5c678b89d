/*
 * User record parsed from JSON: first, last and user names, plus a profile read from the
 * "get_profile" object.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class UserEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String firstname;
    public String lastname;
    /**
     * Starts as an empty profile and is replaced only when "get_profile" holds an object.
     */
    public UserProfileEntity profile;
    public String username;

    public UserEntity() {
        profile = new UserProfileEntity();
    }

    public static UserEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        UserEntity entity = new UserEntity();
        entity.firstname = json.optString("first_name");
        entity.lastname = json.optString("last_name");
        entity.username = json.optString("username");

        JSONObject profileObj = json.optJSONObject("get_profile");
        if (profileObj != null) {
            entity.profile = UserProfileEntity.getInstanceFromJson(profileObj);
        }
        return entity;
    }
}
