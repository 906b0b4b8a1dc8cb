/*
 * Base for every response body, whose outcome is judged from errCode.
 */
package com.chinaums.pppay.net.base;

/**
 * 应答基类，errCode "0000" 为成功
 */
public class BaseResponse {
    public String errCode;
    public String errInfo;
    public String respInfo;

    /**
     * Any errCode other than exactly "0000", null included, counts as an error.
     */
    public boolean hasError() {
        return !"0000".equals(errCode);
    }
}
