// Stand-in for the Weibo SDK (not served): the app key, redirect url and scope of an auth request.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
