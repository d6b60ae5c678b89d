package com.melvalor.appbuild.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MyWebViewClient;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.model.WebAppEntity;

/**
 * 网络应用：在WebView中打开参数id对应应用的地址，参数data（JSON）作为地址参数data交给页面
 */
public class WebAppFragment extends BaseFragment {

    private WebView webView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_web_app, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient(getActivity()));

        Bundle args = getArguments();
        if (args != null) {
            WebAppEntity app = AppData.getWebAppById(args.getString("id"));
            if (app != null) {
                getActivity().setTitle(app.getCustomTitle());
                // getUrl()已带有?channel_id=
                webView.loadUrl(app.getUrl() + "&data=" + Uri.encode(args.getString("data")));
            }
        }
        return view;
    }

    /**
     * 网页能后退时后退，否则关闭所在的界面
     */
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            getActivity().finish();
        }
    }
}
