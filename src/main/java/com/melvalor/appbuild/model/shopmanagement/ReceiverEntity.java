/*
 * Holds an order's receiver name, phone and address, filled by getInstanceFromJson from the keys
 * of the same names. OrderEntity calls it for its "receiver" object.
 */
package com.melvalor.appbuild.model.shopmanagement;

import java.io.Serializable;

import org.json.JSONObject;

public class ReceiverEntity implements Serializable {

    public String name = "";
    public String phone = "";
    public String address = "";


    /**
     * Returns null for null input. Missing keys give empty strings.
     */
    public static ReceiverEntity getInstanceFromJson(JSONObject jsonObject){
        if (jsonObject == null){
            return  null;
        }else {
            ReceiverEntity receiverEntity = new ReceiverEntity();
            receiverEntity.name = jsonObject.optString("name");
            receiverEntity.address = jsonObject.optString("address");
            receiverEntity.phone = jsonObject.optString("phone");
            return receiverEntity;
        }
    }
}
