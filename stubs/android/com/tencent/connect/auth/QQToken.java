// Stand-in for the Tencent QQ SDK (not served): the session of a QQ sign-in (never filled here).
package com.tencent.connect.auth;

public class QQToken {

	private String openId;
	private String accessToken;

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
