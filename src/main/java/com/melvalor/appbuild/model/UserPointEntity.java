/*
 * Points record parsed from JSON. Absent keys leave "", false or 0.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class UserPointEntity implements Serializable {

    public String contentType = "";

    public boolean status = false;
    public boolean openStatus = false;
    public String pointType = "";
    public int point = 0;

    public static UserPointEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        UserPointEntity entity = new UserPointEntity();
        entity.contentType = json.optString("content_type");

        entity.status = json.optBoolean("status");
        // Read from "openstatus", separately from "status".
        entity.openStatus = json.optBoolean("openstatus");

        entity.pointType = json.optString("point_type");

        entity.point = json.optInt("point");

        return entity;
    }
}
