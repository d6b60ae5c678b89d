/*
 * A JSONObject whose two-argument optString never hands back a value that CommonUtil.isBlank
 * reports as blank; such values become an empty string.
 */
package com.melvalor.appbuild.utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyJsonObj  extends JSONObject {
	public MyJsonObj() {
		super();
	}
	public MyJsonObj(JSONObject copyFrom, String[] names) throws JSONException {
		super(copyFrom, names);
	}
	public MyJsonObj(JSONTokener readFrom) throws JSONException {
		super(readFrom);
	}
	public MyJsonObj(Map copyFrom) {
		super(copyFrom);
	}
	public MyJsonObj(String json) throws JSONException {
		super(json);
	}
	@Override
	public String optString(String key, String fallback) {
		String value = super.optString(key,fallback);
		// The check runs after the fallback is applied, so a blank fallback is replaced too, not
		// only a blank stored value.
		if (CommonUtil.isBlank(value)) {
			value = "";
		}
		return value;
	}
}
