/*
 * Row model for BankCardAdapter. Medium "9" is shown as account pay; other rows show bankName,
 * cardType and the last four digits of cardNum.
 */
package com.chinaums.pppay.model;

import java.io.Serializable;

/**
 * 卡列表中的一行支付方式
 */
public class UserPayItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String bankName;
    public String cardNum;
    public String bankCode;
    public String cardType;
    public String seed;
    public String expDate;
    public String obfuscatedId;
    public String paymentMedium;
    public String payChannel;
    public String requiredFactor;
}
