/*
 * Holds a content type with an id, a title and a system title, all empty until getInstanceFromJson
 * copies them from the like-named JSON keys.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CtypeEntity implements Serializable {
    private static final long serialVersionUID = 1L;


    public CtypeEntity() {
        id = "";
        title = "";
        systitle = "";

    }

    public String id;

    public String title;
    public String systitle;

    /**
     * A null argument yields null rather than an empty instance.
     */
    public static CtypeEntity getInstanceFromJson(JSONObject json) {
        CtypeEntity entity = null;
        if (json != null) {
            entity = new CtypeEntity();
            entity.id = json.optString("id");
            entity.title = json.optString("title");

            entity.systitle = json.optString("systitle");
        }
        return entity;
    }
}
