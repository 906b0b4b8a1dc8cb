/*
 * Base activity whose static fields hold state that the plugin pages share during a payment
 * session. WelcomeActivity fills the session fields, and ActivityCouponDisplay writes the coupon
 * selection.
 */
package com.chinaums.pppay;

import android.app.Activity;

import com.chinaums.pppay.model.CouponItemInfo;
import com.chinaums.pppay.model.DefaultPayInfo;
import com.chinaums.pppay.model.PluginConfig;
import com.chinaums.pppay.model.SeedItemInfo;

import java.util.ArrayList;

/**
 * 插件页面的基类，持有一次支付会话内各页面共享的状态
 */
public class BasicActivity extends Activity {
    /**
     * Set from the session response in WelcomeActivity.showPayCode: true only for the string "1".
     */
    public static boolean isStateMachine = false;
    public static DefaultPayInfo tempDefaultPayInfo;
    public static DefaultPayInfo sharedDefaultPayInfo;
    public static PluginConfig pluginConfig;
    public static String payMode = "";
    public static ArrayList<SeedItemInfo> seedItemList;
    public static ArrayList<SeedItemInfo> tempSeedItemList;
    public static String currentMerchantId = "";

    /**
     * Start as empty lists, so pages can iterate them before anything assigns them.
     */
    public static ArrayList<CouponItemInfo> enableCoupons = new ArrayList<CouponItemInfo>();
    public static ArrayList<CouponItemInfo> usedCoupons = new ArrayList<CouponItemInfo>();
    public static ArrayList<CouponItemInfo> expiredCoupons = new ArrayList<CouponItemInfo>();
    public static boolean isCouponChanged = false;
    /** -1：未选优惠券 */
    public static int selectedCouponIndex = -1;

    /**
     * 优惠券列表加载完成后调用，子类按需处理
     */
    protected void onCouponsLoaded() {
    }
}
