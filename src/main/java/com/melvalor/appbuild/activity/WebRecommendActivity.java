package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MyWebViewClient;
import com.melvalor.appbuild.manager.AppData;

/**
 * 推荐好友：显示本应用的地址页面
 */
public class WebRecommendActivity extends BaseToolBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		setTitle(R.string.str_recommend);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new MyWebViewClient(this));
		webView.loadUrl(AppData.getApp().appUrl);
	}
}
