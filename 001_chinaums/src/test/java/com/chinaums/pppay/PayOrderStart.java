/*
 * Runs one whole payment and prints each step: payOrder over the remote binder, the pay code on
 * the screen, the POS paying 12.34 at the backend stub, the result screen after five simulated
 * seconds of polling, and the listener's result once the finish button is pressed. The only
 * assertion is that the final errCode is 0000.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a merchant app's payOrder through the AIDL binder, run under Robolectric (the host)
 * against the backend stand-in in-process. Prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PayOrderStart {
    private PluginHost host;

    @Test
    public void payOrder() throws Exception {
        host = new PluginHost(false);
        Bundle order = PluginHost.order("1234");
        System.out.println("merchant app: payOrder " + order);
        host.payOrder(order);
        host.open(WelcomeActivity.class);
        DisplayViewPayActivity screen = host.open(DisplayViewPayActivity.class);
        String code = ((TextView) screen.findViewById(R.id.code_content)).getText().toString();
        System.out.println("pay-code screen shows: " + code);
        System.out.println("POS pays 12.34: " + host.posPay(code, "1234"));
        // Five simulated seconds let the screen poll and start the result page.
        host.pass(5);
        ActivityPayResult result = host.open(ActivityPayResult.class);
        System.out.println("result screen: " + ((TextView) result.findViewById(R.id.tv_pay_result_state)).getText()
                + ", " + ((TextView) result.findViewById(R.id.tv_pay_result_amount)).getText()
                + ", " + ((TextView) result.findViewById(R.id.tv_pay_result_bank)).getText());
        result.findViewById(R.id.btn_pay_result_finish).performClick();
        // Waits until the listener has reported, then takes the latest result.
        Bundle got = host.result();
        System.out.println("merchant app's listener got: " + got.getString("errCode") + " " + got.getString("errInfo"));
        assertEquals("0000", got.getString("errCode"));
    }

    @After
    public void tearDown() {
        host.close();
    }
}
