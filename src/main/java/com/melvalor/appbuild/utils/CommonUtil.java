/*
 * General helpers for blank-string checks, dip-to-pixel conversion, server time formatting,
 * fetching the current time from the server, phone and mail checks, dotted version comparison and
 * hiding the soft keyboard.
 */
package com.melvalor.appbuild.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.Http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Matches an 11-digit number that starts with 1.
	 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * null、空串、只有空白以及 JSON 的 null（optString 得到的 "null"）都算空。
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	public static int dip2px(Context context, int dip) {
		// Adding 0.5 before the cast rounds to nearest: 3 dip at density 1.5 gives 4.5, which
		// becomes 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 把服务器的时间（如 2015-03-01T08:30:00.123）转成 yyyy-MM-dd HH:mm:ss，空值得到空串。
	 */
	public static String getFormatTime(String time) {
		if (isBlank(time)) {
			return "";
		}
		String t = time.replace('T', ' ');
		// Output is cut to the 19 characters of TIME_FORMAT, so a 23-character value loses its
		// ".123" milliseconds. Shorter values pass through with only the T replaced.
		return t.length() > TIME_FORMAT.length() ? t.substring(0, TIME_FORMAT.length()) : t;
	}

	/**
	 * 取网络时间，格式 yyyy-MM-dd HH:mm:ss，取不到时为空串。
	 */
	public static String getTimeFromInternet() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Http.serverUrl(APIUrls.WAPI_API)).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			// The time comes from the response's Date header. getDate gives 0 when that header is
			// absent, which falls through to the empty string. Connect and read each time out
			// after 5 seconds.
			long date = conn.getDate();
			conn.disconnect();
			if (date > 0) {
				return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(date));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean isPhoneNumber(String str) {
		return str != null && PHONE.matcher(str).matches();
	}

	public static boolean isMail(String str) {
		return str != null && MAIL.matcher(str).matches();
	}

	/**
	 * 点分的版本号逐段比较，newVersion 高于 oldVersion 时为 true。
	 */
	public static boolean isHigherVersion(String newVersion, String oldVersion) {
		if (isBlank(newVersion)) {
			return false;
		}
		String[] newParts = newVersion.split("\\.");
		String[] oldParts = isBlank(oldVersion) ? new String[0] : oldVersion.split("\\.");
		// Missing parts count as 0, so "1.0" and "1" compare equal and give false. "1.10" beats
		// "1.9" because 10 > 9 as numbers, and the first part that differs decides.
		for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
			int newPart = i < newParts.length ? toInt(newParts[i]) : 0;
			int oldPart = i < oldParts.length ? toInt(oldParts[i]) : 0;
			if (newPart != oldPart) {
				return newPart > oldPart;
			}
		}
		return false;
	}

	private static int toInt(String s) {
		// Non-numeric parts such as "beta" count as 0.
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void hideSoftInput(Activity act) {
		View view = act.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
