/*
 * Decides for each link whether the WebView loads it itself or hands it to another app through an
 * ACTION_VIEW intent.
 */
package com.melvalor.appbuild.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 应用内网页的WebViewClient：网页链接留在当前WebView中打开，
 * 其他协议的链接（tel:、mailto:等）交给系统处理。
 */
public class MyWebViewClient extends WebViewClient {

	protected Activity act = null;

	public MyWebViewClient(Activity act) {
		this.act = act;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The prefix match is case-sensitive. Returning false lets the WebView load the page
		// itself.
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
			return false;
		}
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when the intent fails, for example when no app handles the scheme, so
		// the WebView never tries to load a non-web link itself.
		return true;
	}
}
