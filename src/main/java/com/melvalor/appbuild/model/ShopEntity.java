/*
 * Shop record parsed from JSON. The constructor fills in empty nested objects, so thumbnail,
 * master, app and coordinates are non-null after construction. The street address and the position
 * arrive as JSON text inside string fields and are parsed separately. getShowAddr joins the
 * address parts for display.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopEntity implements Serializable {

    public String id = "";
    public String title = "";
    public String descr = "";
    /**
     * Kept as received, not passed through a time formatter.
     */
    public String ctime = "";
    public String prov = "";
    public String city = "";
    public String dist = "";
    public String street = "";
    public CoordEntity coordEntity = null;
    public ThumbnailEntity thumbnailEntity = null;
    public UserEntity master = null;
    public AppEntity app = null;

    public ShopEntity() {
        thumbnailEntity = new ThumbnailEntity();
        master = new UserEntity();
        coordEntity = new CoordEntity();
        app = new AppEntity();
    }

    /**
     * Joins the parts with no separator, so a prov of "A", a city of "B" and empty dist and street
     * give "AB".
     */
    public String getShowAddr() {
        return prov + city + dist + street;
    }

    public static ShopEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        ShopEntity entity = new ShopEntity();
        entity.id = json.optString("id");
        entity.title = json.optString("title");
        entity.descr = json.optString("descr");
        entity.ctime = json.optString("ctime");

        JSONObject thumbnailObj = json.optJSONObject("thumbnail");
        if (thumbnailObj != null) {
            entity.thumbnailEntity = ThumbnailEntity.getInstanceFromJson(thumbnailObj);
        }

        JSONObject masterObj = json.optJSONObject("master");
        if (masterObj != null) {
            entity.master = UserEntity.getInstanceFromJson(masterObj);
        }

        JSONObject appObj = json.optJSONObject("app");
        if (appObj != null) {
            entity.app = AppEntity.getInstanceFromJson(appObj);
        }

        // Both values are JSON strings, each parsed in its own try. A missing or malformed one keeps
        // its defaults (the address fields or the coordinates).
        try {
            JSONObject addrObj = new JSONObject(json.optString("streetaddr"));
            entity.prov = addrObj.optString("prov");
            entity.city = addrObj.optString("city");
            entity.dist = addrObj.optString("dist");
            entity.street = addrObj.optString("street");//街道
        }catch (Exception e){

        }
        try {
            // The default CoordEntity from the constructor is updated in place. The "lng" value is
            // stored in longa.
            JSONObject coordObj = new JSONObject(json.optString("position"));
            entity.coordEntity.lat = coordObj.optString("lat");
            entity.coordEntity.longa = coordObj.optString("lng");
        }catch (Exception e){

        }


        return entity;
    }
}
