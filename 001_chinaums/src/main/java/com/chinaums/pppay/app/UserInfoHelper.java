/*
 * Returns the account number that WelcomeActivity.showPayCode stores in UserBasicInfo.
 */
package com.chinaums.pppay.app;

import com.chinaums.pppay.model.UserBasicInfo;

public class UserInfoHelper {
    public static String getAccountNo() {
        return UserBasicInfo.ACCOUNTNO;
    }
}
