/*
 * Carries the request to remove a bound card, naming the account, card and merchant along with the
 * cipher. Response adds nothing to BaseResponse, so the outcome is read only from errCode through
 * hasError().
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

/**
 * 删除绑卡，须带支付密码密文，msgType 71000680
 */
public class RemoveBindCardAndUpdateAction {
    public static class Request extends BaseRequest {
        public String keyId;
        public String accountNo;
        public String customerId;
        public String bankCode;
        public String bankCardNo;
        public String acctCipher;
        public String mode;
        public String agentMID;
        public String merchantId;
        public String merchantUserId;
    }

    public static class Response extends BaseResponse {
    }
}
