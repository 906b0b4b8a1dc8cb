/*
 * Holds the state a page's pay call needs to get its result back into the WebView. The constructor
 * stores the context, WebView, callback function and handler in static fields and marks the call
 * as waiting. sendResultToJs later caches the result, clears the flag and passes errCode and
 * errInfo as a JSON string to JavaScriptPlugin.callbackJS under the function's callback id.
 */
package com.chinaums.pppay.quickpay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 先接受结果返回，再发送给前端h5js
 */
public final class PayResultCallback {

	private static Context context;
	private static WebView webView;
	private static Function function;
	static Handler handler;
	Bundle bundle;

	private static Bundle resultBundle;
	/** 页面的支付调用等待结果时为 true */
	private static boolean waiting;

	/**
	 * Although written with "this.", every field here except bundle is static, so each new
	 * instance replaces the state used by the static methods.
	 */
	public PayResultCallback(Context context, WebView webView, Function function, Bundle bundle, Handler handler) {
		this.context = context;
		this.bundle = bundle;
		this.handler= handler;
		this.webView= webView;
		this.function = function;
		waiting = true;
	}

	public static boolean isWaiting() {
		return waiting;
	}

	/**
	 * A constructor call must come first, because this reads the static handler, WebView and
	 * function that only the constructor sets. On a JSONException the trace is printed and the JS
	 * callback is skipped, but the result is still cached and waiting is still cleared.
	 */
	public static void sendResultToJs(Bundle bundle) throws RemoteException {
		resultBundle = bundle;
		waiting = false;

		JSONObject jb = new JSONObject();
		try {
			jb.put("errCode",
					bundle.getString("errCode"));
			jb.put("errInfo",
					bundle.getString("errInfo"));
			JavaScriptPlugin.callbackJS(handler, webView, function.getCallbackId(), jb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static Bundle getResultBundle() {
		return resultBundle;
	}

}
