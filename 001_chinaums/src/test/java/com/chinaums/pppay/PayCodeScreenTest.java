/*
 * Covers the pay-code screen's other features: code refresh and countdown, coupons, the
 * password-free label, risk checks, NFC and full-screen views, settings, and error dialogs. Each
 * test uses a new PluginHost from setUp, and open() places a 1000-fen order before waiting for
 * DisplayViewPayActivity. useCard switches cards through onItemClick and waits for the code to
 * change. tearDown resets static state that would otherwise leak into the next test.
 */
package com.chinaums.pppay;

import static com.chinaums.pppay.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.chinaums.pppay.util.DialogUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.List;

/** The pay-code screen's other jobs, opened by payOrder, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayCodeScreenTest {
    /**
     * URL is the system property the dialogs test overwrites to send the plugin's requests to
     * another server.
     */
    private static final String A = "13800000001", URL = "pppay.backend.url";
    private PluginHost host;
    private DisplayViewPayActivity s;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost(false);
    }

    @After
    public void tearDown() {
        host.close();
        // BasicActivity.selectedCouponIndex is static, and a coupon chosen in one test would
        // otherwise stay chosen in the next.
        BasicActivity.selectedCouponIndex = -1;
        DialogUtil.cancelLoading();
    }

    private void open(String mobile) throws Exception {
        Bundle b = PluginHost.order("1000");
        b.putString("mobile", mobile);
        host.payOrder(b);
        host.open(WelcomeActivity.class);
        s = host.open(DisplayViewPayActivity.class);
    }

    private String text(int id) {
        return "" + ((TextView) s.findViewById(id)).getText();
    }

    private void click(int id) {
        s.findViewById(id).performClick();
    }

    private String code() {
        return text(code_content);
    }

    private boolean shown(int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String useCard(int index) {
        String old = code();
        s.onItemClick(null, null, index, index);
        // Switching fetches a new code asynchronously, so it waits until the code differs from the
        // old one.
        host.await(() -> !old.equals(code()));
        return code();
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so loading dialogs are filtered out and do not count
        // as an alert.
        return d instanceof ProgressDialog ? null : (AlertDialog) d;
    }

    @Test
    public void refresh() throws Exception {
        open(A);
        // getField reads the screen's private stringToken, so the test can see when the token
        // itself is replaced.
        String code = code(), token = getField(s, "stringToken");
        host.pass(60);
        // After 60 seconds the code text changes, while the token is checked separately after 240
        // seconds in all.
        host.await(() -> !code.equals(code()));
        assertEquals(code(), text(scancode_barcode_text));
        assertEquals(s.getString(R.string.format_count_down, 59) + "4分钟", text(tv_count_down) + text(countdownTime));
        host.pass(180);
        host.await(() -> !token.equals(getField(s, "stringToken")));
        for (String[] c : new String[][]{{"45", "45秒", "45秒"}, {"600", "4分钟", "4分钟0秒"}}) {
            // Example: showPayCode with a validity of "600" shows "4分钟" because the countdown is
            // capped at 240 s, and after one tick it reads "4分钟0秒"; "45" shows "45秒" both times.
            callInstanceMethod(s, "showPayCode", ClassParameter.from(String.class, "28"),
                    ClassParameter.from(String.class, c[0]));
            assertEquals(c[1], text(countdownTime)); // at most 240 s
            // Calls handleMessage directly, so the update runs at once instead of waiting for a
            // queued message.
            s.handler.handleMessage(s.handler.obtainMessage(3)); // updateCountdownText
            assertEquals(c[2], text(countdownTime));
        }
    }

    @Test
    public void couponsAndStateTwo() throws Exception {
        open(A);
        String code = code();
        host.await(() -> text(tv_coupon).equals(s.getString(R.string.format_num_coupon, 2)));
        click(tv_coupon);
        ActivityCouponDisplay c = host.open(ActivityCouponDisplay.class);
        ((ListView) shadowOf(c).getContentView()).performItemClick(null, 1, 1);
        s.onActivityResult(3, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("1000", text(tv_coupon));
        // Choosing a coupon brings a new code.
        host.await(() -> !code.equals(code()));
        // Example: 25000 fen less the 1000 coupon leaves 24000 to pay, more than the account's
        // balance, so the payment fails.
        host.posPay(useCard(2), "25000"); // account: 24000 above the balance
        host.pass(5); // state "2": new code asked for
        ActivityPayResult p = host.open(ActivityPayResult.class);
        assertEquals("账户余额不足", p.getIntent().getStringExtra("respInfo"));
        assertEquals("实付金额：240.00元订单金额：250.00元", ((TextView) p.findViewById(tv_pay_result_amount)).getText()
                + "" + ((TextView) p.findViewById(tv_pay_result_total)).getText());
        ((List<?>) getField(host.backend, "coupons")).clear();
        open(A);
        host.await(() -> BasicActivity.enableCoupons.isEmpty());
        assertFalse(shown(tv_coupon));
    }

    @Test
    public void passwordFreeAmount() throws Exception {
        host.payOrder(PluginHost.order("1000"));
        host.open(WelcomeActivity.class);
        host.await(() -> host.hasStarted(DisplayViewPayActivity.class));
        // Changed in the stub before the screen is opened, so its first query returns 12345 fen,
        // shown as 123.
        setField(((List<?>) getField(host.backend, "users")).get(0), "freePwdAmt", "12345");
        s = host.open(DisplayViewPayActivity.class);
        host.await(() -> text(tv_password_less_amt).equals(s.getString(R.string.format_password_less_amt, 123)));
        for (String v : new String[]{"45600", "", null}) { // "" keeps it; none is "0": hidden
            Intent i = new Intent("free.pwd.value.update");
            s.sendBroadcast(v == null ? i : i.putExtra("userFreePwdValue", v));
            // Delivers the broadcast to the screen's receiver before the label is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(v != null, shown(tv_password_less_amt));
            // Example: "45600" shows 456; "" keeps 456 on screen; with no extra the label hides
            // but keeps its text.
            assertEquals(s.getString(R.string.format_password_less_amt, 456), text(tv_password_less_amt));
        }
    }

    @Test
    public void riskCheck() throws Exception {
        open("13900000002"); // B: risk-flagged card, no cardPhone
        host.posPay(code(), "1000");
        // 65 seconds of polling lead the plugin to ask for phone-number changes, since B's card
        // has no cardPhone.
        host.pass(65);
        host.open(ActivityModifyPhoneNumber.class);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog(); // state "3"
        assertEquals(s.getString(R.string.pay_code_order_state_paying_loading_title), "" + shadowOf(d).getMessage());
        // Request code 4 with RESULT_OK resumes the held refresh; the first "0001" answer opens
        // the code-used dialog.
        s.onActivityResult(4, Activity.RESULT_OK, null); // the held refresh: first "0001"
        host.await(() -> alert() != null);
        assertEquals(s.getString(R.string.pay_code_used_dialog_title), "" + shadowOf(alert()).getMessage());
        // The static currentPayCode is set so the test can see the second "0001" clear it.
        DisplayViewPayActivity.currentPayCode = "x";
        s.onActivityResult(4, Activity.RESULT_OK, null);
        host.await(() -> DisplayViewPayActivity.currentPayCode.isEmpty());
        assertNull(alert()); // "0001" again: no second dialog
        open(A);
        // Card index 3 is A's card with a cardPhone, so the risk check goes to SMS verification.
        host.posPay(useCard(3), "1000"); // A's card with cardPhone
        host.pass(5);
        host.open(ActivityPayCodeRiskVerifySmsCode.class);
    }

    @Test
    public void nfcFullScreenAndSettings() throws Exception {
        shadowOf(host.service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        open(A);
        // With host card emulation on, the animation shows first; change_bt_img swaps it for the
        // scan-code layout.
        assertTrue(shown(animation_container) && !shown(scancode_layout));
        click(change_bt_img);
        assertTrue(!shown(animation_container) && shown(scancode_layout));
        assertEquals(s.getString(R.string.switch_nfc_pay), text(tv_switch_nfc_pay));
        click(scancode_barcode_img);
        assertTrue(shown(code_fullscreen_layout) && !shown(normal_display_container));
        click(code_fullscreen_layout);
        click(scancode_qrcode_img);
        assertTrue(shown(scancode_fullscreen_layout) && !shown(code_fullscreen_layout));
        // Back closes the QR full-screen view and brings back the normal view.
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(normal_display_container) && !shown(scancode_fullscreen_layout));
        for (int item : new int[]{tv_cancel, tv_pay_help, tv_pay_setting}) {
            click(tv_settings);
            // Opening the settings popup dims the window to half alpha, and any of its items
            // closes it and restores full alpha.
            assertEquals(0.5f, s.getWindow().getAttributes().alpha, 0);
            shadowOf(s.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
            assertEquals(1f, s.getWindow().getAttributes().alpha, 0);
        }
        click(nfc_container);
        // The NFC container is clicked last, after the guide and settings items have started their
        // screens.
        assertTrue(host.hasStarted(ServiceGuideActivity.class) && host.hasStarted(ActivitySettings.class)
                && host.hasStarted(ActivityNFCPay.class));
    }

    @Test
    public void dialogs() throws Exception { // "0001": riskCheck
        open(A);
        DisplayViewPayActivity first = s;
        // Opening a second screen leaves first alive, and its handler is then driven directly.
        open(A);
        // Nothing listens on port 1, so the first screen's refresh fails and it shows an alert;
        // the positive button reports 1000.
        System.setProperty(URL, "http://127.0.0.1:1"); // backend out of reach
        first.handler.sendEmptyMessage(1);
        host.await(() -> alert() != null);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("1000", host.result().getString("errCode"));
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", e -> { // what the stand-in never says
            e.sendResponseHeaders(200, 0);
            // A reply with errCode 8001, which the backend stub never sends.
            e.getResponseBody().write("{\"errCode\":\"8001\"}".getBytes());
            e.close();
        });
        fake.start();
        System.setProperty(URL, "http://127.0.0.1:" + fake.getAddress().getPort());
        // Cleared so that host.result() returns the new report, not the earlier 1000.
        host.results.clear();
        s.handler.sendEmptyMessage(1);
        host.await(() -> s.dialogFinishButton != null);
        s.dialogFinishButton.performClick();
        // The finish button of the 8001 dialog reports errCode 1011.
        assertEquals("1011", host.result().getString("errCode"));
        fake.stop(0);
    }
}
