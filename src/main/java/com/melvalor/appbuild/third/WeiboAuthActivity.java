/*
 * Runs Weibo authorization as soon as it is created and shows no layout of its own; callers start
 * it for a result. On success the token goes to WeiboManager, where WeiboShareActivity reads it
 * after RESULT_OK.
 */
package com.melvalor.appbuild.third;

import android.content.Intent;
import android.os.Bundle;

import com.melvalor.appbuild.activity.BaseActivity;
import com.melvalor.appbuild.utils.ToastUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 微博授权：授权成功时保存token并返回RESULT_OK，取消或失败时返回RESULT_CANCELED。
 */
public class WeiboAuthActivity extends BaseActivity {

	private SsoHandler ssoHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ssoHandler = new SsoHandler(this, WeiboManager.getAuthInfo(this));
		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// A parsed token that is not session-valid is reported as cancelled, the same as a
				// user cancel.
				Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
				if (token.isSessionValid()) {
					WeiboManager.setAccessToken(token);
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				ToastUtils.showShort(getApplicationContext(), e.getMessage());
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onCancel() {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * If the result is not forwarded, none of the listener callbacks run and this activity never
	 * finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 微博客户端授权的结果交给SDK处理
		ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	}
}
