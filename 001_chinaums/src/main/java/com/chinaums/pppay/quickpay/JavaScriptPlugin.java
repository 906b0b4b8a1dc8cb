/*
 * Bridges a web page to the pay flow. call() receives the page's request on the JavaScript bridge,
 * copies its JSON arguments into a Bundle and starts WelcomeActivity with them. Before that, it
 * builds a PayResultCallback with the same WebView, handler and callback id. callbackJS() delivers
 * a result by running window.pppluginCallback in the page on the handler's thread.
 */
package com.chinaums.pppay.quickpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.chinaums.pppay.WelcomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 页面的JavaScript接口：页面以 window.ppplugin.call(方法名, JSON参数, 回调id) 调用插件，
 * 结果通过 window.pppluginCallback(回调id, 结果) 返回页面。
 */
public class JavaScriptPlugin {
	public static final String NAME = "ppplugin";
	static final String FUNCTION_PAY = "pay";

	private final Activity activity;
	private final WebView webView;
	private final Handler handler;

	public JavaScriptPlugin(Activity activity, WebView webView, Handler handler) {
		this.activity = activity;
		this.webView = webView;
		this.handler = handler;
	}

	@JavascriptInterface
	public void call(String functionName, String args, String callbackId) {
		// Any name other than "pay" is dropped without a callback.
		if (!FUNCTION_PAY.equals(functionName)) {
			return;
		}
		try {
			// Malformed args jump to the catch below before the callback or the activity is
			// created, so the page gets no reply.
			JSONObject json = new JSONObject(args);
			Bundle bundle = new Bundle();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns every top-level value into text, so {"amount":100} is stored as
				// the string "100".
				bundle.putString(key, json.optString(key));
			}
			new PayResultCallback(activity, webView, new Function(callbackId), bundle, handler);
			// 与 payOrder 相同，进入付款码支付流程
			bundle.putInt("functioncode", 1000);
			Intent i = new Intent(activity, WelcomeActivity.class);
			i.putExtra("extra_args", bundle);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void callbackJS(Handler handler, final WebView webView, final String callbackId, final String json) {
		// Bridge methods run on a WebView background thread, while loadUrl must run on the UI
		// thread, so the call is posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The id is quoted into a JS string literal, but json is inserted verbatim and
				// must be valid JSON text: id cb1 with {"a":1} runs
				// window.pppluginCallback("cb1",{"a":1}).
				webView.loadUrl("javascript:window.pppluginCallback(" + JSONObject.quote(callbackId) + "," + json + ")");
			}
		});
	}
}
