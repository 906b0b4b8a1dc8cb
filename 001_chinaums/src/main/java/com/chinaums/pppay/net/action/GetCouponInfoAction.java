/*
 * Shapes of the coupon query. The response holds three coupon lists with the same names as the
 * available, used and expired lists in BasicActivity. Each list has its own string record field.
 */
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.model.CouponItemInfo;
import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;

import java.util.ArrayList;

/**
 * 查询优惠券，status 形如 "0|1|2"（可用、已用、过期），msgType 71000646
 */
public class GetCouponInfoAction {
    public static class Request extends BaseRequest {
        public String channelId;
        public String status;
        public String startPage;
        public String pageSize;
    }

    public static class Response extends BaseResponse {
        public ArrayList<CouponItemInfo> enableCoupons;
        public ArrayList<CouponItemInfo> usedCoupons;
        public ArrayList<CouponItemInfo> expiredCoupons;
        public String enableRecords;
        public String usedRecords;
        public String expiredRecords;
    }
}
