/*
 * Carries the query for a user's password-free amount: Request sends the user code, and Response
 * returns the limit as a string.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

/**
 * 查询免密金额（分），msgType 71000645
 */
public class GetUserFreePasswordThreshold {
    public static class Request extends BaseRequest {
        public String userCode;
    }

    public static class Response extends BaseResponse {
        public String freeMPin;
    }
}
