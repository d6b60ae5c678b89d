/*
 * Describes a rotating banner parsed from JSON: its type, timing, size and list of slides.
 * interval and height are kept as raw strings and converted when read, falling back to fixed
 * defaults when missing or invalid. The "height" field may also hold a JSON object with a width
 * and height, which is parsed into dstW and dstH.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarouselEntity implements Serializable {

    /**
     * Possible type values, read from banner_type.
     */
    public static final String TYPE_SPLASH = "splash";
    public static final String TYPE_DESKTOP = "desktop";
    public static final String TYPE_WEB = "web";
    /**
     * In milliseconds.
     */
    public static final int DEFAULT_INTERVAL = 3 * 1000;    //3 seconds
    public static final int DEFAULT_HEIGHT = 350;
    private static final long serialVersionUID = 1L;

    public String type;
    private String interval;
    private String height;
    public int dstW;
    public int dstH;
    public List<CarouselItemEntity> items;

    public CarouselEntity() {
        this.type = "";
        this.interval = "";
        this.height = "";
        this.items = new ArrayList<CarouselItemEntity>();
    }

    /**
     * Converts interval from seconds to milliseconds, so "5" gives 5000. Empty or non-numeric text
     * throws inside the try and falls back to 3000, as does a negative result such as "-2"; "0"
     * gives 0.
     */
    public int getInterval() {
        int res = DEFAULT_INTERVAL;
        try {
            res = Integer.valueOf(this.interval) * 1000;
            if (res < 0) res = DEFAULT_INTERVAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Deprecated
    public int getHeight() {
        // Falls back to 350 when height is not a plain positive integer, for example when it holds
        // the width/height JSON object.
        int res = DEFAULT_HEIGHT;
        try {
            res = Integer.valueOf(this.height);
            if (res <= 0) res = DEFAULT_HEIGHT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static CarouselEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        CarouselEntity entity = new CarouselEntity();

        entity.type = jsonObject.optString("banner_type");
        entity.interval = jsonObject.optString("interval");
        entity.height = jsonObject.optString("height");
        try {
            // When height is a plain number or empty, the JSONObject constructor throws and dstW
            // and dstH stay 0; {"width":750,"height":300} sets them to 750 and 300.
            JSONObject sizeJson = new JSONObject(entity.height);
            entity.dstW = sizeJson.optInt("width");
            entity.dstH = sizeJson.optInt("height");
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray carouselItems = jsonObject.optJSONArray("images");
        if (carouselItems != null) {
            int len = carouselItems.length();
            for (int i = 0; i < len; i++) {
                CarouselItemEntity carouselItemEntity = CarouselItemEntity.getInstanceFromJson(carouselItems.optJSONObject(i));
                entity.items.add(carouselItemEntity);
            }
        }

        return entity;
    }

}
