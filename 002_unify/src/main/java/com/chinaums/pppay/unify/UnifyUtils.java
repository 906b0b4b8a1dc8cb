/*
 * Static helpers around an external payment client: building a JSON result string, checking that
 * the client's package is installed, opening a code in the client through a custom-scheme URI, and
 * serializing objects with Gson.
 */
package com.chinaums.pppay.unify;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class UnifyUtils {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    /**
     * 结果信息为 JSON 对象，例如 {"resultMsg":"支付客户端未安装"}；为 null 的部分不输出
     */
    public static String createResultInfo(String resultMsg, String resultDetail, String rawResult) {
        JsonObject json = new JsonObject();
        json.addProperty("resultMsg", resultMsg);
        json.addProperty("resultDetail", resultDetail);
        json.addProperty("rawResult", rawResult);
        return new Gson().toJson(json);
    }

    public static boolean hasInstalledAlipayClient(Context context) {
        try {
            // Flag 0 asks for no extra package details; only NameNotFoundException maps to false,
            // and other failures propagate.
            context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开支付宝扫码支付 qrCode 对应的订单
     */
    public static void startAlipayClient(Context context, String qrCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(qrCode)));
        // NEW_TASK lets a context that is not an Activity start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String toJson(Object obj, Type type) {
        // Passing the Type keeps generic type arguments that obj's runtime class alone would lose.
        return new Gson().toJson(obj, type);
    }
}
