/*
 * Shows the shared enableCoupons list as one text row per coupon. Tapping a row stores its index
 * and the changed flag in the BasicActivity statics. It then returns that coupon's couponValue as
 * the "couponValue" extra with RESULT_OK and closes.
 */
package com.chinaums.pppay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.chinaums.pppay.model.CouponItemInfo;

import java.util.ArrayList;

/**
 * 可用优惠券列表，选中一张后返回其面值
 */
public class ActivityCouponDisplay extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> rows = new ArrayList<String>();
        // Rows are added in list order, so a row's position is also its index into enableCoupons.
        // An empty list gives an empty screen with nothing to pick.
        for (CouponItemInfo coupon : enableCoupons) {
            rows.add(coupon.couponName + "  " + coupon.couponValue);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCouponIndex = position;
                isCouponChanged = true;
                setResult(RESULT_OK, new Intent().putExtra("couponValue", enableCoupons.get(position).couponValue));
                finish();
            }
        });
        setContentView(listView);
    }
}
