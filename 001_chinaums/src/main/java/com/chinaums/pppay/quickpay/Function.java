/*
 * Immutable holder for the page's callback id, which JavaScriptPlugin wraps for each pay call.
 */
package com.chinaums.pppay.quickpay;

/**
 * 页面对插件的一次调用，结果按其回调id返回页面
 */
public final class Function {
	private final String callbackId;

	public Function(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getCallbackId() {
		return callbackId;
	}
}
