/*
 * Callback that hands an SDK BaseResp to the listener along with a Context.
 */
package com.chinaums.pppay.unify;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信小程序返回结果的回调
 */
public interface WXPayResultListener {
    void onResponse(Context context, BaseResp resp);
}
