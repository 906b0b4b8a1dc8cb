/*
 * Shows a finished order from intent extras and reports the outcome through
 * WelcomeActivity.sendPayResult when the page closes. Order state "1" counts as paid; any other
 * value, including a missing one, counts as failed. Both amounts pass through Common.moneyTran
 * before formatting.
 */
package com.chinaums.pppay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.chinaums.pppay.util.Common;

/**
 * 支付结果页：展示订单状态、金额、银行和订单号，关闭时把结果通知调用方
 */
public class ActivityPayResult extends BasicActivity {
    private String orderState;
    private String respInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        orderState = getIntent().getStringExtra("orderState");
        respInfo = getIntent().getStringExtra("respInfo");
        boolean paid = "1".equals(orderState);
        ((TextView) findViewById(R.id.tv_pay_result_state)).setText(paid ? R.string.pay_result_success : R.string.pay_result_fail);
        ((TextView) findViewById(R.id.tv_pay_result_amount)).setText(
                String.format(getString(R.string.pay_result_amount), Common.moneyTran(getIntent().getStringExtra("orderAmt"), 1)));
        ((TextView) findViewById(R.id.tv_pay_result_total)).setText(
                String.format(getString(R.string.pay_result_total), Common.moneyTran(getIntent().getStringExtra("totalamt"), 1)));
        ((TextView) findViewById(R.id.tv_pay_result_bank)).setText(getIntent().getStringExtra("bankName"));
        ((TextView) findViewById(R.id.tv_pay_result_order)).setText(getIntent().getStringExtra("orderId"));
        findViewById(R.id.btn_pay_result_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Because this runs inside finish(), the button and every other path that closes the page
        // report a result. A failure sends respInfo when it is present, else the
        // pos_pay_status_1099 text.
        if ("1".equals(orderState)) {
            WelcomeActivity.sendPayResult("0000", getString(R.string.pos_pay_status_0000));
        } else {
            WelcomeActivity.sendPayResult("1099", Common.isNullOrEmpty(respInfo) ? getString(R.string.pos_pay_status_1099) : respInfo);
        }
        super.finish();
    }
}
