/*
 * Handles QQ sign-in through the Tencent SDK and the server calls tied to it. The SDK object is
 * created on first use and shared statically, so auth, refreshUserInfo and tokenValues all use the
 * same session. refreshUserInfo stores the QQ nickname that checkBindStatus later sends. The
 * expected order is auth, then refreshUserInfo, then checkBindStatus or bindTencent; reset clears
 * both the SDK session and the nickname.
 */
package com.melvalor.appbuild.third;

import android.app.Activity;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * QQ账号：QQ授权和QQ资料，并用授权结果在服务器上登录、绑定或解绑账号。
 */
public class TencentHelper {

	private static Tencent tencent = null;
	/**
	 * Stays empty until refreshUserInfo gets a JSON answer, so checkBindStatus sends an empty
	 * nickname if it is called earlier.
	 */
	private static String nickname = "";

	private static Tencent getTencent() {
		if (tencent == null) {
			tencent = Tencent.createInstance(ThirdConstants.QQ_APP_ID, MsgApplication.getInstance());
		}
		return tencent;
	}

	/**
	 * QQ授权登录
	 */
	public static void auth(Activity act, IUiListener listener) {
		// The "all" scope asks for every permission, and the listener receives the SDK's result.
		getTencent().login(act, "all", listener);
	}

	/**
	 * 读取已授权QQ用户的资料（昵称）
	 */
	public static void refreshUserInfo(Activity act, final IUiListener listener) {
		new UserInfo(act, getTencent().getQQToken()).getUserInfo(new IUiListener() {
			@Override
			public void onComplete(Object response) {
				if (response instanceof JSONObject) {
					// optString gives an empty string when the answer has no nickname.
					nickname = ((JSONObject) response).optString("nickname");
				}
				// The caller's listener is called in every case, after the nickname has been
				// stored.
				listener.onComplete(response);
			}

			@Override
			public void onError(UiError error) {
				listener.onError(error);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/**
	 * 清除本地的QQ授权
	 */
	public static void reset() {
		getTencent().logout(MsgApplication.getInstance());
		nickname = "";
	}

	/**
	 * 用QQ授权登录：QQ账号已绑定时登录成功，并刷新用户信息；未绑定时返回失败。
	 */
	public static ResultData checkBindStatus() {
		HashMap<String, String> values = tokenValues();
		values.put("nickname", nickname);
		ResultData data = APIHttp.post(APIUrls.URL_POST_THIRD_PARTY_QQ_LOGIN, values);
		if (ResultManager.isOk(data)) {
			// On login success the returned result is the user-info refresh, so a failed refresh
			// makes the whole call fail.
			data = Account.refreshUserInfo();
		}
		return data;
	}

	/**
	 * 把QQ账号绑定到当前登录的账号
	 *
	 * @param refreshUser 绑定成功后是否刷新用户信息
	 */
	public static ResultData bindTencent(boolean refreshUser) {
		ResultData data = APIHttp.post(APIUrls.URL_POST_THIRD_PARTY_LOGIN_BIND_QQ, tokenValues());
		if (refreshUser && ResultManager.isOk(data)) {
			data = Account.refreshUserInfo();
		}
		return data;
	}

	/**
	 * 解除当前账号的QQ绑定
	 */
	public static ResultData debind() {
		// Needs a logged-in user whose profile holds a QQ id.
		return APIHttp.delete(String.format(APIUrls.URL_POST_THIRD_PARTY_LOGIN_DEBIND_QQ, Account.getUser().profile.qqId));
	}

	private static HashMap<String, String> tokenValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		// Both values come from the current SDK session, which auth fills in.
		values.put("openid", getTencent().getOpenId());
		values.put("access_token", getTencent().getAccessToken());
		return values;
	}
}
