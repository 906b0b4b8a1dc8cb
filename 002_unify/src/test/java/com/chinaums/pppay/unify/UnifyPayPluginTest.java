/*
 * Drives UnifyPayPlugin under Robolectric and checks what each pay channel produces: an Alipay
 * VIEW intent, a query to the WeChat SDK's content provider, a toast, or a callback to the
 * listener. Tests build requests with send, read launched activities with started, and fake
 * installed apps with install. Each listener call is appended to results as "code info". tearDown
 * calls clean so that the next test's getInstance builds a new plugin, as cleanResetsSingleton
 * checks.
 */
package com.chinaums.pppay.unify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnifyPayPluginTest {
    private static final String NO_PATH = "appid或跳转路径未配置请联系客户经理";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Because results keeps the callbacks in order, tests can check both their text and that no
     * callback happened.
     */
    private final UnifyPayPlugin plugin = UnifyPayPlugin.getInstance(app)
            .setListener((code, info) -> results.add(code + " " + info));

    @After
    public void tearDown() {
        plugin.clean();
    }

    private void send(String channel, String payData) {
        UnifyPayRequest req = new UnifyPayRequest();
        req.payChannel = channel;
        req.payData = payData;
        plugin.sendPayRequest(req);
    }

    private Intent started() {
        // Robolectric removes the intent it returns, so each call sees only launches made since
        // the last call. It gives null when there were none.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private void install(String pkg, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = signatures;
        // The Alipay check passes with no signatures, while WeChat needs a matching one.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void alipayAppStartsOnLastSegment() {
        String qr = "{\"qrCode\":\"https://qr.alipay.com/bax123\"}";
        send("02", qr);
        // When the Alipay package is missing, the plugin reports 1003 to the listener and launches
        // nothing.
        assertEquals("1003 {\"resultMsg\":\"支付客户端未安装\"}", results.get(0));
        assertNull(started());

        install("com.eg.android.AlipayGphone");
        send("02", qr);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=bax123", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void alipayMiniProgramUsesAndroidScheme() throws Exception {
        String data = "{\"miniuser\":\"2021001\",\"minipath\":\"pages/pay\",\"appScheme\":\"ios:a://;Android:b://\"}";
        send("04", data);
        assertEquals("alipays://platformapi/startapp?thirdPartSchema=b://&ap_framework_sceneId=1300"
                + "&chInfo=ch_outerUrl&appId=2021001&page=pages/pay?" + enc("appPayRequest=" + data)
                + "&query=ap_framework_sceneId%3D1300", started().getDataString());

        send("04", "{\"miniuser\":\"u\",\"minipath\":\"p\",\"appScheme\":\"shop://\"}");
        assertTrue(started().getDataString().contains("thirdPartSchema=shop://&"));

        send("04", "{\"miniuser\":\"u\"}");
        // A missing minipath produces only a toast: no activity starts and the listener is not
        // called.
        assertEquals(NO_PATH, ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertTrue(results.isEmpty());
    }

    /** 记录微信 OpenSDK 发给微信的请求（微信本身在此无法运行） */
    public static class WeChatProvider extends ContentProvider {
        /**
         * These fields are static so the test can read what the SDK sent to the provider instance
         * that Robolectric created. They keep their values until the next query replaces them.
         */
        static Uri uri;
        static String[] args;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            uri = u; args = a; return null;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void weChatMiniProgramReachesSdk() throws Exception {
        // 假装已安装的微信：签名取自 SDK 自己校验用的常量
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        // The SDK compares the installed WeChat's signature with this private constant, so reading
        // the constant by reflection lets the fake package pass that check.
        install("com.tencent.mm", new Signature((String) sig.get(null)));
        // This registers the recorder under the authority the SDK queries, so the launch request
        // arrives in WeChatProvider.query.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");

        send("01", "{\"appid\":\"wx1\"}");
        assertEquals(NO_PATH, ShadowToast.getTextOfLatestToast());
        // An appid without miniuser or minipath gets the same toast, and the request never reaches
        // the SDK.
        assertNull(WeChatProvider.args);

        String data = "{\"appid\":\"wx1\",\"miniuser\":\"gh_1\",\"minipath\":\"pages/pay\"}";
        send("01", data);
        assertEquals("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram", WeChatProvider.uri.toString());
        // In the WeChat path only the payload after "appPayRequest=" is encoded, unlike the Alipay
        // page.
        assertEquals(Arrays.asList("wx1", "gh_1", "pages/pay?appPayRequest=" + enc(data), "0"),
                Arrays.asList(WeChatProvider.args).subList(0, 4));

        // 没有 appid：不做检查，按默认小程序发起
        send("01", "{}");
        // The first four args are an empty appid, the plugin's default miniuser and path, and "{}"
        // still appended.
        assertEquals(Arrays.asList("", "gh_744d2ebca056", "pages/appPay/index?appPayRequest=" + enc("{}"), "0"),
                Arrays.asList(WeChatProvider.args).subList(0, 4));
        assertTrue(results.isEmpty());
    }

    @Test
    public void weChatResponseReachesListener() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"errCode\":\"0000\",\"errStr\":\"成功\"}";
        plugin.getWXListener().onResponse(app, resp);
        // errCode from extMsg becomes the listener's code. errStr goes into createResultInfo
        // together with the response serialized as BaseResp.
        assertEquals(Arrays.asList("0000 " + UnifyUtils.createResultInfo("成功", null, UnifyUtils.toJson(resp, BaseResp.class))),
                results);
    }

    @Test
    public void ignoredRequestsAndErrorCodes() {
        send("03", "{\"qrCode\":\"a/b\"}");
        // Channel "03" and a payload that is not JSON are both dropped with no callback, no
        // activity and no exception.
        send("02", "not json");
        assertTrue(results.isEmpty());
        assertNull(started());
        assertEquals("认证被否决", UnifyPayPlugin.getUnifyErrMessage("005"));
        // The lookup uses the code string exactly, so "5" does not match "005" and falls back to
        // the unknown-error text.
        assertEquals("未知错误", UnifyPayPlugin.getUnifyErrMessage("5"));
    }

    @Test
    public void cleanResetsSingleton() {
        plugin.clean();
        assertNotSame(plugin, UnifyPayPlugin.getInstance(app));
    }
}
