/*
 * Payment-flow tests that each create their own PluginHost through openScreen or directly. They
 * cover the plugin-SDK local binder and its unbind callback, a missing mobile (2000), giving up
 * with Back (1000), and a reopened screen turning a paid or failed order into its result page.
 * tearDown closes the last host made.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.chinaums.pppay.quickpay.service.QuickPayService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PayOrderTest {
    private PluginHost host;

    @After
    public void tearDown() {
        host.close();
    }

    private DisplayViewPayActivity openScreen(boolean pluginSdk, Bundle order) throws Exception {
        host = new PluginHost(pluginSdk);
        host.payOrder(order);
        host.open(WelcomeActivity.class);
        return host.open(DisplayViewPayActivity.class);
    }

    @Test
    public void localPayOrderReportsToTheLocalListenerAndUnbindCallback() throws Exception {
        // true selects the local binder, so results go to the local listener rather than over
        // AIDL.
        DisplayViewPayActivity screen = openScreen(true, PluginHost.order("100"));
        final boolean[] unbound = new boolean[1];
        ((QuickPayService.LocalBinder) host.service.onBind(new Intent())).setUnbindListener(new QuickPayService.UnbindCallback() {
            @Override
            public void onUnbind() {
                unbound[0] = true;
            }
        });
        host.posPay(((TextView) screen.findViewById(R.id.code_content)).getText().toString(), "100");
        host.pass(5);
        host.open(ActivityPayResult.class).finish();
        assertEquals("0000", host.result().getString("errCode"));
        // Unbinding the service must call the listener set through LocalBinder.setUnbindListener.
        host.service.onUnbind(new Intent());
        assertTrue(unbound[0]);
    }

    @Test
    public void missingMobileReports2000() throws Exception {
        host = new PluginHost(false);
        Bundle order = PluginHost.order("100");
        // Without a mobile, WelcomeActivity reports 2000, with errInfo starting with the
        // param_fault text.
        order.remove("mobile");
        host.payOrder(order);
        host.open(WelcomeActivity.class);
        Bundle result = host.result();
        assertEquals("2000", result.getString("errCode"));
        assertTrue(result.getString("errInfo").startsWith(RuntimeEnvironment.getApplication().getString(R.string.param_fault)));
    }

    @Test
    public void givingUpReports1000() throws Exception {
        DisplayViewPayActivity screen = openScreen(false, PluginHost.order("100"));
        // Back asks for confirmation; the positive button gives up with 1000.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1000", host.result().getString("errCode"));
    }

    @Test
    public void aNewCodeRequestOpensTheResultOfAPaidOrFailedOrder() throws Exception {
        // Each case gives a card number, the order amount in fen, and the expected errCode: the
        // debit card pays 100, while the account entry fails on 25000.
        String[][] cases = {{"6222020200112233445", "100", "0000"}, {"6600000000000001", "25000", "1099"}};
        for (String[] c : cases) {
            openScreen(false, PluginHost.order(c[1]));
            // the account entry's balance is 20000 fen: paying 25000 from it fails (state "2")
            JSONObject card = new JSONObject(host.call("{\"msgType\":\"71000686\",\"customerId\":\"100000000001\",\"bankCardNo\":\"" + c[0] + "\"}"));
            host.posPay(card.getString("sn"), c[1]);
            // Reopening with pageFrom SelectBankCardActivity and the paid token makes the screen
            // ask for a new code and get the order's outcome.
            Intent reopened = new Intent(RuntimeEnvironment.getApplication(), DisplayViewPayActivity.class)
                    .putExtra("pageFrom", SelectBankCardActivity.class.getSimpleName())
                    .putExtra("stringToken", card.getString("token"));
            Robolectric.buildActivity(DisplayViewPayActivity.class, reopened).setup();
            host.open(ActivityPayResult.class).finish();
            assertEquals(c[2], host.result().getString("errCode"));
            // Closed at the end of each case, because the next openScreen makes a new host with
            // its own backend stub.
            host.close();
        }
    }
}
