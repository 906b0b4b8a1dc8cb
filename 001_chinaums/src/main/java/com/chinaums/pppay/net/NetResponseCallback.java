/*
 * Callback base for NetManager. Subclasses must handle success and error. Timeout by default only
 * shows the connect_timeout toast, so an override that also wants the toast calls super, as
 * WelcomeActivity does.
 */
package com.chinaums.pppay.net;

import android.content.Context;

import com.chinaums.pppay.R;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.util.DialogUtil;

/**
 * NetManager 的应答回调，均在主线程调用
 */
public abstract class NetResponseCallback {
    public abstract void onSuccess(Context context, BaseResponse response);

    public abstract void onError(Context context, String errCode, String errInfo, BaseResponse response);

    public void onTimeout(Context context) {
        DialogUtil.showToast(context, context.getResources().getString(R.string.connect_timeout));
    }
}
