/*
 * Sends HTTP requests through Http after tagging every URL with the app's channel id query
 * parameter, read from application metadata; post also turns a map into request params.
 */
package com.melvalor.appbuild.core;

import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

public class APIHttp {

	private static final String TAG = "APIHttp";

	public static ResultData get(String url) {

		return Http.get(appendChannelId(url));

	}

	public static ResultData put(String url, Map<String, String> map) {
		return Http.put(appendChannelId(url), map);
	}

	/**
	 * Keys and non-list values must be Strings; a list value adds one param per element under the
	 * same key, so ids mapped to [1, 2] gives ids=1 and ids=2.
	 */
	public static ResultData post(String url, Map map) {
		url = appendChannelId(url);
		RequestParams params = new RequestParams();
		for (Object key : map.keySet()) {
			if (map.get(key) instanceof List) {
				List<String> list = (List<String>) map.get(key);

				for (String value : list) {

					params.add((String) key, value);

				}

			} else {
				params.add((String) key, (String) map.get(key));

			}
		}

		return Http.post(url, params);
	}

	public static ResultData delete(String url) {

		return Http.delete(appendChannelId(url));

	}

	public static ResultData uploadFile(String apiUrl, RequestParams params) {
		return Http.uploadFile(appendChannelId(apiUrl), params);
	}

	private static String appendChannelId(String url) {

		String channelID = MsgApplication.getInstance().getMetaData("channel");
		// Any ? means a query already exists: api/x becomes api/x?channel_id=C, while api/x?a=1
		// becomes api/x?a=1&channel_id=C.
		if (url.lastIndexOf("?") != -1) {
			url += "&channel_id=" + channelID;
		} else {
			url += "?channel_id=" + channelID;
		}
		return url;
	}
}
