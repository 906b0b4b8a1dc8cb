/*
 * Receives the payment result Bundle when the plugin runs as an embedded SDK.
 */
package com.chinaums.pppay.quickpay.service;

import android.os.Bundle;

/**
 * 插件SDK模式下（本地绑定）的支付结果回调
 */
public interface UmsQuickPayResultListener {
	void umsServiceResult(Bundle resultBundle);
}
