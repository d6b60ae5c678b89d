package com.melvalor.appbuild.model;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;

import org.json.JSONObject;

public class VirtualPayRecordItem implements Serializable{
	public double payMoney;
	public double vMoney;
	public double refundMoney;
	public String type = "";
	public String descr = "";
	public String time = "";
	
	/**
	 * Refunds show refundMoney in green with a plus sign. Any other type shows the larger of
	 * payMoney and vMoney, e.g. payMoney 0 and vMoney 12.5 gives 12.5: plus in green for "rech_"
	 * types, minus in red for "pay_" types, and plain for a zero amount or another type.
	 */
	public Spanned getMoney(){
		if(type.equals("refund")){
			return Html.fromHtml("<font color='#669900'>+ "+this.refundMoney+"</font>");
		}else{
			
			// Either amount may be 0, so the larger one is the one that was filled in.
			double money = payMoney > vMoney ? payMoney : vMoney;
			
			if(money > 0){
				if(type.startsWith("rech_")){
					return Html.fromHtml("<font color='#669900'>+ "+money+"</font>");
				}else if(type.startsWith("pay_")){
					return Html.fromHtml("<font color='#ff4444'>- "+money+"</font>");
				}
			}
			
			return Html.fromHtml("<font>"+money+"</font>");
		}
	}
	
	/**
	 * 获取记录发生时间
	 */
	public String getTime(){
		String date = "";
		
		try {
			// Keeps the text before the first "T". A time without "T" is returned whole, and an
			// empty time gives "".
			date = time.split("T")[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	/**
	 * 获取详细时间
	 */
	public String getDetailTime(){
		String time = "";
		
		try {
			// Every "T" becomes a space, so the date and the clock time read as one line.
			time = this.time.replace("T", " ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return time;
	}
	
	/**
	 * Known type codes map to display labels. Any other code is returned unchanged.
	 */
	public String getType(){
		if(type.equals("rech_zhifubao"))
			return "支付宝充值";
		else if(type.equals("rech_yinlian"))
			return "银联充值";
		else if(type.equals("rech_xianxia"))
			return "线下充值";
		else if(type.equals("rech_dianjuan"))
			return "充值";
		else if(type.equals("rech_weixin"))
			return "微信充值";
		else if(type.equals("pay_xianxia"))
			return "线下消费";
		else if(type.equals("pay_xianshang"))
			return "线上消费";
		else if(type.equals("pay_dianjuan"))
			return "线下消费";
		else if(type.equals("refund"))
			return "退    款";
		else 
			return type;
	}
	
	public static VirtualPayRecordItem getInstanceFromJson(JSONObject json){
		if(json == null)return null;
		
		VirtualPayRecordItem res = new VirtualPayRecordItem();
		
		// Missing amounts default to 0. Missing strings come back as "", so type is never null and
		// the equals calls above are safe to make.
		res.payMoney = json.optDouble("paymoney",0d);
		res.vMoney = json.optDouble("v_money",0d);
		res.refundMoney = json.optDouble("refundmoney",0d);
		res.type = json.optString("type");
		res.descr = json.optString("descr");
		res.time = json.optString("time");
		
		return res;
	}
}
