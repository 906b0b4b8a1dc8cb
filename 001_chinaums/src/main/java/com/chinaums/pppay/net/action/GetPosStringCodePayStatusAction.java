/*
 * Carries one order-state query: Request names the customer and order, and Response adds the state
 * to BaseResponse's error fields.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

/**
 * 查询订单状态，msgType 11000189
 */
public class GetPosStringCodePayStatusAction {
    public static class Request extends BaseRequest {
        public String customerId;
        public String orderId;
    }

    public static class Response extends BaseResponse {
        public String orderState;
    }
}
