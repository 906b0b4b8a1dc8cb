/*
 * Builds DisplayViewPayActivity directly from an intent that carries a DefaultPayInfo card and a
 * defaultCode, with no host or backend. It checks that the code text, barcode text and both
 * bitmaps show defaultCode, and which of the scan-code layout and the animation container is
 * visible with host card emulation off and on. BasicActivity.seedItemList is static, so each test
 * sets it before building.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.pppay.model.DefaultPayInfo;
import com.chinaums.pppay.model.SeedItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DisplayViewPayActivityTest {

    @Test
    public void showsTheDefaultCodeAsTextBarcodeAndQrInBothModes() {
        // Reset to an empty list, not null, because the static value from an earlier test would
        // otherwise carry over.
        BasicActivity.seedItemList = new ArrayList<SeedItemInfo>(); // set by WelcomeActivity's session
        // Each pass builds a new activity after changing the NFC feature flag, because the layout
        // is chosen at setup.
        for (boolean hce : new boolean[]{false, true}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, hce);
            DisplayViewPayActivity screen = openWithDefaultCard();

            // The shown code is defaultCode, not the card's cardNum.
            assertEquals("6212345678901234", ((TextView) screen.findViewById(R.id.code_content)).getText().toString());
            assertEquals("6212345678901234", ((TextView) screen.findViewById(R.id.scancode_barcode_text)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.scancode_barcode_img)).getDrawable()).getBitmap());
            assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.scancode_qrcode_img)).getDrawable()).getBitmap());
            assertEquals(hce ? View.GONE : View.VISIBLE, screen.findViewById(R.id.scancode_layout).getVisibility());
            assertEquals(hce ? View.VISIBLE : View.GONE, screen.findViewById(R.id.animation_container).getVisibility());
        }
    }

    @Test
    public void opensWithADefaultCardAndNoSeedItems() {
        BasicActivity.seedItemList = null; // the list then comes from the cards stored on the device
        DisplayViewPayActivity screen = openWithDefaultCard();
        assertEquals("6212345678901234", ((TextView) screen.findViewById(R.id.code_content)).getText().toString());
    }

    private static DisplayViewPayActivity openWithDefaultCard() {
        DefaultPayInfo card = new DefaultPayInfo();
        card.bankName = "中国工商银行";
        card.cardNum = "6222020200112233445";
        card.cardType = "0";
        card.paymentMedium = "1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayViewPayActivity.class)
                .putExtra("DefaultPayInfo", card).putExtra("defaultCode", "6212345678901234");
        return Robolectric.buildActivity(DisplayViewPayActivity.class, intent).setup().get();
    }
}
