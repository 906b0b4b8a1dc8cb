/*
 * Serializable record of the default payment medium. WelcomeActivity builds it from a SeedItemInfo
 * with Common.toDefaultPayInfo and keeps it in BasicActivity.tempDefaultPayInfo.
 */
package com.chinaums.pppay.model;

import java.io.Serializable;

/**
 * 默认支付卡信息
 */
public class DefaultPayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accountNo;
    public String usrsysid;
    public String mobile;
    public String bankName;
    public String cardNum;
    public String bankCode;
    public String cardType;
    public String seed;
    public String expDate;
    public String savedTime;
    public String obfuscatedId;
    public String paymentMedium;
    public String payChannel;
    public String requiredFactor;
}
