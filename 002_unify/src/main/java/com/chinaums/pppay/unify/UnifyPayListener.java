package com.chinaums.pppay.unify;

/**
 * 商户 App 接收支付结果的回调
 */
public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
