/*
 * Carries an uploaded payment-password cipher with its key id. The empty Response leaves the
 * outcome to errCode: hasError() is true for "0001", as for any code other than "0000".
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

/**
 * 上传支付密码密文；密码错误应答 "0001"，msgType 79902653
 */
public class UploadPasswordAction {
    public static class Request extends BaseRequest {
        public String token;
        public String acctCipher;
        public String keyId;
        public String accountNo;
    }

    public static class Response extends BaseResponse {
    }
}
