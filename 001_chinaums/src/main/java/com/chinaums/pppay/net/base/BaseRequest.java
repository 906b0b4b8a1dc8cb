/*
 * Base for every request body; msgType selects the server transaction.
 */
package com.chinaums.pppay.net.base;

/**
 * 请求基类，msgType 指明交易
 */
public class BaseRequest {
    public String msgType;
}
