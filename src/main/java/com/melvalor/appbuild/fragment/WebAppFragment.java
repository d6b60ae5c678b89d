/*
 * Shows a configured web app in a WebView and lets its page pay for an order through a native
 * payment screen. onCreateView finds the app by the "id" argument and loads its URL with the
 * "data" argument appended. The page's script object "external" calls hjbPay, which stores the
 * callback name and starts the payment activity. onActivityResult then runs that callback in the
 * page with true or false. onBackPressed is meant for the host activity to call: it steps back
 * through the page history before it finishes the activity.
 */
package com.melvalor.appbuild.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.HJBPayActivity;
import com.melvalor.appbuild.core.MyWebViewClient;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.model.WebAppEntity;

/**
 * 网络应用：在WebView中打开参数id对应应用的地址，参数data（JSON）作为地址参数data交给页面。
 * 页面可通过external.hjbPay(订单号, 金额, 回调函数名)支付订单，支付结果（是否已支付）交给回调函数。
 */
public class WebAppFragment extends BaseFragment {

    private static final int REQUEST_PAY = 1;

    private WebView webView = null;
    /** 支付后回调的页面函数 */
    private String payCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_web_app, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        // JavaScript must be enabled for both the page scripts and the "external" bridge to work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient(getActivity()));
        webView.addJavascriptInterface(new WebAppJsInterface(), "external");

        Bundle args = getArguments();
        if (args != null) {
            WebAppEntity app = AppData.getWebAppById(args.getString("id"));
            // If the id matches no web app, nothing is loaded and the WebView stays blank.
            if (app != null) {
                getActivity().setTitle(app.getCustomTitle());
                // getUrl()已带有?channel_id=
                webView.loadUrl(app.getUrl() + "&data=" + Uri.encode(args.getString("data")));
            }
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAY && payCallback != null) {
            // The boolean is joined in as the literal true or false. With a callback named onPaid,
            // the page runs javascript:onPaid(true) when the payment activity returned RESULT_OK,
            // and onPaid(false) for any other result code.
            webView.loadUrl("javascript:" + payCallback + "(" + (resultCode == Activity.RESULT_OK) + ")");
        }
    }

    /**
     * 网页能后退时后退，否则关闭所在的界面
     */
    public void onBackPressed() {
        // The null check covers a back press that arrives before onCreateView has set up the
        // WebView.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            getActivity().finish();
        }
    }

    private class WebAppJsInterface {

        @JavascriptInterface
        public void hjbPay(final String orderNo, final String orderPrice, final String callback) {
            // JavaScript interface methods are called on a WebView background thread. The field
            // write and the activity start are therefore posted to the UI thread, which is also
            // where onActivityResult later reads payCallback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the latest callback is kept, so a second hjbPay before the first result
                    // arrives replaces it.
                    payCallback = callback;
                    Intent intent = new Intent(getActivity(), HJBPayActivity.class);
                    intent.putExtra("order_no", orderNo);
                    intent.putExtra("order_price", orderPrice);
                    startActivityForResult(intent, REQUEST_PAY);
                }
            });
        }
    }
}
