/*
 * Runs blocking HTTP requests through a single lazily created client. Each call builds a fresh
 * response handler that starts with a failure result. The synchronous client runs the request and
 * calls the handler's callback before the call returns, so the method can read the handler's
 * result right away. Every URL goes through serverUrl first. The client's cookie store needs the
 * application instance, so the first request must come after MsgApplication.onCreate.
 */
package com.melvalor.appbuild.core;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URI;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 同步的 HTTP 请求，在后台线程中调用。
 * 成功时 code 为 200，data 为响应正文；失败时 code 为 100，message 为服务器的提示或错误信息。
 * httpCode 总是 HTTP 状态码。Cookie 会话保存在本地，请求之间和应用重启之后都保持。
 * 系统属性 appbuild.server（如 http://127.0.0.1:8480）设置时，请求发往该服务器，路径和参数不变。
 */
public class Http {

	private static SyncHttpClient client;

	/**
	 * Synchronized so that concurrent first calls create only one client and one cookie store.
	 */
	private static synchronized SyncHttpClient getClient() {
		if (client == null) {
			client = new SyncHttpClient();
			client.setCookieStore(new PersistentCookieStore(MsgApplication.getInstance()));
		}
		return client;
	}

	/**
	 * Works only because SyncHttpClient completes the request and runs onSuccess or onFailure on
	 * the calling thread before it returns.
	 */
	public static ResultData get(String url) {
		Handler handler = new Handler();
		getClient().get(serverUrl(url), handler);
		return handler.result;
	}

	public static ResultData put(String url, Map<String, String> map) {
		Handler handler = new Handler();
		getClient().put(serverUrl(url), new RequestParams(map), handler);
		return handler.result;
	}

	public static ResultData put(String url, RequestParams params) {
		Handler handler = new Handler();
		getClient().put(serverUrl(url), params, handler);
		return handler.result;
	}

	public static ResultData post(String url, RequestParams params) {
		Handler handler = new Handler();
		getClient().post(serverUrl(url), params, handler);
		return handler.result;
	}

	public static ResultData delete(String url) {
		Handler handler = new Handler();
		getClient().delete(serverUrl(url), handler);
		return handler.result;
	}

	/**
	 * 上传文件，params 中的文件以 multipart 方式发送。
	 */
	public static ResultData uploadFile(String url, RequestParams params) {
		// Same path as post; the request goes out as multipart when the RequestParams contain
		// files.
		return post(url, params);
	}

	/**
	 * 按 appbuild.server 设置替换地址的协议、主机和端口。
	 */
	public static String serverUrl(String url) {
		// Keeps only the raw path and query of the URL and puts the configured server in front of
		// them; the original scheme, host, port and fragment are dropped. Trailing slashes are
		// stripped from the server first, so with a path "/api/items" and a query "page=2" the
		// result is the server followed by "/api/items?page=2" with no double slash. URI.create
		// throws IllegalArgumentException on a malformed URL.
		String server = System.getProperty("appbuild.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		URI uri = URI.create(url);
		String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
		if (uri.getRawQuery() != null) {
			rest += "?" + uri.getRawQuery();
		}
		return server.replaceAll("/+$", "") + rest;
	}

	private static class Handler extends TextHttpResponseHandler {

		/**
		 * Stays as the result if neither callback runs; httpCode is then left at 0.
		 */
		private ResultData result = ResultManager.createFailData("网络错误");

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			result = ResultManager.createSuccessData(responseString);
			result.setHttpCode(statusCode);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// Prefers the server's response body as the message. When the body is empty it uses
			// the text of the throwable, which is the string "null" if there was none.
			result = ResultManager.createFailData(responseString != null && responseString.length() > 0
					? responseString : String.valueOf(throwable));
			result.setHttpCode(statusCode);
		}
	}
}
