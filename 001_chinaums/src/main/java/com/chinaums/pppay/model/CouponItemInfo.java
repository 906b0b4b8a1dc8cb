/*
 * Serializable coupon record; ActivityCouponDisplay shows couponName with couponValue and returns
 * couponValue.
 */
package com.chinaums.pppay.model;

import java.io.Serializable;

/**
 * 优惠券
 */
public class CouponItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String couponNo;
    public String couponName;
    public String couponValue;
}
