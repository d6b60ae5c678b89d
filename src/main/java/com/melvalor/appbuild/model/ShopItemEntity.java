/*
 * Item holding an id, a title and the publications parsed from its "publications" array.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopItemEntity implements Serializable {

    public String id = "";
    public String title = "";
    /**
     * Never null: it stays empty when the array is absent or empty.
     */
    public List<PubEntity> pubs = new ArrayList<>();

    public static ShopItemEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        ShopItemEntity entity = new ShopItemEntity();
        entity.id = json.optString("id");
        entity.title = json.optString("title");

        JSONArray pubsArr = json.optJSONArray("publications");
        if (pubsArr != null && pubsArr.length() > 0) {
            int pubSize = pubsArr.length();
            for (int i = 0; i < pubSize; i++) {
                JSONObject pubObj = pubsArr.optJSONObject(i);
                // An entry that is not an object comes back from optJSONObject as null, and
                // PubEntity's parser then returns null. That null is still added to the list.
                PubEntity pub = PubEntity.getInstanceFromJson(pubObj);
                entity.pubs.add(pub);
            }
        }

        return entity;
    }
}
