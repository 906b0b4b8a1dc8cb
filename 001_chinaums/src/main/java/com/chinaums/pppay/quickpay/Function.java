package com.chinaums.pppay.quickpay;

import org.json.JSONObject;

/**
 * 页面对插件的一次调用：方法名、参数和回调id
 */
public final class Function {
	private final String name;
	private final JSONObject args;
	private final String callbackId;

	public Function(String name, JSONObject args, String callbackId) {
		this.name = name;
		this.args = args;
		this.callbackId = callbackId;
	}

	public String getName() {
		return name;
	}

	public JSONObject getArgs() {
		return args;
	}

	public String getCallbackId() {
		return callbackId;
	}
}
