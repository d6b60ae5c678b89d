/*
 * Holds fixed settings for the third-party integrations: the Weibo app key, redirect address and
 * scope, the QQ and WeChat app IDs, and an ordered table of banks for quick payment. WeiboManager
 * and the share screen use the Weibo values, and WeChatManager uses the WeChat ID.
 */
package com.melvalor.appbuild.third;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 第三方平台的配置：各平台的应用key，以及快捷支付可选的银行。
 */
public class ThirdConstants {

	// 微博
	public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	public static final String WEIBO_SCOPE = "all";

	// QQ
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	// 微信
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * 银行编号 -> 银行名称，按选择列表的显示顺序
	 */
	public static final Map<String, String> BANK_INFO_LIST = new LinkedHashMap<String, String>();

	static {
		// The static block runs once, when the class loads. LinkedHashMap keeps these entries in
		// insertion order, so reordering the puts reorders the bank list. Putting an existing code
		// again replaces its name but keeps its first position.
		BANK_INFO_LIST.put("ICBC", "工商银行");
		BANK_INFO_LIST.put("ABC", "农业银行");
		BANK_INFO_LIST.put("BOC", "中国银行");
		BANK_INFO_LIST.put("CCB", "建设银行");
		BANK_INFO_LIST.put("BOCOM", "交通银行");
		BANK_INFO_LIST.put("CMB", "招商银行");
		BANK_INFO_LIST.put("PSBC", "邮储银行");
		BANK_INFO_LIST.put("CITIC", "中信银行");
		BANK_INFO_LIST.put("CEB", "光大银行");
		BANK_INFO_LIST.put("CMBC", "民生银行");
		BANK_INFO_LIST.put("CIB", "兴业银行");
		BANK_INFO_LIST.put("SPDB", "浦发银行");
		BANK_INFO_LIST.put("GDB", "广发银行");
		BANK_INFO_LIST.put("PAB", "平安银行");
		BANK_INFO_LIST.put("HXB", "华夏银行");
	}
}
