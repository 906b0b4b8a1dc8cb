/*
 * Turns a WeChat mini-program launch response into the plugin's result code and message and hands
 * them to the listener registered on UnifyPayPlugin. It keeps a weak Context that it uses only to
 * reach the plugin instance, and detach clears that reference.
 */
package com.chinaums.pppay.unify;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinPayHandler implements WXPayResultListener {

    private WeakReference<Context> mContext;

    public WeixinPayHandler(Context context) {
        mContext = new WeakReference<Context>(context);
    }


    public void setListener(UnifyPayListener listener) {
    }


    /**
     * Success maps to 0000, user cancel to 1000 and send failure to 1002. Every other value,
     * including unsupported, auth denied and general errors, maps to 9999.
     */
    private String getUnifyErrCode(int errCode) {
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //成功
                return "0000";
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户操作取消
                return "1000";
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                //发送失败，按网络连接错误处理
                return "1002";
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_COMM:
                //失败
            default:
                //其他
                return "9999";

        }
    }

    public void detach() {
        mContext = null;
        System.gc();
    }

    @Override
    public void onResponse(Context context, BaseResp resp) {
        // strRes, the whole response serialised as JSON, is passed through as the third field of
        // the result info.
        String strRes = UnifyUtils.toJson(resp, BaseResp.class);

        // Responses of any other type would fail this cast, so only launch-mini-program responses
        // may be passed in.
        WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
        String extraData = launchMiniProResp.extMsg; //对应JsApi navigateBackApplication中的extraData字段数据

        //直接获取错误码
        String errorCode = getUnifyErrCode(resp.errCode);
        String errMsg = resp.errStr;
        try {
            // If extMsg is not JSON or lacks a key, WeChat's own code and text stand for what is
            // missing.
            JSONObject jsonObject = new JSONObject(extraData);
            // Example: an extMsg of {"errCode":"2003","errStr":"x"} replaces both values. If
            // errStr is absent, errCode has already been replaced while errMsg keeps WeChat's
            // text.
            errorCode = jsonObject.getString("errCode");
            errMsg = jsonObject.getString("errStr");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result goes to the plugin's listener, not to one set on this handler; if none is
        // registered, the response is dropped.
        if (UnifyPayPlugin.getInstance(mContext.get()).getListener() != null)
            UnifyPayPlugin.getInstance(mContext.get()).getListener().onResult(errorCode, UnifyUtils.createResultInfo(errMsg, null, strRes));


    }
}
