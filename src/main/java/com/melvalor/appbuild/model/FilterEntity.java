/*
 * Holds a tree of filter options parsed from JSON. Each node's children are parsed by the same
 * method recursively, to whatever depth the JSON nests.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterEntity implements Serializable {
    public String groupTitle;
    public String title;
    public int id;

    public List<FilterEntity> children;

    public FilterEntity() {
        groupTitle = "";
        title = "";
        id = -1;

        children = new ArrayList<FilterEntity>();
    }

    public static FilterEntity getInstanceFromJson(JSONObject json) {
        FilterEntity entity = null;
        if (json != null) {
            entity = new FilterEntity();
            entity.title = json.optString("title");
            // optInt gives 0 for a missing id, so a parsed node never keeps the constructor's -1;
            // only directly constructed nodes have it.
            entity.id = json.optInt("id");
            JSONArray jsonArray = json.optJSONArray("children");
            if (jsonArray != null && jsonArray.length() > 0) {
                FilterEntity childEntity;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonChildren = jsonArray.optJSONObject(i);
                    childEntity = getInstanceFromJson(jsonChildren);
                    entity.children.add(childEntity);
                }
            }
        }
        return entity;
    }
}
