/*
 * Holds one goods line of an order, read from a JSON object by getInstanceFromJson, and renders
 * its unit price for display with a yuan sign.
 */
package com.melvalor.appbuild.model.shopmanagement;

import java.io.Serializable;

import org.json.JSONObject;

public class GoodsEntity implements Serializable {

    public String title = "";
    public String descr = "";
    public String imgUrl = "";
    public int count;
    public double unitPrice;

    /**
     * Returns an empty string unless unitPrice is above zero, so zero, negative and NaN all give
     * "". Otherwise it uses Java's default double text, e.g. 12.5 gives "￥12.5".
     */
    public String getPrice(){
        if (unitPrice > 0){
            return "￥"+String.valueOf(unitPrice);
        }else {
            return "";
        }
    }

    /**
     * Returns null for null input. Missing keys leave the strings empty, count 0 and unitPrice
     * NaN, which is the org.json optDouble default.
     */
    public static GoodsEntity getInstanceFromJson(JSONObject jsonObject){
        if (jsonObject == null){
            return  null;
        }else {
            GoodsEntity goodsEntity = new GoodsEntity();
            goodsEntity.title = jsonObject.optString("title");
            goodsEntity.descr = jsonObject.optString("desc");
            goodsEntity.imgUrl = jsonObject.optString("img_small");
            goodsEntity.count = jsonObject.optInt("total");
            goodsEntity.unitPrice = jsonObject.optDouble("unit_price");
            return goodsEntity;
        }
    }
}
