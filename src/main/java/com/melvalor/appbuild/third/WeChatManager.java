/*
 * Starts WeChat authorization, then uses the openid and access token it yields to log in, bind or
 * unbind on the server. The two static fields are the only shared state. startAuth must run, and
 * its answer must be stored in them, before checkBindStatus or bindWechat is called. reset clears
 * them. debind instead reads the bound openid from the current user's profile.
 */
package com.melvalor.appbuild.third;

import android.content.Context;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 微信账号：向微信发起授权，并用授权结果在服务器上登录、绑定或解绑账号。
 */
public class WeChatManager {

	/**
	 * 微信授权的结果。微信答复授权请求后填入，随后发送 third_wechat_get_token_success 广播。
	 */
	static String openid = null;
	static String accessToken = null;

	/**
	 * 打开微信请求授权，结果以本地广播 third_wechat_get_token_success 通知
	 */
	public static void startAuth(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, ThirdConstants.WECHAT_APP_ID, true);
		// The app must be registered with the WeChat API under its app ID before sendReq. The
		// "login" state comes back with the answer.
		api.registerApp(ThirdConstants.WECHAT_APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "login";
		api.sendReq(req);
	}

	/**
	 * 清除本地的微信授权
	 */
	public static void reset() {
		openid = null;
		accessToken = null;
	}

	/**
	 * 用微信授权登录：微信账号已绑定时登录成功，并刷新用户信息；未绑定时返回失败。
	 */
	public static ResultData checkBindStatus() {
		// On success the result is replaced by the refresh result, so a failed user refresh
		// reaches the caller as a failure even after the login worked.
		ResultData data = APIHttp.post(APIUrls.URL_POST_THIRD_PARTY_WECHAT_LOGIN, tokenValues());
		if (ResultManager.isOk(data)) {
			data = Account.refreshUserInfo();
		}
		return data;
	}

	/**
	 * 把微信账号绑定到当前登录的账号
	 *
	 * @param refreshUser 绑定成功后是否刷新用户信息
	 */
	public static ResultData bindWechat(boolean refreshUser) {
		ResultData data = APIHttp.post(APIUrls.URL_POST_THIRD_PARTY_LOGIN_BIND_WECHAT, tokenValues());
		if (refreshUser && ResultManager.isOk(data)) {
			data = Account.refreshUserInfo();
		}
		return data;
	}

	/**
	 * 解除当前账号的微信绑定
	 */
	public static ResultData debind() {
		// Needs a logged-in user, because the profile's wxOpenid is formatted into the URL.
		return APIHttp.delete(String.format(APIUrls.URL_POST_THIRD_PARTY_LOGIN_DEBIND_WECHAT, Account.getUser().profile.wxOpenid));
	}

	/**
	 * Both keys are always present; their values stay null until an authorization answer has been
	 * stored.
	 */
	private static HashMap<String, String> tokenValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("openid", openid);
		values.put("access_token", accessToken);
		return values;
	}
}
