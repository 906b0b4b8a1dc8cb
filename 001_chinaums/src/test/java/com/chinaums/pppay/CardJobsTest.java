/*
 * Robolectric tests of the pay-code screen's card popup, run with a small HTTP proxy between the
 * plugin and the backend stub. open() starts the proxy, repoints the backend URL property at it,
 * then drives payOrder through WelcomeActivity into DisplayViewPayActivity. The proxy forwards
 * every request body unchanged, and from bodies containing 71000686 it records the one character
 * after tokenType":" so tests can check what a card switch asked for. list(), rows() and tap()
 * reopen the popup on each call, and tearDown must close the host and stop the proxy after every
 * test.
 */
package com.chinaums.pppay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.pppay.app.EnvironmentConfig;
import com.chinaums.pppay.stub.BackendStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;

/** The pay-code screen's cards. The spy keeps the last tokenType the stand-in got. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    /**
     * Mobile numbers of the two seeded users the tests log in as, and the merchant id put into
     * their orders.
     */
    private static final String A = "13800000001", B = "13900000002", MER = "898310000000001";
    private PluginHost host;
    private HttpServer spy;
    private DisplayViewPayActivity dvp;
    /**
     * Volatile because the proxy's handler thread writes it while the test thread reads it; it
     * stays "" until a matching request arrives.
     */
    private volatile String tokenType = "";

    private void open(String mobile, String merchantId) throws Exception {
        host = new PluginHost(false);
        // Read before the property is overwritten further down; otherwise the proxy would forward
        // requests to itself.
        URL backend = new URL(System.getProperty(EnvironmentConfig.BACKEND_URL_PROPERTY));
        // Port 0 lets the system choose a free port, which is read back from spy.getAddress() when
        // the property is set.
        spy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        spy.createContext("/", ex -> {
            String s = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // Example: a body {"msgType":"71000686","tokenType":"2",...} sets tokenType to "2";
            // bodies without 71000686 leave the last value in place.
            tokenType = s.contains("71000686") ? s.replaceAll(".*tokenType\":\"(.).*", "$1") : tokenType;
            URLConnection c = backend.openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(s.getBytes("UTF-8"));
            byte[] resp = c.getInputStream().readAllBytes();
            // The client always gets status 200 and the backend's bytes, so the plugin sees the
            // same answer it would get without the proxy.
            ex.sendResponseHeaders(200, resp.length);
            ex.getResponseBody().write(resp);
            ex.close();
        });
        spy.start();
        // Set before payOrder, so every request the plugin makes from then on goes through the
        // proxy.
        System.setProperty(EnvironmentConfig.BACKEND_URL_PROPERTY, "http://127.0.0.1:" + spy.getAddress().getPort());
        Bundle order = PluginHost.order("1000");
        order.putString("mobile", mobile);
        order.putString("merchantId", merchantId);
        host.payOrder(order);
        host.open(WelcomeActivity.class);
        dvp = host.open(DisplayViewPayActivity.class);
    }

    /** list(): taps the card row; rows(): the list as shown, "*" marks the selected card */
    private ListView list() {
        // Dismisses any earlier popup so the click opens a new one and the returned ListView is
        // the one now on screen.
        if (dvp.cardListPopup != null) {
            dvp.cardListPopup.dismiss();
        }
        dvp.findViewById(R.id.card_display_container).performClick();
        return (ListView) dvp.cardListPopup.getContentView().findViewById(R.id.credit_card_listview);
    }

    private String rows() {
        ListView list = list();
        String s = "";
        // Footer rows, such as the add-card row, are left out of the count, so rows() lists only
        // cards.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.tv_card_bank_name, R.id.tv_card_type, R.id.tv_card_tail}) {
                TextView t = v.findViewById(id);
                s += t.getVisibility() == View.VISIBLE ? t.getText() : "";
            }
            // Example row: visible bank name, type and tail give "招商银行信用卡(5678)", then "*|" if the
            // selected mark shows, otherwise "|".
            s += v.findViewById(R.id.iv_card_selected).getVisibility() == View.VISIBLE ? "*|" : "|";
        }
        return s;
    }

    private void tap(int i, boolean switching) { // switching: waits for the new code
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // When switching, it returns only after the popup has closed. Otherwise it returns at
        // once, so the test can look at whatever the tap opened.
        host.await(() -> !switching || !dvp.cardListPopup.isShowing());
    }

    private String text(int id) {
        return "" + ((TextView) dvp.findViewById(id)).getText();
    }

    @Test
    public void listSwitchAndAddCard() throws Exception {
        open(A, MER);
        // Four cards are listed, and the first card is selected when the screen opens.
        assertEquals("中国工商银行储蓄卡(3445)*|招商银行信用卡(5678)|账户余额（¥200.00）|中国建设银行储蓄卡(4567)|", rows());
        String code = text(R.id.code_content);
        tap(2, true);
        assertEquals("1", tokenType);
        assertEquals("账户余额(¥200.00)", text(R.id.tv_bankname));
        assertNotEquals(code, text(R.id.code_content));
        // Only the marks are kept: four rows with the third selected give "|" + "|" + "*|" + "|" =
        // "||*||".
        assertEquals("||*||", rows().replaceAll("[^*|]", ""));
        // Index 4 comes right after the four cards, so this tap hits the footer and does not close
        // the popup.
        tap(4, false); // bindCard "1": the add-card footer
        assertEquals("bindCard", host.open(AddCardActivity.class).getIntent().getStringExtra("pageFrom"));
    }

    @Test
    public void tokenTypeByCardType() throws Exception {
        open(B, MER);
        // For user B the list has no add-card footer.
        assertEquals(0, list().getFooterViewsCount()); // bindCard "0"
        tap(1, true);
        // Switching to row 1 sends tokenType "2", and row 0 sends "3", so the value follows the
        // card chosen.
        assertEquals("2", tokenType);
        tap(0, true);
        assertEquals("3", tokenType);
    }

    @Test
    public void longPressRemovesCard() throws Exception {
        open(A, MER);
        ListView list = list();
        // A long press on the account row is consumed (returns true) but opens no dialog.
        assertTrue(dvp.onItemLongClick(list, null, 2, 2)); // 账户支付: refused
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dvp.onItemLongClick(list, null, 3, 3));
        // The negative button is the one that goes on to unbinding; one simulated second lets the
        // screen start the password page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pass(1);
        Intent pwd = shadowOf(dvp).getNextStartedActivityForResult().intent;
        assertTrue(pwd.getBooleanExtra("keyUnbindCard", false));
        // -1 is RESULT_OK; the extras carry a key id and the stub's cipher of PIN 123456, which
        // the screen sends to unbind the card.
        shadowOf(dvp).receiveResult(pwd, -1, new Intent().putExtra("keyId", "k").putExtra("keyData", BackendStub.pinCipher("k", "123456")));
        // Waits for the unbind round trip: the list drops from four cards to three.
        host.await(() -> dvp.bindCardList.size() != 4);
        assertEquals("中国工商银行储蓄卡(3445)*|招商银行信用卡(5678)|账户余额（¥200.00）|", rows());
        Intent fromDialogPay = new Intent(dvp.getIntent()).putExtra("pageFrom", "DialogPayActivity");
        // A screen opened with pageFrom DialogPayActivity refuses long presses on any row, here
        // row 0.
        dvp = Robolectric.buildActivity(dvp.getClass(), fromDialogPay).setup().get();
        assertTrue(dvp.onItemLongClick(list, null, 0, 0)); // refused
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void signCardOpensAddCard() throws Exception {
        open(A, MER);
        // Row 1 is the 招商银行 credit card; tapping it opens AddCardActivity instead of switching.
        tap(1, false);
        Bundle sign = host.open(AddCardActivity.class).getIntent().getExtras();
        String got = "";
        for (String key : "signFlag payChannel cardNum umsOrderId".split(" ")) {
            // A missing extra appears as "null", which is what the expected payChannel relies on.
            got += sign.getString(key) + " ";
        }
        // outside modes "2" and "5" a switched-to card carries no channel
        assertEquals("1 null 6225880112345678 " + dvp.getIntent().getStringExtra("payOrderId") + " ", got);
    }

    @Test
    public void accountPayWithoutRealNameLeaves() throws Exception {
        // User B with this merchant id may not use account payment until real-name checks are
        // done.
        open(B, "000000000000000");
        tap(2, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账户支付需先完成实名认证", "" + shadowOf(dialog).getMessage());
        // The negative button gives up: the listener gets errCode 1000 and the screen finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("1000", host.result().getString("errCode"));
        assertTrue(dvp.isFinishing());
    }

    @After
    public void tearDown() {
        // Closes the host before stopping the proxy, which frees its port.
        host.close();
        spy.stop(0);
    }
}
