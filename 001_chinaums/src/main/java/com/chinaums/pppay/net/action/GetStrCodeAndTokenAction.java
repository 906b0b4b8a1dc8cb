/*
 * Carries the request for a token and transaction code for a chosen payment card, and the response
 * that returns them with the user's list of payment media. Every field travels as a string except
 * that list, which holds SeedItemInfo entries.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.model.SeedItemInfo;
import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

import java.util.ArrayList;

/**
 * 按支付卡获取令牌和交易码，msgType 71000686
 */
public class GetStrCodeAndTokenAction {
    public static class Request extends BaseRequest {
        public String customerId;
        public String accountNo;
        public String bankCardNo;
        public String bankCode;
        public String merchantUserId;
        public String acctCipher;
        public String mobileNo;
        public String amountWithoutPIN;
        public String merchantId;
        public String merOrderId;
        public String notifyUrl;
        public String tokenType;
        public String ticket;
    }

    public static class Response extends BaseResponse {
        public String token;
        public String sn;
        public String invalidTime;
        /**
         * Entries are in server order. defaultPayCard is a decimal string index into this list,
         * the form that Common.saveUpdateBindSeedCardInfo reads with Integer.parseInt.
         */
        public ArrayList<SeedItemInfo> paymentMediaDetail;
        /** paymentMediaDetail 中所选卡的下标 */
        public String defaultPayCard;
    }
}
