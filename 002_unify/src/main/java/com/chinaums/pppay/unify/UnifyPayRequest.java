package com.chinaums.pppay.unify;

/**
 * 支付请求：payChannel 为 "01" 微信小程序、"02" 支付宝、"04" 支付宝小程序，payData 为 JSON 格式的支付数据
 */
public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
