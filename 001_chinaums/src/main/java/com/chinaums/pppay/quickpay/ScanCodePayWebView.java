/*
 * WebView for the scan page that exposes a JavaScriptPlugin to page scripts as window.ppplugin.
 * init() must run before the page loads, since it enables JavaScript and registers the bridge. The
 * handler given to init() is the one the plugin uses to post results back.
 */
package com.chinaums.pppay.quickpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 扫码页面的WebView，向页面提供插件的JavaScript接口
 */
public class ScanCodePayWebView extends WebView {

	public ScanCodePayWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param permission 是否允许页面通过文件地址访问其他来源
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public void init(Handler handler, boolean permission, Activity activity) {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccessFromFileURLs(permission);
		addJavascriptInterface(new JavaScriptPlugin(activity, this, handler), JavaScriptPlugin.NAME);
	}

	public void setChromeClient(WebChromeClient client) {
		setWebChromeClient(client);
	}
}
