/*
 * Exercises the scan-code payment flow through PluginHost. host.scanCodePay starts
 * ScanCodePayWebViewActivity, which either loads the page with the caller's parameters appended or
 * refuses the request with errCode 2000. The page's WebViewClient lets through only the URL
 * allowed for the current AppEnvironment. The page's ppplugin bridge can start a payment whose
 * result goes back to the page as JavaScript, and that result reaches the caller only when the
 * user returns. PayResultCallback's static result and Common.currentEnvironment outlive a single
 * test, so setUp and tearDown reset them.
 */
package com.chinaums.pppay.quickpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.chinaums.pppay.ActivityPayResult;
import com.chinaums.pppay.AppEnvironment;
import com.chinaums.pppay.DisplayViewPayActivity;
import com.chinaums.pppay.PluginHost;
import com.chinaums.pppay.R;
import com.chinaums.pppay.WelcomeActivity;
import com.chinaums.pppay.app.EnvironmentConfig;
import com.chinaums.pppay.util.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** scanCodePay: the scan-code page, its whitelist, the page's pay call and the result to the caller. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodePayTest {
    /**
     * URL is the page allowed when the environment is CURRENT, and TEST_URL is the one allowed in
     * every other environment; CLEARTEXT_URL matches neither and is refused in all of them.
     */
    private static final String URL = "https://qr.95516.com/qr?c=1", TEST_URL = "http://pay.devhost.example/bills/q?c=1";
    private static final String CLEARTEXT_URL = "http://mpos.payhub.example/bills/q?c=1";
    private static final String M = "13800000001";
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        // resultBundle is a static field, so a result left by an earlier test is cleared through
        // reflection before each test.
        Field f = PayResultCallback.class.getDeclaredField("resultBundle");
        f.setAccessible(true);
        f.set(null, null);
        host = new PluginHost(false);
    }

    @After
    public void tearDown() {
        host.close();
        // whitelistPerEnvironment switches the global environment, so it is put back to CURRENT
        // for later tests.
        Common.currentEnvironment = AppEnvironment.Env.CURRENT;
    }

    private static Bundle args(String url, String mobile) {
        Bundle b = new Bundle();
        b.putString("scanCodeUrl", url);
        b.putString("merchantUserId", "u1");
        b.putString("mobile", mobile);
        b.putString("merchantId", "898310000000001");
        b.putString("bundleName", "com.shop");
        b.putString("callerAppName", "商店");
        return b;
    }

    /**
     * Returns the activity instance PluginHost created for the request, so tests can reach its
     * webView, titleView and returnButton.
     */
    private ScanCodePayWebViewActivity open(Bundle args) throws Exception {
        host.scanCodePay(args);
        return host.open(ScanCodePayWebViewActivity.class);
    }

    /**
     * A refusal reports errCode 2000 and an errInfo made of the param_fault string followed by
     * printBundle of the exact arguments sent. Clearing host.results lets the next refusal be
     * checked on its own.
     */
    private void assertRefused(Bundle args) {
        Bundle r = host.result();
        assertEquals("2000", r.getString("errCode"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.param_fault) + Common.printBundle(args),
                r.getString("errInfo"));
        host.results.clear();
    }

    @Test
    public void loadsPageWithParameters() throws Exception {
        ScanCodePayWebViewActivity a = open(args(URL, M));
        // URL already has a query, so the five parameters are appended with & in a fixed order:
        // merchantUserId, mobile, merchantId, bundleName, callerAppName.
        assertEquals(URL + "&merchantUserId=u1&mobile=" + M + "&merchantId=898310000000001&bundleName=com.shop&callerAppName=商店",
                shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith("/" + EnvironmentConfig.getVersionName()));
        // A title reported through the page's chrome client is copied into the activity's
        // titleView.
        shadowOf(a.webView).getWebChromeClient().onReceivedTitle(a.webView, "账单");
        assertEquals("账单", a.titleView.getText().toString());
    }

    @Test
    public void whitelistPerEnvironment() throws Exception {
        for (AppEnvironment.Env env : AppEnvironment.Env.values()) {
            Common.currentEnvironment = env;
            // own and other always hold one of the two constants, so the == comparison picks the
            // swap correctly.
            String own = env == AppEnvironment.Env.CURRENT ? URL : TEST_URL, other = own == URL ? TEST_URL : URL;
            ScanCodePayWebViewActivity a = open(args(own, M));
            assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith(own));
            WebViewClient client = shadowOf(a.webView).getWebViewClient();
            // false lets the WebView load its own allowed URL itself; true means the client
            // intercepts the other environment's URL and CLEARTEXT_URL.
            assertFalse(client.shouldOverrideUrlLoading(a.webView, own));
            assertTrue(client.shouldOverrideUrlLoading(a.webView, other));
            assertTrue(client.shouldOverrideUrlLoading(a.webView, CLEARTEXT_URL));
            // Starting the flow with the other environment's URL is refused up front, not just
            // blocked later inside the page.
            Bundle refused = args(other, M);
            open(refused);
            assertRefused(refused);
        }
    }

    @Test
    public void refusesParameters() throws Exception {
        Bundle noMobile = args(URL, null);
        open(noMobile);
        assertRefused(noMobile);
        Bundle otherCode = args(URL, M);
        otherCode.putInt("functioncode", 1000);
        // Launched directly with the bundle under extra_args rather than through host.scanCodePay,
        // so the activity receives the functioncode of 1000 as given and refuses it.
        Robolectric.buildActivity(ScanCodePayWebViewActivity.class, new Intent().putExtra("extra_args", otherCode)).setup();
        assertRefused(otherCode);
        Bundle cleartext = args(CLEARTEXT_URL, M);
        open(cleartext);
        assertRefused(cleartext);
        Bundle noCaller = args(URL, M);
        noCaller.remove("bundleName");
        open(noCaller);
        assertRefused(noCaller);
    }

    @Test
    public void pagePaysThenReturnGivesItsResult() throws Exception {
        // Marks the run as the plugin SDK before the page makes its pay call.
        Common.isPPPluginSDK = true;
        ScanCodePayWebViewActivity a = open(args(URL, M));
        ((JavaScriptPlugin) shadowOf(a.webView).getJavascriptInterface("ppplugin")).call("pay",
                "{\"merchantId\":\"898310000000001\",\"merchantUserId\":\"u1\",\"mobile\":\"" + M + "\",\"amount\":\"1234\"}", "cb1");
        // The pay call walks through WelcomeActivity and DisplayViewPayActivity; the code that
        // DisplayViewPayActivity shows is passed to host.posPay with the same amount, 1234, that
        // the page asked for.
        host.open(WelcomeActivity.class);
        DisplayViewPayActivity dvp = host.open(DisplayViewPayActivity.class);
        host.posPay(((TextView) dvp.findViewById(R.id.code_content)).getText().toString(), "1234");
        host.pass(5);
        host.open(ActivityPayResult.class).findViewById(R.id.btn_pay_result_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result goes back to the page first, as a javascript: URL that calls
        // window.pppluginCallback with the page's callback id cb1, while the caller still has no
        // result.
        String js = shadowOf(a.webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:window.pppluginCallback(\"cb1\",{\"errCode\":\"0000\""));
        assertTrue(host.results.isEmpty());
        // Only pressing return hands the payment result, 0000, to the caller.
        a.returnButton.performClick();
        assertEquals("0000", host.result().getString("errCode"));
    }

    @Test
    public void returnWithoutResultGives1000() throws Exception {
        // Returning before any payment gives the caller errCode 1000.
        open(args(URL, M)).returnButton.performClick();
        assertEquals("1000", host.result().getString("errCode"));
    }
}
