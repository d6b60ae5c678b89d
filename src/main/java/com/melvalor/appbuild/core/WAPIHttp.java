/*
 * Passes each call straight to Http, so WAPI requests share its client, its cookie store and its
 * server rewriting.
 */
package com.melvalor.appbuild.core;

import com.loopj.android.http.RequestParams;

/**
 * WAPI（APIUrls.WAPI_API）的请求，同 Http 一样是同步的。
 */
public class WAPIHttp {

	public static ResultData get(String url) {
		return Http.get(url);
	}

	public static ResultData post(String url, RequestParams params) {
		return Http.post(url, params);
	}

	public static ResultData put(String url, RequestParams params) {
		return Http.put(url, params);
	}
}
