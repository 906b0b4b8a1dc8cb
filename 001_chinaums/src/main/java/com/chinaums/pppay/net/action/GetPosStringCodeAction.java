/*
 * Request and response shapes for fetching a transaction code. Gson leaves order null when the
 * reply has no order object, and sn, orderId and invalidTime stay null when their keys are absent.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

/**
 * 获取交易码；订单已结束时应答带 order，msgType 11000396
 */
public class GetPosStringCodeAction {
    public static class Request extends BaseRequest {
        public String customerId;
        public String token;
        public String amountWithoutPIN;
        public String acctCode;
        public String mobileId;
        public String merOrderId;
        public String notifyUrl;
        public String notifyMerchantId;
        public String tokenType;
    }

    public static class Response extends BaseResponse {
        public String sn;
        public String orderId;
        public String invalidTime;
        public Order order;
    }

    /**
     * 已结束的订单：state "1" 成功，"2" 失败；金额为分
     */
    public static class Order {
        /**
         * ActivityPayResult treats state "1" as paid and passes both amounts through
         * Common.moneyTran before display.
         */
        public String state;
        public String orderAmt;
        public String totalamt;
        public String accBankName;
        public String orderId;
    }
}
