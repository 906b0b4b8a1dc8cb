/*
 * Carries the query that tells which check a payment needs and where the order stands. Request is
 * keyed by token and order id. Response returns the check type, card and bank details, amounts and
 * order state, all as strings, on top of BaseResponse's error fields.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

/**
 * 查询验密方式（checkType "0" 密码，"1" 风控短信）及订单状态，msgType 79901653
 */
public class GetSnAndPasswordStatusAction {
    public static class Request extends BaseRequest {
        public String token;
        public String orderId;
    }

    public static class Response extends BaseResponse {
        public String checkType;
        public String cardPhone;
        public String bankCardNo;
        public String dcType;
        public String bizType;
        public String orderState;
        public String amount;
        public String totalAmt;
        public String issBankName;
        public String orderId;
    }
}
