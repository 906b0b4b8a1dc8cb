/*
 * One payment medium parsed by Gson from the paymentMediaDetail lists of the pay-session and
 * bound-card responses. WelcomeActivity picks the default one by index.
 */
package com.chinaums.pppay.model;

import java.io.Serializable;

/**
 * 后台下发的支付介质（卡或账户），含种子信息
 */
public class SeedItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String bankCardNo;
    public String bankName;
    public String bankCode;
    public String cardType;
    public String seed;
    public String expDate;
    public String obfuscatedId;
    public String paymentMedium;
    public String payChannel;
    public String requiredFactor;
    /** 1：需要签约 */
    public String signFlag;
    /** 账户余额（分），仅账户支付 */
    public String accBalance;
}
