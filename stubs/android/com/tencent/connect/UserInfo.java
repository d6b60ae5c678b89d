// Stand-in for the Tencent QQ SDK (not served): reading the QQ profile of the signed-in user.
// There is never a session here (sign-in is always cancelled), so getUserInfo() answers onCancel().
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UserInfo {

	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		listener.onCancel();
	}
}
