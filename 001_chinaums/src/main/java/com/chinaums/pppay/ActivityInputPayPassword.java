/*
 * Collects a payment password through the SecurityKeypad activity and draws one dot per entered
 * digit. The keypad reports progress over a local broadcast; the receiver is registered in
 * onCreate and unregistered in onDestroy. Each keypad opening resets NatvieHelper, so the count
 * starts from zero. On the finish event the page reads the cipher and key id and resets
 * NatvieHelper again. It then hands both back as an activity result or as a global broadcast,
 * chosen by the keyUnbindCard extra read at creation.
 */
package com.chinaums.pppay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.chinaums.securitykeypad.NatvieHelper;
import com.chinaums.securitykeypad.SecurityKeypad;

/**
 * 输入支付密码：以六个圆点显示已输入的位数，输入在安全键盘 SecurityKeypad 中进行。
 * 输满六位后，从付款码页打开时以 "get.password" 广播交回密文（pwdStr、keyId）；
 * 删卡时（keyUnbindCard）以页面结果交回（keyData、keyId）。
 */
public class ActivityInputPayPassword extends BasicActivity {
    private static final int[] DOT_IDS = {R.id.tv_pwd_dot_1, R.id.tv_pwd_dot_2, R.id.tv_pwd_dot_3,
            R.id.tv_pwd_dot_4, R.id.tv_pwd_dot_5, R.id.tv_pwd_dot_6};

    /**
     * Filled in onCreate in the same order as DOT_IDS, so dots[i] is the i-th dot on screen.
     */
    private TextView[] dots = new TextView[DOT_IDS.length];
    private boolean isUnbindCard;

    private BroadcastReceiver keypadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An event without a type extra reads as 0. Unless 0 equals EVENT_FINISH, it is
            // handled as a count update.
            if (intent.getIntExtra(SecurityKeypad.EXTRA_EVENT_TYPE, 0) == SecurityKeypad.EVENT_FINISH) {
                finishWithPassword();
            } else { // 点击和删除事件带当前位数
                showDots(intent.getIntExtra(SecurityKeypad.EXTRA_RESULT, 0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_pay_password);
        isUnbindCard = getIntent().getBooleanExtra("keyUnbindCard", false);
        for (int i = 0; i < DOT_IDS.length; i++) {
            dots[i] = (TextView) findViewById(DOT_IDS[i]);
        }
        findViewById(R.id.ll_input_pwd_dots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openKeypad();
            }
        });
        // Registered before the first openKeypad call so events from that keypad session reach
        // this page. It listens only on the local broadcast manager, while the payment-code result
        // leaves through the global sendBroadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(keypadReceiver,
                new IntentFilter(SecurityKeypad.ACTION_KEYPAD_EVENT));
        openKeypad();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keypadReceiver);
        super.onDestroy();
    }

    /**
     * 清空输入，打开安全键盘
     */
    private void openKeypad() {
        NatvieHelper.reset();
        showDots(0);
        startActivity(new Intent(this, SecurityKeypad.class));
    }

    private void showDots(int count) {
        for (int i = 0; i < dots.length; i++) {
            // A count of six or more fills every dot, and zero or less clears them all. For
            // example, count 3 shows dots 1 to 3 and blanks 4 to 6.
            dots[i].setText(i < count ? getString(R.string.keypad_pwd_dot) : "");
        }
    }

    /**
     * 交回密文和密钥编号并关闭页面
     */
    private void finishWithPassword() {
        String cipher = NatvieHelper.getCipher();
        String keyId = NatvieHelper.getKeyId();
        NatvieHelper.reset();
        if (isUnbindCard) { // 删卡
            Intent data = new Intent();
            data.putExtra("keyData", cipher);
            data.putExtra("keyId", keyId);
            setResult(RESULT_OK, data);
        } else { // 付款码页
            Intent intent = new Intent("get.password");
            intent.putExtra("pwdStr", cipher);
            intent.putExtra("keyId", keyId);
            sendBroadcast(intent);
        }
        finish();
    }
}
