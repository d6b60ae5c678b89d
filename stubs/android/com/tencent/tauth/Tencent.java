// Stand-in for the Tencent QQ SDK (not served): QQ sign-in. The user always cancels: login()
// answers onCancel(), so no session is ever held.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	private final QQToken qqToken = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		listener.onCancel();
		return 0;
	}

	public void logout(Context context) {
	}

	public QQToken getQQToken() {
		return qqToken;
	}

	public String getOpenId() {
		return qqToken.getOpenId();
	}

	public String getAccessToken() {
		return qqToken.getAccessToken();
	}
}
