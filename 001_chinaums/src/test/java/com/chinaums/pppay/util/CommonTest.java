/*
 * Checks Common's helpers one group at a time: text and money formatting, dp-to-pixel conversion,
 * and filtering seed cards into UserPayItemInfo lists. It also covers saving bound cards through
 * LocalInfoStore and reading them back, bar and QR code bitmaps, and the one- and two-button
 * dialogs. seeds() supplies three cards: two with paymentMedium 1, and one with paymentMedium 9
 * that carries the account balance. Each seed is "seed-" plus the card number, so its round trip
 * and its absence from storage can be asserted.
 */
package com.chinaums.pppay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.chinaums.pppay.model.DefaultPayInfo;
import com.chinaums.pppay.model.SeedItemInfo;
import com.chinaums.pppay.model.UserPayItemInfo;
import com.chinaums.pppay.storage.LocalInfoStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private static SeedItemInfo seed(String cardNo, String cardType, String medium, String balance) {
        SeedItemInfo item = new SeedItemInfo();
        item.bankCardNo = cardNo;
        item.bankName = "测试银行";
        item.cardType = cardType;
        item.paymentMedium = medium;
        item.accBalance = balance;
        item.seed = "seed-" + cardNo;
        return item;
    }

    private static ArrayList<SeedItemInfo> seeds() {
        return new ArrayList<SeedItemInfo>(Arrays.asList(
                seed("6222000011112222", "0", "1", null),
                seed("6225000033334444", "C", "1", null),
                seed("88880001", "0", "9", "123456")));
    }

    @Test
    public void textRules() {
        assertTrue(Common.isNullOrEmpty(null));
        assertTrue(Common.isNullOrEmpty(""));
        // A single space is not treated as empty, so the check does not trim.
        assertFalse(Common.isNullOrEmpty(" "));

        assertEquals("{}", Common.printBundle(new Bundle()));
        Bundle bundle = new Bundle();
        bundle.putString("mobile", "13800138000");
        bundle.putInt("functioncode", 1001);
        String printed = Common.printBundle(bundle);
        // Bundle key order is not fixed, so the pattern accepts both orders of the key=value pairs
        // joined by a comma and a space.
        assertTrue(printed, printed.matches("\\{(mobile=13800138000, functioncode=1001|functioncode=1001, mobile=13800138000)\\}"));

        // The value is divided by 100 and shown with two decimals: 1234 becomes 12.34 and 5
        // becomes 0.05; empty input stays empty.
        assertEquals("12.34", Common.moneyTran("1234", 1));
        assertEquals("0.05", Common.moneyTran("5", 1));
        assertEquals("", Common.moneyTran("", 1));

        assertEquals("1234", Common.getCardTail4Nums("6212345678901234"));
        // A number shorter than four digits is returned whole, and null gives an empty string
        // rather than null.
        assertEquals("12", Common.getCardTail4Nums("12"));
        assertEquals("", Common.getCardTail4Nums(null));

        // An 11-digit number keeps its first three and last four digits with four asterisks
        // between them; a 7-digit number comes back unmasked.
        assertEquals("138****8000", Common.changePhoneNumber("13800138000"));
        assertEquals("1234567", Common.changePhoneNumber("1234567"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dip2pxRoundsAtDensity() {
        Context context = RuntimeEnvironment.getApplication();
        // xhdpi means density 2. So 30 dp gives exactly 60, and 10.3 dp gives 20.6, which comes
        // out as 21; the result is rounded, not truncated.
        assertEquals(60, Common.dip2px(context, 30.0F));
        assertEquals(21, Common.dip2px(context, 10.3F));
    }

    @Test
    public void tempBindCardsKeepFilteredKinds() {
        Context context = RuntimeEnvironment.getApplication();
        // A null kind filter keeps every card in input order and copies cardNum and seed; an empty
        // filter does the same.
        ArrayList<UserPayItemInfo> all = Common.getAllTempBindCardInfo(context, seeds(), null);
        assertEquals(3, all.size());
        assertEquals("6222000011112222", all.get(0).cardNum);
        assertEquals("seed-6222000011112222", all.get(0).seed);
        assertEquals(3, Common.getAllTempBindCardInfo(context, seeds(), "").size());

        // Filter 1 keeps only the card whose cardType is C, while x|d keeps both cardType 0 cards,
        // including the paymentMedium 9 account, still in input order.
        ArrayList<UserPayItemInfo> credit = Common.getAllTempBindCardInfo(context, seeds(), "1");
        assertEquals(1, credit.size());
        assertEquals("6225000033334444", credit.get(0).cardNum);
        ArrayList<UserPayItemInfo> debit = Common.getAllTempBindCardInfo(context, seeds(), "x|d");
        assertEquals(2, debit.size());
        assertEquals("9", debit.get(1).paymentMedium);

        // A null card list gives an empty list, not null.
        assertEquals(0, Common.getAllTempBindCardInfo(context, null, "1").size());
    }

    @Test
    public void accountBalanceComesFromMedium9() {
        // The balance is taken from the paymentMedium 9 entry; without such an entry the result is
        // an empty string.
        assertEquals("123456", Common.getAcctBalanceFromCardList(seeds()));
        ArrayList<SeedItemInfo> cardsOnly = seeds();
        cardsOnly.remove(2);
        assertEquals("", Common.getAcctBalanceFromCardList(cardsOnly));
    }

    @Test
    public void savedCardsComeBackWithSeedEncryptedInStorage() {
        Context context = RuntimeEnvironment.getApplication();
        // After saving with 1, the default pay card read back below is the second card, the one
        // with cardType C.
        Common.saveUpdateBindSeedCardInfo(context, seeds(), "1");

        // The stored text never contains seed-, so seeds are not kept in plain text;
        // getAllBindCardInfo decodes them back to their original values.
        assertFalse(LocalInfoStore.getBindSeedCards(context).contains("seed-"));
        ArrayList<UserPayItemInfo> cards = Common.getAllBindCardInfo(context);
        assertEquals(3, cards.size());
        assertEquals("seed-6225000033334444", cards.get(1).seed);
        DefaultPayInfo info = Common.getDefaultPayInfo(context);
        assertEquals("6225000033334444", info.cardNum);
        assertEquals("seed-6225000033334444", info.seed);
        // Returns the cardNum of the default card read above.
        assertEquals("6225000033334444", Common.getUniqueUserInfo(context, "cardNum"));
        assertEquals("", Common.encodeLocalInfoWithDESede(""));
    }

    @Test
    public void nothingSavedGivesNoCards() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing saved in this test's application, the card list is empty, the default pay
        // info is null and a field lookup gives an empty string.
        assertEquals(0, Common.getAllBindCardInfo(context).size());
        assertNull(Common.getDefaultPayInfo(context));
        assertEquals("", Common.getUniqueUserInfo(context, "accountNo"));
    }

    @Test
    public void codesHaveTheAskedSize() {
        // Bitmaps come back at exactly the requested size, and the QR code is square.
        Bitmap bar = Common.createBarCode("6212345678901234", 400, 100);
        assertEquals(400, bar.getWidth());
        assertEquals(100, bar.getHeight());
        Bitmap qr = Common.createQRCode("6212345678901234", 240);
        assertEquals(240, qr.getWidth());
        assertEquals(240, qr.getHeight());
        // Empty content and non-ASCII text both give null instead of a bitmap.
        assertNull(Common.createBarCode("", 400, 100));
        assertNull(Common.createBarCode("付款码", 400, 100));
    }

    @Test
    public void dialogButtonsCallTheirHandlers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        HandleDialogData left = new HandleDialogData() {
            public void handle() {
                calls.append("L");
            }
        };
        HandleDialogData right = new HandleDialogData() {
            public void handle() {
                calls.append("R");
            }
        };

        // The first colour goes to the negative, left button and the gravity goes to the message
        // text; clicking that button runs the left handler and dismisses the dialog.
        Common.showTwoButtonsDialog(activity, "内容", "左", "右", 0xFFFF0000, 0xFF0000FF, Gravity.CENTER, 30, false, left, right);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0xFFFF0000, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        assertEquals(Gravity.CENTER, ((TextView) dialog.findViewById(android.R.id.message)).getGravity());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        // This overload takes no colours.
        Common.showTwoButtonsDialog(activity, "内容", "左", "右", Gravity.CENTER, 0, false, left, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE); // 无处理时只关闭
        assertFalse(dialog.isShowing());

        Common.showSingleButtonsDialog(activity, "内容", "确定", Gravity.CENTER, 30.0F, false, right);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The single-button dialog hides the negative button and wires its only handler to the
        // positive one.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // LR shows that the left handler and the single-button handler each ran once, and that the
        // click on the second dialog called no handler.
        assertEquals("LR", calls.toString());
    }

    /**
     * Idling the main looper makes anything the click posted run before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
