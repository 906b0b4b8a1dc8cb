/*
 * Entry point for a payment-code payment. onCreate copies the caller's extra_args bundle into
 * static fields and rejects the call when merchant id, merchant user id or mobile is missing.
 * Otherwise openPaySession posts a session request through NetManager. On success, showPayCode
 * stores user, config and payment media in the BasicActivity and UserBasicInfo statics, then
 * starts DisplayViewPayActivity with the token and order extras. Each failure path reports a code
 * through sendPayResult and closes; ActivityPayResult reuses that static method for its outcome.
 */
package com.chinaums.pppay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.pppay.app.AppInitializer;
import com.chinaums.pppay.app.NetManager;
import com.chinaums.pppay.model.UserBasicInfo;
import com.chinaums.pppay.net.NetResponseCallback;
import com.chinaums.pppay.net.action.GetPaySessionAction;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.quickpay.PayResultCallback;
import com.chinaums.pppay.quickpay.service.QuickPayService;
import com.chinaums.pppay.util.Common;

/**
 * 付款码支付入口：读取调用方参数，向后台开启支付会话，再打开付款码页面
 */
public class WelcomeActivity extends BasicActivity {
    public static final String payResultAction = "com.chinaums.pppay.action.PAY_RESULT";

    /**
     * Static so these values stay readable after this activity finishes. Each launch overwrites
     * them, with null for absent keys.
     */
    public static String merchantId;
    public static String merchantUserId;
    public static String agentMerchantId;
    public static String merOrderId;
    public static String notifyUrl;
    public static String amount;
    public static String cardFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getBundleExtra("extra_args");
        // A missing bundle becomes an empty one, so the reads below give null and the check
        // reports code 2000.
        if (args == null) {
            args = new Bundle();
        }
        merchantId = args.getString("merchantId");
        merchantUserId = args.getString("merchantUserId");
        agentMerchantId = args.getString("agentMerchantId");
        merOrderId = args.getString("merOrderId");
        notifyUrl = args.getString("notifyUrl");
        amount = args.getString("amount");
        cardFilter = args.getString("cardFilter");
        String mobile = args.getString("mobile");
        payMode = args.getString("mode", "");
        if (Common.isNullOrEmpty(merchantId) || Common.isNullOrEmpty(merchantUserId) || Common.isNullOrEmpty(mobile)) {
            // The message appends Common.printBundle output of the received arguments, so the
            // caller sees what actually arrived.
            sendPayResult("2000", getResources().getString(R.string.param_fault) + Common.printBundle(args));
            finish();
            return;
        }
        currentMerchantId = merchantId;
        UserBasicInfo.MOBILE = mobile;
        openPaySession(mobile);
    }

    private void openPaySession(String mobile) {
        GetPaySessionAction.Request request = new GetPaySessionAction.Request();
        request.msgType = "71000690";
        request.merchantId = merchantId;
        request.merchantUserId = merchantUserId;
        request.mobile = mobile;
        request.amount = amount;
        request.merOrderId = merOrderId;
        request.notifyUrl = notifyUrl;
        request.cardFilter = cardFilter;
        request.agentMerchantId = agentMerchantId;
        request.mode = payMode;
        // SLOW means a 30-second read timeout unless the pppay.backend.timeout property overrides
        // it. NetManager shows a loading dialog until a callback runs.
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.SLOW, GetPaySessionAction.Response.class,
                new NetResponseCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        showPayCode((GetPaySessionAction.Response) response);
                    }

                    @Override
                    public void onError(Context context, String errCode, String errInfo, BaseResponse response) {
                        sendPayResult(errCode, errInfo);
                        finish();
                    }

                    @Override
                    public void onTimeout(Context context) {
                        // The base class shows the timeout toast first; code 1000 is then reported
                        // with its pos_pay_status_1000 text.
                        super.onTimeout(context);
                        sendPayResult("1000", getResources().getString(R.string.pos_pay_status_1000));
                        finish();
                    }
                });
    }

    private void showPayCode(GetPaySessionAction.Response session) {
        UserBasicInfo.USRSYSID = session.usrsysid;
        UserBasicInfo.ACCOUNTNO = session.accountNo;
        Common.realNameFlag = session.realNameFlag;
        isStateMachine = "1".equals(session.isStateMachine);
        pluginConfig = session.pluginConfig;
        seedItemList = session.paymentMediaDetail;
        // Reset first, so a default card from an earlier session is never carried into this one.
        tempDefaultPayInfo = null;
        if (seedItemList != null && !Common.isNullOrEmpty(session.defaultPayCard)) {
            // defaultPayCard is a string index into paymentMediaDetail. For example, "0" takes the
            // first medium and converts it with Common.toDefaultPayInfo.
            tempDefaultPayInfo = Common.toDefaultPayInfo(seedItemList.get(Integer.parseInt(session.defaultPayCard)));
        }
        Intent intent = new Intent(this, DisplayViewPayActivity.class);
        intent.putExtra("isUseParamCode", true);
        intent.putExtra("payToken", session.payToken);
        intent.putExtra("paySn", session.paySn);
        intent.putExtra("payOrderId", session.payOrderId);
        intent.putExtra("payTokenInvalidTime", session.payTokenInvalidTime);
        intent.putExtra("passwordLessAmt", session.passwordLessAmt);
        intent.putExtra("merchantUserId", merchantUserId);
        intent.putExtra("defaultPayCard", session.defaultPayCard);
        startActivity(intent);
        // Closing here takes this activity off the back stack, so back navigation from the
        // payment-code page does not return to it.
        finish();
    }

    /**
     * 把支付结果交给 QuickPayService 通知调用方；扫码页面的支付调用等待时先交给页面
     */
    public static void sendPayResult(String errCode, String errInfo) {
        Bundle result = new Bundle();
        result.putString("errCode", errCode);
        result.putString("errInfo", errInfo);
        // While a page's pay call is waiting, the bundle goes only to PayResultCallback, and a
        // RemoteException is just printed. Otherwise QuickPayService is started with the bundle
        // under EXTRA_PAY_RESULT.
        if (PayResultCallback.isWaiting()) {
            try {
                PayResultCallback.sendResultToJs(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        // Needs the application Context saved by AppInitializer.init, so init must have run before
        // this path.
        Context context = AppInitializer.getContext();
        Intent serviceIntent = new Intent(context, QuickPayService.class);
        serviceIntent.putExtra(QuickPayService.EXTRA_PAY_RESULT, result);
        context.startService(serviceIntent);
    }
}
