/*
 * Request and response shapes for the bound-card list query. Gson uses the public field names as
 * JSON keys, so renaming a field changes what is sent or read.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.model.SeedItemInfo;
import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

import java.util.ArrayList;

/**
 * 查询绑卡列表，msgType 71000683
 */
public class GetBindBankCardListAction {
    public static class Request extends BaseRequest {
        public String mode;
        public String keyId;
        public String accountNo;
        public String customerId;
        public String merchantId;
        public String amount;
        public String acctCipher;
        public String isNeedSeed;
        public String filter;
    }

    public static class Response extends BaseResponse {
        /**
         * Parsed into the same SeedItemInfo type that the pay-session response uses.
         */
        public ArrayList<SeedItemInfo> paymentMediaDetail;
    }
}
