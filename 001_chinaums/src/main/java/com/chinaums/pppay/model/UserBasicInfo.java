/*
 * Static user fields: WelcomeActivity sets MOBILE before the session request, and USRSYSID and
 * ACCOUNTNO from its reply.
 */
package com.chinaums.pppay.model;

/**
 * 当前用户的基本信息
 */
public class UserBasicInfo {
    public static String USRSYSID = "";
    public static String ACCOUNTNO = "";
    public static String MOBILE = "";
}
