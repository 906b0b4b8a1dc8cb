/*
 * Gathers the helpers the payment screens share: turning server payment media into card lists,
 * storing and reading them through LocalInfoStore, money and card-number formatting, dialogs and
 * barcode bitmaps. Each card seed is encrypted with DESede and Base64 before it is saved. Readers
 * decrypt it after Gson parses the JSON, so records written by saveUpdateBindSeedCardInfo are what
 * getDefaultPayInfo and getAllBindCardInfo decode. Static fields carry the environment, SDK mode,
 * channel, real-name flag and whether the NFC pay page is in front; they are set by other classes
 * and read here.
 */
package com.chinaums.pppay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.TextView;

import com.chinaums.pppay.AppEnvironment;
import com.chinaums.pppay.R;
import com.chinaums.pppay.WelcomeActivity;
import com.chinaums.pppay.model.DefaultPayInfo;
import com.chinaums.pppay.model.SeedItemInfo;
import com.chinaums.pppay.model.UserBasicInfo;
import com.chinaums.pppay.model.UserPayItemInfo;
import com.chinaums.pppay.storage.LocalInfoStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 插件的公共方法与全局状态
 */
public class Common {
    /** 后台环境 */
    public static AppEnvironment.Env currentEnvironment = AppEnvironment.Env.CURRENT;
    /** 以SDK方式嵌入调用方应用时由调用方置为 true */
    public static boolean isPPPluginSDK = false;
    /** 插件渠道号，由嵌入的应用设置 */
    public static String pluginChannel = "";
    /** 实名认证标志，"1"：已实名；由支付会话的应答设置 */
    public static String realNameFlag = "";
    /** ActivityNFCPay 在前台时为 true，由该页面在 onResume/onPause 设置 */
    public static boolean isNFCPayInFront = false;

    /** 本地存储加密用的 3DES 密钥（24字节） */
    private static final byte[] LOCAL_INFO_KEY = "pppay#LocalInfo@Key2016!".getBytes(StandardCharsets.UTF_8);
    /**
     * ECB mode with PKCS5 padding. Encoding and decoding both build their Cipher from this string,
     * so changing it would stop previously saved seeds from decrypting as before.
     */
    private static final String LOCAL_INFO_CIPHER = "DESede/ECB/PKCS5Padding";
    /**
     * The anonymous TypeToken subclass keeps the generic type, so Gson builds a SeedItemInfo
     * object for each element instead of an untyped map.
     */
    private static final Type SEED_LIST_TYPE = new TypeToken<ArrayList<SeedItemInfo>>() {
    }.getType();

    /**
     * Null and "" are treated alike; whitespace-only text counts as non-empty.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 把参数列成 {key=value, ...} 的文字，附在错误信息后
     */
    public static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The separator is added only after something follows the opening brace, giving {a=1,
            // b=2}; an empty bundle yields {}.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    /**
     * 本地保存的默认支付卡，没有时为 null
     */
    public static DefaultPayInfo getDefaultPayInfo(Context context) {
        // Reads only the default-card key; a medium-7 default saved by saveUpdateBindSeedCardInfo
        // sits under another key and is not returned here.
        String json = LocalInfoStore.getDefaultPayCard(context);
        if (isNullOrEmpty(json)) {
            return null;
        }
        DefaultPayInfo info = new Gson().fromJson(json, DefaultPayInfo.class);
        // The stored seed is ciphertext; a decryption error turns it into "".
        info.seed = decodeLocalInfoWithDESede(info.seed);
        return info;
    }

    /**
     * 银行名称的前 length 个字
     */
    public static String getPreBankName(String bankName, int length) {
        if (isNullOrEmpty(bankName)) {
            return "";
        }
        // length counts characters: ("abcdef", 4) gives "abcd", and shorter names come back whole.
        return bankName.length() > length ? bankName.substring(0, length) : bankName;
    }

    /**
     * 是否有可用网络；showTip 为 true 且无网络时提示
     */
    public static boolean isNetworkConnected(Context context, boolean showTip) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or an active one not yet connected, both count as offline.
        boolean connected = info != null && info.isConnected();
        if (!connected && showTip) {
            DialogUtil.showToast(context, context.getResources().getString(R.string.network_unavailable));
        }
        return connected;
    }

    /**
     * 设备是否支持HCE
     */
    public static boolean isSupportHCE(Context context) {
        // Checks the declared system feature only, not whether NFC is switched on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /**
     * 本地保存的用户绑定卡（由 saveUpdateBindSeedCardInfo 保存）
     */
    public static ArrayList<UserPayItemInfo> getAllBindCardInfo(Context context) {
        // Always returns a list, which is empty when nothing is stored.
        ArrayList<UserPayItemInfo> cards = new ArrayList<UserPayItemInfo>();
        String json = LocalInfoStore.getBindSeedCards(context);
        if (isNullOrEmpty(json)) {
            return cards;
        }
        ArrayList<SeedItemInfo> items = new Gson().fromJson(json, SEED_LIST_TYPE);
        for (SeedItemInfo item : items) {
            UserPayItemInfo card = toPayItem(item);
            // toPayItem copies the stored ciphertext, which is replaced here by its decryption.
            // Lists from getAllTempBindCardInfo keep the seed exactly as the server sent it.
            card.seed = decodeLocalInfoWithDESede(item.seed);
            cards.add(card);
        }
        return cards;
    }

    /**
     * 后台下发的支付介质转成卡列表。filter（调用方的 cardFilter）为空时全部保留；否则是以"|"分隔的
     * 卡类型，只保留卡类型在其中的条目。卡类型同付款码页的读法："1"与"C"为信用卡，"0"与"D"为储蓄卡，
     * 不分大小写（如 "1" 只留信用卡）
     */
    public static ArrayList<UserPayItemInfo> getAllTempBindCardInfo(Context context, ArrayList<SeedItemInfo> seedItems, String filter) {
        ArrayList<UserPayItemInfo> cards = new ArrayList<UserPayItemInfo>();
        if (seedItems == null) {
            return cards;
        }
        ArrayList<String> kinds = new ArrayList<String>();
        if (!isNullOrEmpty(filter)) {
            // Filter pieces are normalised the same way as cards, so "1|d" becomes [C, D] and
            // keeps both kinds; split drops trailing empty pieces.
            for (String type : filter.split("\\|")) {
                kinds.add(cardKind(type.trim()));
            }
        }
        for (SeedItemInfo item : seedItems) {
            // Types other than 1/C/0/D pass through unchanged, so they match only an identical
            // filter piece. An empty kinds list keeps every item.
            if (kinds.isEmpty() || kinds.contains(cardKind(item.cardType))) {
                cards.add(toPayItem(item));
            }
        }
        return cards;
    }

    /**
     * Maps "1", "C" and "c" to C, and "0", "D" and "d" to D. Anything else, null included, is
     * returned as it is.
     */
    private static String cardKind(String cardType) {
        if ("1".equals(cardType) || "C".equalsIgnoreCase(cardType)) {
            return "C";
        } else if ("0".equals(cardType) || "D".equalsIgnoreCase(cardType)) {
            return "D";
        }
        return cardType;
    }

    /**
     * Field-by-field copy with no decryption, so the seed stays as given.
     */
    private static UserPayItemInfo toPayItem(SeedItemInfo item) {
        UserPayItemInfo card = new UserPayItemInfo();
        card.bankName = item.bankName;
        card.cardNum = item.bankCardNo;
        card.bankCode = item.bankCode;
        card.cardType = item.cardType;
        card.seed = item.seed;
        card.expDate = item.expDate;
        card.obfuscatedId = item.obfuscatedId;
        card.paymentMedium = item.paymentMedium;
        card.payChannel = item.payChannel;
        card.requiredFactor = item.requiredFactor;
        return card;
    }

    /**
     * 账户支付（介质"9"）条目的余额（分），没有时为空串
     */
    public static String getAcctBalanceFromCardList(ArrayList<SeedItemInfo> seedItems) {
        // Only the first medium-"9" entry counts; if its balance is null or empty, "" is returned
        // without looking further.
        for (SeedItemInfo item : seedItems) {
            if ("9".equals(item.paymentMedium)) {
                return isNullOrEmpty(item.accBalance) ? "" : item.accBalance;
            }
        }
        return "";
    }

    /**
     * 保存后台下发的绑定卡（种子加密），并把 defaultPayCard（列表下标）所指的卡存为默认支付卡
     */
    public static void saveUpdateBindSeedCardInfo(Context context, ArrayList<SeedItemInfo> cardList, String defaultPayCard) {
        // 先复制一份再加密种子，不改动调用方的列表
        Gson gson = new Gson();
        ArrayList<SeedItemInfo> stored = gson.fromJson(gson.toJson(cardList), SEED_LIST_TYPE);
        for (SeedItemInfo item : stored) {
            // An empty or null seed is stored as "", and so is one whose encryption throws.
            item.seed = encodeLocalInfoWithDESede(item.seed);
        }
        LocalInfoStore.saveBindSeedCards(context, gson.toJson(stored));
        // Without an index only the card list is written, and any earlier default record is left
        // as it was.
        if (isNullOrEmpty(defaultPayCard)) {
            return;
        }
        // defaultPayCard must be a decimal index into cardList, so "1" picks the second card.
        // Non-numeric text throws NumberFormatException and an out-of-range index throws
        // IndexOutOfBoundsException, both after the list has been saved. The entry comes from the
        // encrypted copy, so the default record also holds ciphertext, as getDefaultPayInfo
        // expects.
        DefaultPayInfo info = toDefaultPayInfo(stored.get(Integer.parseInt(defaultPayCard)));
        // Replaces the plain mobile set by toDefaultPayInfo with its masked form, so a saved
        // non-medium-7 record yields values like 138****8000 from getUniqueUserInfo(context,
        // "mobile").
        info.mobile = isNullOrEmpty(UserBasicInfo.MOBILE) ? "" : changePhoneNumber(UserBasicInfo.MOBILE);
        // Medium-"7" defaults go to their own key, so they don't replace the default card that
        // getDefaultPayInfo reads.
        if ("7".equals(info.paymentMedium)) {
            LocalInfoStore.saveDefaultPayCardMedium7(context, gson.toJson(info));
        } else {
            LocalInfoStore.saveDefaultPayCard(context, gson.toJson(info));
        }
    }

    /**
     * 后台下发的支付介质转为当前用户的默认支付信息
     */
    public static DefaultPayInfo toDefaultPayInfo(SeedItemInfo item) {
        // User fields come from the static UserBasicInfo values at call time, and savedTime is the
        // current epoch milliseconds as text.
        DefaultPayInfo info = new DefaultPayInfo();
        info.accountNo = UserBasicInfo.ACCOUNTNO;
        info.usrsysid = UserBasicInfo.USRSYSID;
        info.mobile = UserBasicInfo.MOBILE;
        info.bankName = item.bankName;
        info.cardNum = item.bankCardNo;
        info.bankCode = item.bankCode;
        info.cardType = item.cardType;
        info.seed = item.seed;
        info.expDate = item.expDate;
        info.savedTime = String.valueOf(System.currentTimeMillis());
        info.obfuscatedId = item.obfuscatedId;
        info.paymentMedium = item.paymentMedium;
        info.payChannel = item.payChannel;
        info.requiredFactor = item.requiredFactor;
        return info;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 10dp at density 2.75 is 27.5 +
        // 0.5, which is cast to 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 金额换算，调用方均以 type 1 分转元（"1234" → "12.34"）；空金额为空串
     */
    public static String moneyTran(String amount, int type) {
        if (isNullOrEmpty(amount)) {
            return "";
        }
        // movePointLeft(2) divides by 100 and setScale(2, HALF_UP) fixes two decimals, so "5"
        // gives "0.05" and "12.345" gives "0.12". Text that isn't a number throws
        // NumberFormatException.
        return new BigDecimal(amount.trim()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 银行图标
     */
    public static int getBankImg(String bankName) {
        return R.drawable.bank_logo_default;
    }

    /**
     * 卡号后四位，不足四位时为原卡号
     */
    public static String getCardTail4Nums(String cardNum) {
        if (isNullOrEmpty(cardNum)) {
            return "";
        }
        // For example, "6222021234" yields "1234".
        return cardNum.length() > 4 ? cardNum.substring(cardNum.length() - 4) : cardNum;
    }

    /**
     * 单按钮对话框。textSize 为内容文字大小（px），不大于0时用默认大小
     */
    public static void showSingleButtonsDialog(Context context, String content, String buttonText, int gravity,
                                               float textSize, boolean cancelable, HandleDialogData handler) {
        // A null leftText makes showDialog add only the positive button, which carries buttonText.
        showDialog(context, content, null, null, buttonText, handler, gravity, textSize, cancelable);
    }

    /**
     * 双按钮对话框，按钮自左向右为 leftText、rightText，文字颜色分别为 leftColor、rightColor
     */
    public static void showTwoButtonsDialog(Context context, String content, String leftText, String rightText,
                                            int leftColor, int rightColor, int gravity, float textSize, boolean cancelable,
                                            HandleDialogData leftHandler, HandleDialogData rightHandler) {
        AlertDialog dialog = showDialog(context, content, leftText, leftHandler, rightText, rightHandler,
                gravity, textSize, cancelable);
        // Button colours can be set only once the dialog is shown, so they are set on the dialog
        // showDialog returns. The left text is on the negative button and the right text is on the
        // positive one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(leftColor);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(rightColor);
    }

    /**
     * 双按钮对话框（默认按钮颜色），handler 为 null 时按钮只关闭对话框
     */
    public static void showTwoButtonsDialog(Context context, String content, String leftText, String rightText,
                                            int gravity, float textSize, boolean cancelable,
                                            HandleDialogData leftHandler, HandleDialogData rightHandler) {
        showDialog(context, content, leftText, leftHandler, rightText, rightHandler, gravity, textSize, cancelable);
    }

    private static AlertDialog showDialog(Context context, String content, String leftText, HandleDialogData leftHandler,
                                          String rightText, HandleDialogData rightHandler, int gravity,
                                          float textSize, boolean cancelable) {
        // The right-hand action is always the positive button; the left one is added as the
        // negative button only when leftText is non-null.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(content)
                .setCancelable(cancelable)
                .setPositiveButton(rightText, clickListener(rightHandler));
        if (leftText != null) {
            builder.setNegativeButton(leftText, clickListener(leftHandler));
        }
        // show() must come first, because the message TextView and the buttons exist only after
        // the dialog is shown.
        AlertDialog dialog = builder.show();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        message.setGravity(gravity);
        // textSize is in px (COMPLEX_UNIT_PX), so a size in dp needs converting first, for example
        // with dip2px.
        if (textSize > 0) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        return dialog;
    }

    private static DialogInterface.OnClickListener clickListener(final HandleDialogData handler) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every button dismisses its dialog before running its handler, and a null handler
                // only dismisses.
                dialog.dismiss();
                if (handler != null) {
                    handler.handle();
                }
            }
        };
    }

    /**
     * 条形码（CODE_128），画不出时为 null
     */
    public static Bitmap createBarCode(String content, int width, int height) {
        return encodeBitmap(content, BarcodeFormat.CODE_128, width, height);
    }

    /**
     * 二维码，size×size，画不出时为 null
     */
    public static Bitmap createQRCode(String content, int size) {
        return encodeBitmap(content, BarcodeFormat.QR_CODE, size, size);
    }

    private static Bitmap encodeBitmap(String content, BarcodeFormat format, int width, int height) {
        BitMatrix matrix;
        try {
            // Both ZXing exceptions are mapped to null, so callers only need to test for null.
            matrix = new MultiFormatWriter().encode(content, format, width, height);
        } catch (WriterException e) {
            return null;
        } catch (IllegalArgumentException e) { // 空内容或该码制不能表示的字符
            return null;
        }
        // The bitmap takes the matrix's own size rather than the requested width and height.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The row-major index y*w+x matches setPixels with stride w; set modules are black
                // and the rest white.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 本地保存的用户信息（默认支付卡记录中的 accountNo、usrsysid、mobile 等），没有时为空串
     */
    public static String getUniqueUserInfo(Context context, String key) {
        String json = LocalInfoStore.getDefaultPayCard(context);
        if (isNullOrEmpty(json)) {
            return "";
        }
        try {
            // Reads one field from the default-card JSON without Gson, so no seed is decrypted.
            // optString gives "" for a missing key, and unparsable JSON also gives "".
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 本地存储用的3DES加密，结果为Base64文字；空内容或加密失败时为空串
     */
    public static String encodeLocalInfoWithDESede(String plain) {
        if (isNullOrEmpty(plain)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(LOCAL_INFO_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LOCAL_INFO_KEY, "DESede"));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 on one line and must match the flag used when decoding.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // On failure "" is stored rather than the plain text.
            return "";
        }
    }

    /**
     * Reverses encodeLocalInfoWithDESede by decoding the Base64, decrypting with DESede and
     * reading the bytes as UTF-8. An input of "" gives "", and a cryptographic failure also gives
     * "".
     */
    private static String decodeLocalInfoWithDESede(String encoded) {
        if (isNullOrEmpty(encoded)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(LOCAL_INFO_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LOCAL_INFO_KEY, "DESede"));
            return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * 手机号中间四位打码：13800138000 → 138****8000；不足8位原样返回
     */
    public static String changePhoneNumber(String mobile) {
        // A null mobile throws here, which saveUpdateBindSeedCardInfo avoids by checking for empty
        // first. Eight digits such as 12345678 become 123****5678, so the mask can be longer than
        // the part it hides.
        if (mobile.length() < 8) {
            return mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    /**
     * 是否已实名认证
     */
    public static boolean checkIdCardRealNameAuth() {
        // Only the exact string "1" counts; an empty or null realNameFlag means not verified.
        return "1".equals(realNameFlag);
    }

    /**
     * 退出插件：像付款码页的其它出口一样报告"1000"（广播和 WelcomeActivity.sendPayResult），再关闭页面
     */
    public static void exitPlugin(Activity activity) {
        String errInfo = activity.getResources().getString(R.string.pos_pay_status_1000);
        // The exit is reported both by this broadcast and by the static sendPayResult before the
        // page finishes, so listeners of either kind see "1000".
        Intent intentResult = new Intent(WelcomeActivity.payResultAction);
        intentResult.putExtra("errCode", "1000");
        intentResult.putExtra("errInfo", errInfo);
        activity.sendBroadcast(intentResult);
        WelcomeActivity.sendPayResult("1000", errInfo);
        activity.finish();
    }

    /**
     * ActivityNFCPay 是否在前台
     */
    public static boolean isActivityNFCPayRun(Context context) {
        // Returns the flag ActivityNFCPay maintains; nothing is queried from the system.
        return isNFCPayInFront;
    }
}
