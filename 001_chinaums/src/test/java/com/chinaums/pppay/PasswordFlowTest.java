/*
 * Places a 50000-fen order for user A, which is above A's 30000-fen password-free amount. After
 * the POS pays, five simulated seconds of polling make the plugin start ActivityInputPayPassword
 * and then SecurityKeypad. payAndEnter lays the keypad out at 300x400 so each touch lands in the
 * centre of a key cell. The right PIN yields errCode 0000; a wrong one gives a toast, reopens the
 * password page and reports nothing to the listener.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.securitykeypad.SecurityKeypad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** 超过免密金额的订单：轮询打开密码页，在安全键盘上按六位密码，密码以 get.password 广播上送 */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {
    private PluginHost host;

    /** 用户 A 下单 500 元，POS 付款后下一次轮询要求输密码；打开密码页和键盘，逐格按下抬起 */
    private void payAndEnter(String pin) throws Exception {
        host = new PluginHost(false);
        host.payOrder(PluginHost.order("50000"));
        host.open(WelcomeActivity.class);
        DisplayViewPayActivity screen = host.open(DisplayViewPayActivity.class);
        host.posPay(((TextView) screen.findViewById(R.id.code_content)).getText().toString(), "50000");
        host.pass(5);
        host.open(ActivityInputPayPassword.class);
        SecurityKeypad keypad = host.open(SecurityKeypad.class);
        View view = ((ViewGroup) keypad.findViewById(android.R.id.content)).getChildAt(0);
        // Measure and layout are needed because Robolectric does not size the view, and the touch
        // coordinates depend on a 3-column by 4-row grid.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400); // 每格 100x100
        for (char c : pin.toCharArray()) {
            int i = c - '1'; // 数字 1-9 在下标 0-8
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Example: '5' gives i = 4, so x = 4 % 3 * 100 + 50 = 150 and y = 4 / 3 * 100 + 50
                // = 150, the middle cell.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, i % 3 * 100 + 50, i / 3 * 100 + 50, 0));
            }
        }
        // The sixth digit makes the keypad finish itself.
        assertTrue(keypad.isFinishing());
    }

    @Test
    public void rightPinPaysTheOrder() throws Exception {
        payAndEnter("123456");
        // Lets the plugin poll again and learn that the payment went through.
        host.pass(5);
        host.open(ActivityPayResult.class).findViewById(R.id.btn_pay_result_finish).performClick();
        assertEquals("0000", host.result().getString("errCode"));
    }

    @Test
    public void wrongPinOpensThePageAgain() throws Exception {
        payAndEnter("654321");
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.hasStarted(ActivityInputPayPassword.class);
            }
        });
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        // No result has reached the merchant's listener, so the order is still open.
        assertTrue(host.results.isEmpty());
    }

    @After
    public void tearDown() {
        host.close();
    }
}
