package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MyWebViewClient;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.utils.CommonUtil;

/**
 * 网页链接：打开extra "url"，或 "obj"（type 1 文章 / 2 推文 / 3 分享）中文章的链接
 */
public class WebViewActivity extends BaseToolBarActivity {

	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
			}
		});
		webView.setWebViewClient(new MyWebViewClient(this));

		String url = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			ArticleEntity article = null;
			switch (bundle.getInt("type")) {
				case OpenContentHelper.TYPE_ARTICLE:
					article = (ArticleEntity) bundle.getSerializable("obj");
					break;
				case OpenContentHelper.TYPE_PUB:
					article = ((PubEntity) bundle.getSerializable("obj")).article;
					break;
				case OpenContentHelper.TYPE_SHARE:
					article = ((ShareEntity) bundle.getSerializable("obj")).article;
					break;
			}
			if (article != null) {
				setTitle(article.title);
				url = article.webLink.url;
			}
		}
		if (!CommonUtil.isBlank(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// 网页能后退时先后退
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
