/*
 * Checks a URL against an allowed prefix with a plain startsWith.
 */
package com.chinaums.pppay.util;

public class StringUtil {

    /**
     * 地址是否以指定前缀开头（白名单校验）
     */
    public static boolean isSpecifiedUrl(String url, String prefix) {
        return url.startsWith(prefix);
    }
}
