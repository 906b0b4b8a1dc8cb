/*
 * Sends a payment request to a WeChat mini program, the Alipay client or an Alipay mini program,
 * chosen by a channel code, and reports failures through a registered listener. One lazily created
 * instance holds a weak reference to the caller's Context, a WeChat API handle and a
 * WeixinPayHandler that later passes WeChat results back to this instance's listener. Callers get
 * it with getInstance, may set a listener and app id, then call sendPayRequest. That method parses
 * payData as JSON and builds the launch request or URI. clean releases the handles and drops the
 * instance, so the next getInstance builds a new one.
 */
package com.chinaums.pppay.unify;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UnifyPayPlugin {
    private static final String TAG = "SdkManager";

    /**
     * Created once under mLock and set back to null only by clean.
     */
    private static UnifyPayPlugin mInstance = null;

    private String mAppId;

    /**
     * Read before each launch; if the Context has been collected, the request ends with code 9999
     * instead of a launch.
     */
    private WeakReference<Context> mContext;

    private IWXAPI api;
    private UnifyPayListener mListener;
    private WeixinPayHandler mWeixinPayHandler;

    private static Object mLock = new Object();

    /**
     * The check outside the lock skips locking once an instance exists, and the check inside stops
     * two racing threads from both constructing one. Only the first caller's Context is kept;
     * later arguments are ignored until clean runs.
     */
    public static UnifyPayPlugin getInstance(Context context) {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new UnifyPayPlugin(context);
                }
            }
        }
        return mInstance;
    }

    private UnifyPayPlugin(Context context) {
        mContext = new WeakReference<>(context);   // 弱引用防止内存泄漏
        api = WXAPIFactory.createWXAPI(context, null);
        // The handler gets the application Context, which lives longer than an Activity Context
        // held here only weakly.
        mWeixinPayHandler = new WeixinPayHandler(context.getApplicationContext());
    }

    private void toast(String content) {
        Context context = mContext.get();
        if (context != null)
            Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Codes not listed, null included, give the generic unknown-error text. Example: "1003" gives
     * the client-not-installed message that the Alipay branch reports.
     */
    public static String getUnifyErrMessage(String errorCode) {
        String errMessage = "";
        if ("0000".equals(errorCode)) {
            errMessage = "支付请求发送成功，商户订单是否成功支付应该以商户后台收到支付结果";
        } else if ("9999".equals(errorCode)) {
            errMessage = "其他支付错误";
        } else if ("1001".equals(errorCode)) {
            errMessage = "参数错误";
        } else if ("1003".equals(errorCode)) {
            errMessage = "支付客户端未安装";
        } else if ("2001".equals(errorCode)) {
            errMessage = "订单处理中，支付结果未知(有可能已经支付成功)，请通过后台接口查询订单状态";
        } else if ("2002".equals(errorCode)) {
            errMessage = "订单号重复";
        } else if ("2003".equals(errorCode)) {
            errMessage = "订单支付失败";
        } else if ("005".equals(errorCode)) {
            errMessage = "认证被否决";
        } else if ("1000".equals(errorCode)) {
            errMessage = "用户取消支付";
        } else if ("1002".equals(errorCode)) {
            errMessage = "网络连接错误";
        } else if ("006".equals(errorCode)) {
            errMessage = "不支持错误";
        } else if ("007".equals(errorCode)) {
            errMessage = "被屏蔽所有操作，可能由于签名不正确或无权限";
        } else {
            errMessage = "未知错误";
        }
        return errMessage;
    }

    /**
     * Returns this so the call can be chained after getInstance.
     */
    public UnifyPayPlugin setListener(UnifyPayListener listener) {
        this.mListener = listener;
        return this;
    }

    public UnifyPayListener getListener() {
        return this.mListener;
    }

    /**
     * The handler is the object that receives WeChat responses and forwards them to getListener().
     */
    public WXPayResultListener getWXListener() {
        return this.mWeixinPayHandler;
    }


    public void initialize(String appId) {
        this.mAppId = appId;
    }

    public String getAppId() {
        return this.mAppId;
    }

    /**
     * 发起支付请求（微信小程序、支付宝、支付宝小程序）
     **/
    public void sendPayRequest(UnifyPayRequest req) {
        // A payData that is not JSON, or a channel 02 request without qrCode, ends in the outer
        // catch with no listener call. Channel codes other than 01, 02 and 04 do nothing.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(req.payData);
            if ("01".equals(req.payChannel)) {
                //01-微信，
                String appid = "", userName = "gh_744d2ebca056", path = "pages/appPay/index?appPayRequest=";
                // If appid is missing, the inner catch runs: appid stays empty, userName and path
                // keep their initial values, and the miniuser/minipath check below is skipped.
                try {
                    appid = jsonObject.getString("appid");
                    String ghID = jsonObject.optString("miniuser");
                    String targetPath = jsonObject.optString("minipath");

                    // A missing mini-program id or path stops the request with a toast only; no
                    // listener result is sent.
                    if (TextUtils.isEmpty(ghID) || TextUtils.isEmpty(targetPath)) {
                        toast("appid或跳转路径未配置请联系客户经理");
                        return;
                    }

                    userName = TextUtils.isEmpty(ghID) ? "gh_744d2ebca056" : ghID;
                    // Example: minipath "pages/pay/index" becomes
                    // "pages/pay/index?appPayRequest=", and the encoded payData is appended
                    // further down.
                    path = TextUtils.isEmpty(targetPath) ? "pages/appPay/index?appPayRequest="
                            : targetPath + "?appPayRequest=";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Context context = mContext.get();
                if (context != null) {

                    // This handle is built with the appid from payData, not with the one held in
                    // the api field.
                    IWXAPI api = WXAPIFactory.createWXAPI(context,
                            appid);
                    // encodeURL gives "" for empty input, so the path would then end at
                    // "appPayRequest=".
                    String url = encodeURL(req.payData);
                    path = path + url;
                    WXLaunchMiniProgram.Req miniProgramReq = new WXLaunchMiniProgram.Req();
                    miniProgramReq.userName = userName; // 填小程序原始id
                    miniProgramReq.path = path;
                    // 可选打开 开发版，体验版和正式版
                    miniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 正式版
                    api.sendReq(miniProgramReq);
                } else {
                    if (mListener != null)
                        mListener.onResult("9999", UnifyUtils.createResultInfo("传入的上下文环境不能为空", "context被系统回收", null));
                }

            } else if ("02".equals(req.payChannel)) {
                //02：支付宝
                String qrCode = jsonObject.getString("qrCode");
                String[] strUrl = qrCode.split("/");

                Context context = mContext.get();
                if (context != null) {
                    if (UnifyUtils.hasInstalledAlipayClient(context)) {
                        UnifyUtils.startAlipayClient(context, strUrl[strUrl.length - 1]);
                    } else {
                        if (mListener != null)
                            mListener.onResult("1003", UnifyUtils.createResultInfo(getUnifyErrMessage("1003"), null, null));
                    }
                } else {
                    if (mListener != null)
                        mListener.onResult("9999", UnifyUtils.createResultInfo("传入的上下文环境不能为空", "context被系统回收", null));
                }

            } else if ("04".equals(req.payChannel)) {
                //04 支付宝小程序
                String userName = jsonObject.optString("miniuser");
                String targetPath = jsonObject.optString("minipath");
                String appScheme = jsonObject.optString("appScheme");

                // 形如 "ios:xxx://;Android:xxx://" 时丢弃 iOS scheme，只取 Android scheme
                String schemeStr = getScheme(appScheme);
                // A missing scheme only warns. Execution goes on, and the possibly empty scheme is
                // still put into the URI.
                if (TextUtils.isEmpty(schemeStr)) {
                    toast("appScheme未配置请联系客户经理");
                }

                //没有小程序id和跳转路径的返回错误
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(targetPath)) {
                    toast("appid或跳转路径未配置请联系客户经理");
                    return;
                }

                Context context = mContext.get();
                if (context != null) {
                    jumpAlipayMiniPro(context, userName, schemeStr, targetPath, req.payData);
                } else {
                    if (mListener != null)
                        mListener.onResult("9999", UnifyUtils.createResultInfo("传入的上下文环境不能为空", "context被系统回收", null));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public String getScheme(String appSchemeStr) {
        if (TextUtils.isEmpty(appSchemeStr)) {
            return appSchemeStr;
        }
        String[] appSchemes = appSchemeStr.split(";");
        // Taken when there are several entries or the single entry has a colon besides "://".
        // Then only entries prefixed "Android:" or "android:" count, and the last such entry wins.
        if (appSchemes.length > 1 || appSchemes[0].replace("://", "").contains(":")) {
            String result = "";
            for (String appScheme : appSchemes) {
                if (appScheme == null || appScheme.equals("")) {
                    continue;
                }
                appScheme = appScheme.trim();
                if (appScheme.startsWith("Android:")) {
                    result = appScheme.replace("Android:", "");
                } else if (appScheme.startsWith("android:")) {
                    result = appScheme.replace("android:", "");
                }
            }
            // If no entry had an Android prefix, result is still empty here and the method returns
            // just "://".
            if (!result.contains("://")) {
                result = result + "://";
            }
            Log.d("ddebug", "310 result = " + result);
            return result;
        }
        String special = appSchemes[0];
        if (!special.contains("://")) {
            special = special + "://";
        }
        return special;
    }


    /**
     * path receives the raw payData, not a page path.
     */
    public void jumpAlipayMiniPro(Context context, String userName, String schemeStr, String targetPath, String path) {
        try {
            // The page and query values are URL-encoded so that their own "?" and "=" stay inside
            // single parameters of the alipays URI. payData is encoded together with its
            // "appPayRequest=" prefix.
            String uri = "alipays://platformapi/startapp?thirdPartSchema=" + schemeStr + "&ap_framework_sceneId=1300"
                    + "&chInfo=ch_outerUrl"
                    + "&appId=" + userName + "&page=" + targetPath + "?" + encodeURL("appPayRequest=" + path) + "&query=" + encodeURL("ap_framework_sceneId=1300");
            Log.d("ddebug", "jumpAlipayMiniPro  uri = " + uri);

            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            context.startActivity(intent);
        } catch (Exception e) {
            // Parse errors, and the case where no installed app handles the alipays scheme, end
            // here without a listener result.
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for null or empty text or when encoding fails, so callers always get a non-null
     * string.
     */
    String encodeURL(String text) {
        String encoded = "";
        if (TextUtils.isEmpty(text)) {
            Log.e(TAG, "URLEncoded Empty error:" + text);
        } else {
            try {
                // The bytes come from the platform default charset and are read back as UTF-8.
                // Android's default is UTF-8, so the text comes back unchanged before encoding.
                String utf8Text = new String(text.getBytes(), "UTF-8");
                encoded = URLEncoder.encode(utf8Text, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "URLEncoded error:" + text, e);
            }
        }
        return encoded;
    }


    /**
     * After this call only getInstance should be used. mContext is null, so methods of the old
     * instance that read it would throw NullPointerException. The handler is detached but not
     * cleared; the next getInstance creates a new one anyway.
     */
    public void clean() {
        if (api != null) {
            api.detach();
            api = null;
        }
        if (mWeixinPayHandler != null) {
            mWeixinPayHandler.detach();
        }
        mInstance = null;
        mContext = null;
        System.gc();
    }
}
