/*
 * Request and response of the pay-session call in WelcomeActivity.openPaySession. The request
 * carries the caller's launch arguments as received. showPayCode spreads the response over the
 * shared statics and the extras for the payment-code page.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.model.PluginConfig;
import com.chinaums.pppay.model.SeedItemInfo;
import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

import java.util.ArrayList;

/**
 * 开启支付会话：用户信息、支付介质、首个令牌、交易码和订单，msgType 71000690
 */
public class GetPaySessionAction {
    public static class Request extends BaseRequest {
        public String merchantId;
        public String merchantUserId;
        public String mobile;
        public String amount;
        public String merOrderId;
        public String notifyUrl;
        public String cardFilter;
        public String agentMerchantId;
        public String mode;
    }

    public static class Response extends BaseResponse {
        public String usrsysid;
        public String accountNo;
        public String mobile;
        public String realNameFlag;
        /** "1"：状态机模式 */
        public String isStateMachine;
        public PluginConfig pluginConfig;
        public ArrayList<SeedItemInfo> paymentMediaDetail;
        /** paymentMediaDetail 中默认卡的下标 */
        public String defaultPayCard;
        public String payToken;
        public String paySn;
        public String payOrderId;
        /** 有效期（秒） */
        public String payTokenInvalidTime;
        /** 免密金额（分） */
        public String passwordLessAmt;
    }
}
