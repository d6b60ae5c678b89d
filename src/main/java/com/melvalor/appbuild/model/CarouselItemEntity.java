/*
 * Holds one carousel slide: its image URL, its title, and a type and value read from click_type
 * and click_value. The constructor sets every field to "", and getInstanceFromJson overwrites each
 * one.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CarouselItemEntity implements Serializable {

    public static final String TYPE_PUB = "pub";
    public static final String TYPE_WEBLINK = "weblink";

    private static final long serialVersionUID = 1L;

    public String type; //click_type
    public String title;
    public String img;    //url
    public String value;    //click_value  点击跳转url

    public CarouselItemEntity() {
        this.type = "";
        this.title = "";
        this.img = "";
        this.value = "";
    }

    /**
     * Returns null only when the input is null. Each field is copied as a string, and type is not
     * checked against the TYPE_ constants; missing keys become "" through optString.
     */
    public static CarouselItemEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        CarouselItemEntity entity = new CarouselItemEntity();

        entity.type = jsonObject.optString("click_type");
        entity.title = jsonObject.optString("title");
        entity.img = jsonObject.optString("image");
        entity.value = jsonObject.optString("click_value");

        return entity;
    }

}
