/*
 * Info-level logging through android.util.Log, gated by one static switch.
 */
package com.melvalor.appbuild.utils;

import android.util.Log;

/**
 * 日志，isDebug 为 false 时不输出。
 */
public class LogUtil {

	public static boolean isDebug = false;

	public static void i(String tag, String msg) {
		if (isDebug) {
			// String.valueOf turns a null message into "null" instead of failing.
			Log.i(tag, String.valueOf(msg));
		}
	}
}
