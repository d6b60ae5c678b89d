/*
 * Models one shop order parsed from JSON, together with its receiver and goods list, and turns the
 * raw server codes for coupon, payment method, delivery and order status into Chinese display
 * labels. getInstanceFromJson fills every field, hands the "receiver" object to ReceiverEntity and
 * each "goods" element to GoodsEntity. The display getters and showExpressAction read only these
 * parsed fields. Until parsing sets matching codes, they return their fallback values.
 */
package com.melvalor.appbuild.model.shopmanagement;

import android.view.View;
import android.widget.TextView;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderEntity implements Serializable {

    /**
     * These are the exact, case-sensitive express_type values that getShowExpressType and
     * showExpressAction compare against.
     */
    public static final String EXPRESS_UNDELIVERY = "undelivery";
    public static final String EXPRESS_DELIVERY = "delivery";
    public static final String EXPRESS_DELIVERIED = "deliveried";

    /**
     * Holds the amount paid, from "used_prize". It is read only through getPrice.
     */
    private double price;

    /**
     * Holds the points spent, from "used_points". getPrice shows them only when the value is
     * positive.
     */
    private int userPoint;

    public String orderId = "";
    public String expressType = "";

    public String goodsMaster = "";
    public String couponInfo = "";
    public String payType = "";
    public String status = "";

    /**
     * Replaces every "T" with a space, so a value like "yyyy-MM-ddTHH:mm:ss" reads as date and
     * time. A ctime that CommonUtil.isBlank reports as blank gives "".
     */
    public String getOrderTime() {
        if (!CommonUtil.isBlank(ctime)){
            return ctime.replace("T", " ");
        }
        return "";
    }

    /**
     * Holds the raw creation time from "ctime". It is private, so callers read it formatted
     * through getOrderTime.
     */
    private String ctime = "";

    /**
     * With price 30.0 and userPoint 200 this gives "￥30.0  200积分", with two spaces between the
     * parts. When userPoint is 0 it gives only "￥30.0".
     */
    public String getPrice(){
        if (userPoint > 0){
            return "￥"+price + "  " +userPoint + "积分";
        }else {
            return "￥"+price;
        }
    }

    public String id = "";

    /**
     * Maps the rebate_type code to a label by exact match. An empty or unlisted code yields "".
     */
    public String getCouponInfo() {
        if(couponInfo.equals("firstpay")){
            return "首次支付";
        }else if (couponInfo.equals("phonepay")){
            return "客户端支付";
        }else if (couponInfo.equals("fullsale")){
            return "满额减钱";
        }else if (couponInfo.equals("fullgift")){
            return "满额送礼物";
        }
        return "";
    }

    /**
     * Maps the pay_type code to a label. Matching is case-sensitive, so "alipay" falls through to
     * "".
     */
    public String getPayType() {
        if (payType.equals("ALIPAY")){
            return "支付宝";
        }else if (payType.equals("WEIXINPAY")){
            return "微信";

        }else if (payType.equals("VIRTUALPAY")){
            return "余额";
        }else if (payType.equals("PAYONDEL")){
            return "货到付款";
        }else if (payType.equals("POINTS")){
            return "积分";
        }else if (payType.equals("UNIONPAY")){
            return "银联";
        }else if (payType.equals("HUIJINPAY")){
            return "快捷支付";
        }
        return "";
    }

    /**
     * Starts as an empty receiver. Parsing replaces it only when a "receiver" object is present.
     */
    public ReceiverEntity receiverEntity = new ReceiverEntity();
    public List<GoodsEntity> goods = new ArrayList<GoodsEntity>();

    /**
     * An unmatched expressType yields the unknown label rather than "", unlike the coupon and pay
     * getters.
     */
    public String getShowExpressType(){
        if (expressType.equals(EXPRESS_UNDELIVERY)){
            return "未配送";
        }else if (expressType.equals(EXPRESS_DELIVERY)){
            return "配送中";

        }else if (expressType.equals(EXPRESS_DELIVERIED)){
            return "已配送";
        }
        return "未知";
    }

    /**
     * Sets up the button for the next delivery step. Undelivered shows start-delivery, in-delivery
     * shows finish-delivery, and every other value, including delivered or empty, hides the
     * button. A null button is ignored.
     */
    public void showExpressAction(TextView button){
        if (button == null){
            return;
        }
        if (expressType.equals(EXPRESS_UNDELIVERY)){
            button.setText("开始配送");
            button.setVisibility(View.VISIBLE);
        }else if (expressType.equals(EXPRESS_DELIVERY)){
            button.setText("配送完成");
            button.setVisibility(View.VISIBLE);

        }else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Both "undeliver" and "unpaid" map to the awaiting-shipment label, while "undeal" maps to
     * awaiting payment. Any other code gives the unknown label.
     */
    public String getShowOrderStatus(){
        if (status.equals("undeal")){
            return "待支付";
        }else if (status.equals("undeliver") || status.equals("unpaid")){
            return "待发货";

        }else if (status.equals("deliver")){
            return "已发货";
        }else if (status.equals("complete")){
            return "已完成";
        }else if (status.equals("closing")){
            return "取消中";
        }else if (status.equals("closed")){
            return "已关闭";
        }
        return "未知";
    }


    /**
     * Returns null for null input. Missing keys give empty strings, userPoint 0 and price NaN.
     */
    public static OrderEntity getInstanceFromJson(JSONObject jsonObject){
        if (jsonObject == null){
            return  null;
        }else {
            OrderEntity orderEntity = new OrderEntity();
            orderEntity.orderId = jsonObject.optString("order_id_fp");
            orderEntity.ctime = jsonObject.optString("ctime");
            orderEntity.expressType = jsonObject.optString("express_type");
            orderEntity.price = jsonObject.optDouble("used_prize");
            orderEntity.userPoint = jsonObject.optInt("used_points");
            orderEntity.goodsMaster = jsonObject.optString("goods_master");
            orderEntity.couponInfo = jsonObject.optString("rebate_type");
            orderEntity.payType = jsonObject.optString("pay_type");
            orderEntity.status = jsonObject.optString("status");
            orderEntity.id = jsonObject.optString("id");

            // When "receiver" is missing or is not an object, the default empty ReceiverEntity is
            // kept.
            JSONObject receiver = jsonObject.optJSONObject("receiver");
            if (receiver != null){
                orderEntity.receiverEntity = ReceiverEntity.getInstanceFromJson(receiver);
            }

            // Goods are added in array order. An element that is not an object adds a null entry
            // to goods. Without a "goods" array, goods stays empty.
            JSONArray goodsJson = jsonObject.optJSONArray("goods");
            int count = goodsJson == null ? 0 : goodsJson.length();
            for (int i=0; i<count; i++){
                GoodsEntity goodsEntity = GoodsEntity.getInstanceFromJson(goodsJson.optJSONObject(i));
                orderEntity.goods.add(goodsEntity);
            }
            return orderEntity;
        }
    }
}
