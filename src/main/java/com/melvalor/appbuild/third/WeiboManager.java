/*
 * Keeps the single Weibo token for the process and turns it into server calls for login, binding
 * and unbinding. WeiboAuthActivity stores the token through setAccessToken, and the share screen
 * reads it back. checkBindStatus and bindToMsg send the token's uid and value, so a token must be
 * stored first. debind uses the sinaId saved in the user profile, and reset drops the token.
 */
package com.melvalor.appbuild.third;

import android.content.Context;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.HashMap;

/**
 * 微博账号：保存微博授权得到的token，并用它在服务器上登录、绑定或解绑账号。
 */
public class WeiboManager {

	private static Oauth2AccessToken accessToken = null;

	/**
	 * Builds the SSO configuration from the app key, redirect address and scope in ThirdConstants,
	 * as a new instance on each call.
	 */
	static AuthInfo getAuthInfo(Context context) {
		return new AuthInfo(context, ThirdConstants.WEIBO_APP_KEY, ThirdConstants.WEIBO_REDIRECT_URL, ThirdConstants.WEIBO_SCOPE);
	}

	static void setAccessToken(Oauth2AccessToken token) {
		accessToken = token;
	}

	static Oauth2AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * 清除本地的微博授权
	 */
	public static void reset() {
		accessToken = null;
	}

	/**
	 * 用微博授权登录：微博账号已绑定时登录成功，并刷新用户信息；未绑定时返回失败。
	 */
	public static ResultData checkBindStatus() {
		// When login succeeds, the user-info refresh result replaces it, so the caller gets the
		// refresh outcome.
		ResultData data = APIHttp.post(APIUrls.URL_POST_THIRD_PARTY_SINA_LOGIN, tokenValues());
		if (ResultManager.isOk(data)) {
			data = Account.refreshUserInfo();
		}
		return data;
	}

	/**
	 * 把微博账号绑定到当前登录的账号
	 *
	 * @param refreshUser 绑定成功后是否刷新用户信息
	 */
	public static ResultData bindToMsg(boolean refreshUser) {
		ResultData data = APIHttp.post(APIUrls.URL_POST_THIRD_PARTY_LOGIN_BIND_SINA, tokenValues());
		if (refreshUser && ResultManager.isOk(data)) {
			data = Account.refreshUserInfo();
		}
		return data;
	}

	/**
	 * 解除当前账号的微博绑定
	 */
	public static ResultData debind() {
		// Needs a logged-in user, because the profile's sinaId fills the URL template.
		return APIHttp.delete(String.format(APIUrls.URL_POST_THIRD_PARTY_LOGIN_DEBIND_SINA, Account.getUser().profile.sinaId));
	}

	private static HashMap<String, String> tokenValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("uid", accessToken.getUid());
		values.put("access_token", accessToken.getToken());
		return values;
	}
}
