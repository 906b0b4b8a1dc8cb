/*
 * Keeps the plugin's card records as JSON strings in one private SharedPreferences file, one key
 * per record. Each save replaces the earlier value and uses apply(), so the write reaches disk in
 * the background after the call returns. The getters return "" for a missing key, which Common
 * treats as no record.
 */
package com.chinaums.pppay.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的支付信息（SharedPreferences）
 */
public class LocalInfoStore {
    private static final String PREFS_NAME = "pppay_local_info";
    private static final String KEY_DEFAULT_PAY_CARD = "defaultPayCard";
    private static final String KEY_DEFAULT_PAY_CARD_MEDIUM7 = "defaultPayCardMedium7";
    private static final String KEY_BIND_SEED_CARDS = "bindSeedCards";

    /**
     * Every method goes through here, so all keys share the single file named by PREFS_NAME.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 默认支付卡（JSON，字段同 DefaultPayInfo）
     */
    public static void saveDefaultPayCard(Context context, String json) {
        prefs(context).edit().putString(KEY_DEFAULT_PAY_CARD, json).apply();
    }

    public static String getDefaultPayCard(Context context) {
        return prefs(context).getString(KEY_DEFAULT_PAY_CARD, "");
    }

    /**
     * 介质7的默认支付卡，单独保存
     */
    public static void saveDefaultPayCardMedium7(Context context, String json) {
        prefs(context).edit().putString(KEY_DEFAULT_PAY_CARD_MEDIUM7, json).apply();
    }

    /**
     * 用户绑定的卡（SeedItemInfo 的 JSON 数组，种子已加密）
     */
    public static void saveBindSeedCards(Context context, String json) {
        prefs(context).edit().putString(KEY_BIND_SEED_CARDS, json).apply();
    }

    public static String getBindSeedCards(Context context) {
        return prefs(context).getString(KEY_BIND_SEED_CARDS, "");
    }
}
