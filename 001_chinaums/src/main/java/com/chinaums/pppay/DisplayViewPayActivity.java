/*
 * Shows a pay-code screen. It gets a short-lived pay code from the server, draws it as text,
 * barcode and QR code, and keeps renewing it while it watches the order until the payment ends.
 * onCreate reads the launch extras, picks the default card, draws the views and starts the handler
 * cycles. These are a one-second tick that calls requestPayCode after 60 ticks, a 5-second status
 * poll through fetchPwdFlagAndOrderStatus that runs while orderId is set, and a 240-second refresh
 * through getStrCodeAndToken. Poll answers may open password entry or risk verification; their
 * results come back through onActivityResult or the payReceiver broadcasts, which upload the
 * password or ask for a new code. Giving up, cancelling or confirming success clears the static
 * code and flags and reports an errCode and errInfo through finishWithStatus, while a settled
 * order opens ActivityPayResult instead.
 */
package com.chinaums.pppay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.pppay.adapter.BankCardAdapter;
import com.chinaums.pppay.app.AppInitializer;
import com.chinaums.pppay.app.NetManager;
import com.chinaums.pppay.app.UserInfoHelper;
import com.chinaums.pppay.storage.LocalInfoStore;
import com.chinaums.pppay.model.DefaultPayInfo;
import com.chinaums.pppay.model.SeedItemInfo;
import com.chinaums.pppay.model.UserBasicInfo;
import com.chinaums.pppay.model.UserPayItemInfo;
import com.chinaums.pppay.net.NetResponseCallback;
import com.chinaums.pppay.net.action.GetBindBankCardListAction;
import com.chinaums.pppay.net.action.GetCouponInfoAction;
import com.chinaums.pppay.net.action.GetPosStringCodeAction;
import com.chinaums.pppay.net.action.GetPosStringCodePayStatusAction;
import com.chinaums.pppay.net.action.GetSnAndPasswordStatusAction;
import com.chinaums.pppay.net.action.GetStrCodeAndTokenAction;
import com.chinaums.pppay.net.action.GetUserFreePasswordThreshold;
import com.chinaums.pppay.net.action.RemoveBindCardAndUpdateAction;
import com.chinaums.pppay.net.action.UploadPasswordAction;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.util.Common;
import com.chinaums.pppay.util.DialogUtil;
import com.chinaums.pppay.util.HandleDialogData;
import com.chinaums.pppay.util.MyListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, item-click, long-click and dialog-cancel listener, so a single onClick
 * and a single onItemClick tell the sources apart by the view or position that fired.
 */
public class DisplayViewPayActivity extends BasicActivity implements DialogInterface.OnCancelListener,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    int sdkVersion; // 系统Api版本信息

    /**
     * Screen-bright wake lock created and acquired in onResume and released and cleared in
     * onPause, so the display is held lit only while this page is in front.
     */
    PowerManager.WakeLock wakeLock;

    private RelativeLayout topBarLayout;

    private ImageView returnButton;
    private TextView codeContent;
    private TextView countdownText;
    private LinearLayout codeContainerLayout;


    private static int pageRequestCode = 101;

    //倒计时4分钟
    private int defaultCountdown = 240;
    /**
     * Upper bound on the shown validity: showPayCode uses the smaller of this and the invalidTime
     * the server returns.
     */
    private int maxCountdown = defaultCountdown;
    /**
     * Validity in seconds of the current code after clamping by maxCountdown; it decides the
     * minute or second wording of the countdown label.
     */
    private int countdownSeconds = defaultCountdown;
    /**
     * Static copy of countdownSeconds written by showPayCode and read by updateCountdownText;
     * being static, it is shared by every instance of the class.
     */
    public static int sharedCountdown = 240;
    /**
     * Ticks left before the MSG_COUNTDOWN_TICK chain asks for a new code; showPayCode resets it to
     * 60 and each tick lowers it by one.
     */
    private int countdownRemaining = 60;

    /**
     * Cleared on every give-up, finish, used-code and success path.
     */
    boolean isPaying = true;
    private int pendingStatus = 0;
    // 二维码是否已经使用标志
    boolean codeUsed = false;

    /**
     * Chooses the outcome of the toast dialog: showPaySuccessDialog moves it from 1 to 2, and
     * onCancel reports errCode "1019" for 1, "0000" for 2 and finishes nothing for other values.
     */
    int resultState = 0;

    private boolean isReturning = false;

    /**
     * Static, so a single toast dialog reference is shared by all instances; onCancel dismisses it
     * and sets it back to null.
     */
    static Dialog toastDialog;
    private TextView nfcTitleText;
    private RelativeLayout nfcBtLayout;
    private ImageView changeBtImage;
    private TextView switchNfcPayText;
    private TextView scancodeUpdateTitle;

    private RelativeLayout nfcLayout;
    /**
     * Its click listener, set in initView, opens the dialog built by
     * showPasswordLessAmtInputDialog.
     */
    CheckBox nfcSwitchCheckBox;

    /**
     * Last text written to countdownText by showPayCode; kept so that the view is only rewritten
     * when the text changes.
     */
    private String countdownLabel = "4分钟";
    /**
     * Validity in seconds parsed from the time string passed to showPayCode.
     */
    private int payCodeValidSeconds = defaultCountdown;
    /**
     * Public static flag: false between onResume and onPause, and forced back to true on each
     * give-up, finish and destroy path.
     */
    public static boolean isActivityPaused = true;
    /**
     * Unregistered and cleared, when set, on destroy, on the success exit and on the success
     * dialog's finish button.
     */
    BroadcastReceiver statusReceiver = null;
    private TextView offlinePayPrompt;

    private LinearLayout scancodeLayout;

    private ImageView scancodeBarcodeImg;
    private TextView scancodeBarcodeText;

    private ImageView scancodeQrcodeImg;

    /**
     * True while one of the two fullscreen code layouts is shown; the back key then restores the
     * normal view instead of offering to give up.
     */
    private boolean isFullScreen = false;
    private RelativeLayout codeFullscreenLayout;
    private ImageView codeFullscreenImage;
    private TextView codeFullscreenText;
    private TextView passwordLessAmtText;

    private LinearLayout scancodeFullscreenLayout;
    private ImageView scancodeFullscreenView;
    private LinearLayout animationContainer;
    private ImageView animationUserBg;
    private RelativeLayout nfcContainer;
    private LinearLayout pwdLessAmtContainer;

    // 默认支付卡索引
    private String defaultPayCardIndex;


    private RelativeLayout topBarRoot;
    private LinearLayout rootLayout;
    private LinearLayout normalDisplayContainer;
    private View cardListFooter;

    private LinearLayout cardDisplayContainer;
    private TextView settingsText;

    private TextView payHelpText;
    private TextView paySettingText;

    private ImageView bankCardLogo;
    private TextView bankNameText;
    /**
     * Card or account that codes are requested for. onCreate sets it from the launch extras or a
     * stored default, and buildDefaultPayInfo replaces it when a list entry is picked;
     * requestPayCode derives tokenType from it and the signing check reads its cardNum.
     */
    private DefaultPayInfo defaultPayInfo = new DefaultPayInfo();

    /**
     * Card number from the cardNum extra; when empty, onCreate falls back to
     * defaultPayInfo.cardNum for card payments.
     */
    private String cardNumber = "";

    private Dialog pwdDialog;

    private String stringToken; // strCodeResponse接口返回的token
    private Button pwdCancelButton, pwdConfirmButton;

    // 交易码
    public static String currentPayCode = "";

    /**
     * Order that the status poll follows. It starts from payOrderId, and requestPayCode only fills
     * it while it is still empty, so the first order id received is kept; while it is empty,
     * MSG_POLL_STATUS stops rescheduling itself.
     */
    private String orderId = "";

    String paymentMedium; // 支付渠道

    /**
     * Simple class name of the launching page; it decides where the card list and user identity
     * come from and whether code errors lead back to SelectBankCardActivity.
     */
    String pageFrom;

    private int statusMachineValue; //状态机对应的支付结果值

    /**
     * Text that refreshPwdLessAmt shows after integer division by 100, where "0" hides the hint.
     * It is set from the launch extra, from the threshold request and from the
     * free.pwd.value.update broadcast.
     */
    String passwordLessAmt;

    /**
     * 支付成功弹框控件
     */
    Dialog onlineSuccessDialog;
    LinearLayout topAmountLayout;
    TextView amountText;
    TextView origAmtText;

    LinearLayout btnControlLayout;
    private Button confirmButton;
    private Button refreshStatusButton;

    Button dialogFinishButton;
    LinearLayout btnFinishLayout;

    /**
     * Order state from the last requestPayCode answer that carried an order; the success dialog's
     * finish button reports success only when it is "1".
     */
    String payOrderState = "";

    /**
     * paySn, payToken, payOrderId and payTokenInvalidTime hold a code, token, order and validity
     * handed in by the caller; onCreate uses them directly when isUseParamCode is set.
     */
    private String paySn = "";

    private String payToken = "";

    private String payOrderId = "";

    private String payTokenEndDate = "";

    private String payTokenInvalidTime = "";

    // 默认二维码是否出过了
    private Boolean isDefaultCodeSet = false;

    // 是否用传参进来的二维码
    private boolean isUseParamCode = false;
    /**
     * Coupon summary line; tapping it opens ActivityCouponDisplay with request code 3.
     */
    private TextView couponText, fullscreenPaycodeText;
    private ImageView couponMoreIcon, cardMoreIcon, tipsPwdLessAmtIcon;
    private TextView countDownText;
    /**
     * Passed on to the NFC, add-card and signing pages.
     */
    private String merchantUserId;

    private final int pwdInputTimeout = 240000;
    /**
     * 支付状态查询间隔
     */
    private final int statusPollDelay = 5000;

    /**
     * Set the first time a status answer asks for password entry, so that showPasswordInput opens
     * at most once from polling.
     */
    private boolean isPwdVerified = false;
    /**
     * One-shot guard of the same kind for the risk verification page opened on checkType "1".
     */
    private boolean isRiskVerifyDone = false;
    /**
     * False while risk verification or a phone change is pending. Status polling and the timed
     * code request are skipped until it turns true again, which happens on RESULT_OK from request
     * 4 or on a risk verify broadcast without isSkipToModifyPhoneNumber.
     */
    private boolean isRiskVerifyFinish = true;
    private boolean isEnterPayResult = false; // 是否进入了支付成功或者失败的界面
    /**
     * Position of the chosen entry in the card popup, or -1; onItemClick ignores a tap on the same
     * position, and onCreate may set it from the defaultPayCard extra.
     */
    private int selectedCardIndex = -1;
    /**
     * Entries shown in the card popup; built in onCreate and reloaded after a card is removed.
     */
    ArrayList<UserPayItemInfo> bindCardList;
    private BankCardAdapter cardListAdapter;
    private MyListView creditCardListView;
    /**
     * Card list popup; kept so that a tap while it shows is ignored and a successful code fetch
     * can close it.
     */
    PopupWindow cardListPopup;

    /**
     * Handles the three actions that onCreate registers: an updated amount for the password-less
     * hint, an encrypted password to upload, and the start of risk verification, which pauses
     * polling when isSkipToModifyPhoneNumber is present.
     */
    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("free.pwd.value.update")) { // 更新免密金额显示
                // A missing extra counts as "0", which hides the hint.
                passwordLessAmt = intent.hasExtra("userFreePwdValue") ? intent.getStringExtra("userFreePwdValue") : "0";
                refreshPwdLessAmt();
            } else if (intent.getAction().equals("get.password")) {
                String pwdStr = intent.getStringExtra("pwdStr");
                String keyId = intent.getStringExtra("keyId");
                // UploadPasswordAction needs both values, so without either of them nothing is
                // sent.
                if (TextUtils.isEmpty(pwdStr) || TextUtils.isEmpty(keyId)) {
                    Log.e("DisplayViewPayActivity", "PASSWORD GET ERROR:");
                    return;
                }
                uploadPassword(pwdStr, keyId);
            } else if (intent.getAction().equals("pay.code.enter.risk.verify")) {
                if (intent.hasExtra("isSkipToModifyPhoneNumber")) {
                    isRiskVerifyFinish = false;
                    Log.d("ddebug", "进入修改预留手机号流程");
                } else {
                    isRiskVerifyFinish = true;
                }
                Log.d("ddebug", "来自付款码风控界面的广播消息");
            }
        }
    };

    /**
     * Handler message ids. Ids 5 and 6 are bare numbers below and expect a View in msg.obj to show
     * or hide.
     */
    private final int MSG_REQUEST_PAY_CODE = 1;
    private final int MSG_UPDATE_COUNTDOWN_TEXT = 3;
    private final int MSG_POLL_STATUS = 4;
    private final int MSG_COUNTDOWN_TICK = 7;
    /**
     * 重新申请支付码
     */
    private final int MSG_FETCH_NEW_CODE = 8;
    /**
     * Created during activity construction, so it runs on the main looper and every branch may
     * touch views. The timed cycles post themselves again: MSG_POLL_STATUS every statusPollDelay
     * ms while orderId is set, MSG_COUNTDOWN_TICK every second until countdownRemaining reaches 0,
     * and MSG_FETCH_NEW_CODE every 240000 ms.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REQUEST_PAY_CODE) {
                // No request is made without a token or while risk verification is pending. The
                // tick chain has already stopped here, so the next code then comes from
                // MSG_FETCH_NEW_CODE, request 4 in onActivityResult or a status answer.
                if (!TextUtils.isEmpty(stringToken) && isRiskVerifyFinish) {
                    requestPayCode(stringToken);
                }
            } else if (msg.what == 2) {
            } else if (msg.what == MSG_UPDATE_COUNTDOWN_TEXT) {
                updateCountdownText();
            } else if (msg.what == MSG_POLL_STATUS) {
                if (!Common.isNullOrEmpty(orderId)) {
                    if (isRiskVerifyFinish) { // 风控未完成时不查询
                        fetchPwdFlagAndOrderStatus();
                    }
                    // Posted again even when the fetch was skipped, so polling goes on by itself
                    // once risk verification finishes.
                    handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, statusPollDelay);
                }
            } else if (msg.what == 5) {
                // msg.obj must be a View for ids 5 and 6.
                View pwdParent = (View) msg.obj;
                pwdParent.setVisibility(View.VISIBLE);
            } else if (msg.what == 6) {
                View pwdParent = (View) msg.obj;
                pwdParent.setVisibility(View.INVISIBLE);
            } else if (msg.what == MSG_COUNTDOWN_TICK) {
                // Example: showPayCode sets 60 and posts at once, so the label reads 59 right away
                // and 58 a second later. After 60 ticks the count is 0 and a new pay code is
                // requested instead of another tick.
                if (countdownRemaining > 0) {
                    countDownText.setText(formatIntRes(R.string.format_count_down, --countdownRemaining));
                    handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
                } else {
                    handler.sendEmptyMessage(MSG_REQUEST_PAY_CODE);
                }
            } else if (msg.what == MSG_FETCH_NEW_CODE) {
                // Uses the static tempDefaultPayInfo, not defaultPayInfo, and passes false for
                // canShowLoadingDialog. Posting again keeps a 240-second cycle that runs apart
                // from the tick.
                getStrCodeAndToken(tempDefaultPayInfo, false);
                handler.sendEmptyMessageDelayed(MSG_FETCH_NEW_CODE, 240000L);
            }
        }
    };

    /**
     * 用户账户余额
     */
    String accountBalance = "";

    private String selectedCardNum = ""; //传参过来的默认银行卡号

    private boolean isLongClickingCard = false;
    private UserPayItemInfo longClickedCard;

    /**
     * 加密后的密码
     */
    String acctCipher;

    /**
     * Order matters here. The window flag and requestWindowFeature come before setContentView,
     * which Android requires for window features; extras are read before initView; views exist
     * before refreshPwdLessAmt and showPayCode write to them; the polling and refresh cycles start
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 防止屏幕被截屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        sdkVersion = Build.VERSION.SDK_INT;
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chinaums_pospassport_blue_theme_1);
        // -1 when the extra is absent; only then may the online branch below request or show a
        // code.
        this.statusMachineValue = getIntent().getIntExtra("statusMachineValue", -1);
        this.pageFrom = getIntent().hasExtra("pageFrom") ? getIntent().getStringExtra("pageFrom") : "";
        this.defaultPayInfo = getIntent().hasExtra("DefaultPayInfo") ? (DefaultPayInfo) getIntent().getSerializableExtra("DefaultPayInfo") : null;
        this.stringToken = getIntent().hasExtra("stringToken") ? getIntent().getStringExtra("stringToken") : "";
        this.cardNumber = getIntent().hasExtra("cardNum") ? getIntent().getStringExtra("cardNum") : "";
        paySn = getIntent().hasExtra("paySn") ? getIntent().getStringExtra("paySn") : "";
        payToken = getIntent().hasExtra("payToken") ? getIntent().getStringExtra("payToken") : "";
        payTokenEndDate = getIntent().hasExtra("payTokenEndDate") ? getIntent().getStringExtra("payTokenEndDate") : "";
        payTokenInvalidTime = getIntent().hasExtra("payTokenInvalidTime") ? getIntent().getStringExtra("payTokenInvalidTime") : "";
        payOrderId = getIntent().hasExtra("payOrderId") ? getIntent().getStringExtra("payOrderId") : "";
        isUseParamCode = getIntent().getBooleanExtra("isUseParamCode", false);
        selectedCardNum = getIntent().hasExtra("cardNum") ? getIntent().getStringExtra("cardNum") : "";
        passwordLessAmt = getIntent().hasExtra("passwordLessAmt") ? getIntent().getStringExtra("passwordLessAmt") : "";
        merchantUserId = getIntent().hasExtra("merchantUserId") ? getIntent().getStringExtra("merchantUserId") : "";
        paymentMedium = getIntent().hasExtra("paymentMedium") ? getIntent().getStringExtra("paymentMedium") : "";
        defaultPayCardIndex = getIntent().hasExtra("defaultPayCard") ? getIntent().getStringExtra("defaultPayCard") : "";
        // The extra must be a decimal integer, since Integer.valueOf throws otherwise; for example
        // "2" preselects list position 2.
        if (!TextUtils.isEmpty(defaultPayCardIndex)) {
            selectedCardIndex = Integer.valueOf(defaultPayCardIndex);
        }
        //传值为空时取默认支付信息
        if (defaultPayInfo == null) {
            // In state-machine mode the shared tempDefaultPayInfo is taken; otherwise
            // Common.getDefaultPayInfo supplies the stored default. Either may leave
            // defaultPayInfo null, which the later null checks allow.
            if (isStateMachine) {
                defaultPayInfo = tempDefaultPayInfo;
            } else {
                defaultPayInfo = Common.getDefaultPayInfo(getApplicationContext());
            }
        }
        normalDisplayContainer = (LinearLayout) findViewById(R.id.normal_display_container);
        initView();
        if (defaultPayInfo != null) {
            Common.getPreBankName(defaultPayInfo.bankName, 4);
            // The stored medium replaces the paymentMedium extra read above.
            paymentMedium = defaultPayInfo.paymentMedium;
            if (TextUtils.isEmpty(paymentMedium) || !paymentMedium.equals("9")) { //账户支付不进入这个分支
                // A cardNum extra wins over the stored default; only when it is empty does the
                // default card become both cardNumber and the card marked in the list.
                if (TextUtils.isEmpty(cardNumber)) {
                    cardNumber = defaultPayInfo.cardNum;
                    selectedCardNum = cardNumber; // 卡列表中标记默认卡
                }
                if (!defaultPayInfo.cardType.equals("1") && !defaultPayInfo.cardType.equalsIgnoreCase("c")
                        && !defaultPayInfo.cardType.equals("0")) {
                    defaultPayInfo.cardType.equalsIgnoreCase("d");
                }
            }
        }
        refreshPwdLessAmt();
        // The plugin configuration hides the settings entry and the card-switch arrow when their
        // flags are "0".
        if (pluginConfig != null) {
            settingsText.setVisibility(pluginConfig.settingBtn.equals("0") ? View.INVISIBLE : View.VISIBLE);
            cardMoreIcon.setVisibility(pluginConfig.changeMedium.equals("0") ? View.INVISIBLE : View.VISIBLE);
        }
        topBarRoot.setBackgroundResource(R.color.transparent);
        // 渲染默认支付码
        String defaultPayCode = getIntent().getStringExtra("defaultCode");
        // A caller-supplied code is drawn at once with a fixed validity of "240" seconds, which
        // showPayCode clamps to maxCountdown.
        if (defaultPayCode != null && !defaultPayCode.isEmpty()) {
            isDefaultCodeSet = true;
            showPayCode(defaultPayCode, "240");
            showBarcodeAndQr(defaultPayCode);
        }
        //二维码传参过来的
        orderId = payOrderId;

        // Online and not driven by a state-machine value: coming from SelectBankCardActivity, the
        // existing token requests a code; a caller-supplied code is shown as it is; otherwise the
        // password dialog opens. When offline with HCE support and at least one bound card, only
        // the offline prompt is shown.
        if (Common.isNetworkConnected(getApplicationContext(), false) && statusMachineValue == -1) {
            if (pageFrom.equals(SelectBankCardActivity.class.getSimpleName())) {
                if (!TextUtils.isEmpty(stringToken)) {
                    requestPayCode(stringToken);
                }
            } else {
                if (isUseParamCode) {
                    stringToken = payToken;
                    currentPayCode = paySn;
                    orderId = payOrderId;
                    showPayCode(paySn, payTokenInvalidTime);
                    showBarcodeAndQr(currentPayCode);
                } else {
                    showPasswordLessAmtInputDialog();
                }
            }
        } else if (Common.isSupportHCE(getApplicationContext()) && Common.getAllBindCardInfo(this).size() > 0) {
            offlinePayPrompt.setVisibility(View.VISIBLE);
        }
        // Source of the card list: payModes other than "2" and "5" use the seed items unless
        // launched from DialogPayActivity, where the locally stored bound cards are read; payModes
        // "2" and "5" use tempSeedItemList. Only the first branch also derives accountBalance from
        // the seed items.
        if (!payMode.equals("2") && !payMode.equals("5")) {
            if (seedItemList != null && !pageFrom.equals(DialogPayActivity.class.getSimpleName())) {
                bindCardList = Common.getAllTempBindCardInfo(this, seedItemList, WelcomeActivity.cardFilter);
                accountBalance = Common.getAcctBalanceFromCardList(seedItemList);
            } else if (!pageFrom.equals(DialogPayActivity.class.getSimpleName()) && seedItemList != null) {
                bindCardList = Common.getAllTempBindCardInfo(this, seedItemList, WelcomeActivity.cardFilter);
            } else { //绑卡界面返回和弹框进来
                bindCardList = Common.getAllBindCardInfo(this);
            }
        } else {
            bindCardList = Common.getAllTempBindCardInfo(this, tempSeedItemList, WelcomeActivity.cardFilter);
        }
        // Built here with the selected card number and balance; the popup builds a fresh adapter
        // each time it opens.
        cardListAdapter = new BankCardAdapter(this, bindCardList, pageFrom, selectedCardNum, accountBalance, paymentMedium);
        refreshBankCardView();

        // One status query is made at once, followed by the coupon and threshold requests; the
        // 5-second poll cycle then starts and continues only while orderId is non-empty.
        fetchPwdFlagAndOrderStatus();

        fetchCouponInfo();
        getUserPasswordThreshold();
        handler.sendEmptyMessageDelayed(MSG_POLL_STATUS, statusPollDelay);
        IntentFilter payIntentFilter = new IntentFilter("free.pwd.value.update");
        payIntentFilter.addAction("get.password");
        payIntentFilter.addAction("pay.code.enter.risk.verify");
        // From Android 13 a receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
        // limits these actions to broadcasts from this app. Older releases do not accept the flag
        // argument; there a signature permission that only this app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payReceiver, payIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, payIntentFilter, "com.chinaums.pppay.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // If the default card needs signing, the add-card page opens in signing mode on top of
        // this page.
        if (needsSignCard()) {
            goToAddCardSign();
        }

        // Removing any pending refresh first leaves exactly one 240-second cycle queued.
        if (handler.hasMessages(MSG_FETCH_NEW_CODE)) {
            handler.removeMessages(MSG_FETCH_NEW_CODE);
        }
        handler.sendEmptyMessageDelayed(MSG_FETCH_NEW_CODE, 240000L);
    }


    /**
     * Binds the views and click targets, then sets the first panel: with HCE support the NFC
     * animation shows and the switch offers scan-code payment; without it only the scan-code panel
     * shows. It must run before anything writes to the code or card views.
     */
    private void initView() {
        topBarRoot = (RelativeLayout) findViewById(R.id.top_bar_layout);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        pwdLessAmtContainer = (LinearLayout) findViewById(R.id.pwd_less_amt_container);
        couponMoreIcon = (ImageView) findViewById(R.id.iv_coupon_more);
        cardMoreIcon = (ImageView) findViewById(R.id.iv_card_more);
        tipsPwdLessAmtIcon = (ImageView) findViewById(R.id.iv_tips_pwd_less_amt);
        passwordLessAmtText = (TextView) findViewById(R.id.tv_password_less_amt);
        fullscreenPaycodeText = (TextView) findViewById(R.id.tv_full_screen_paycode);
        countDownText = (TextView) findViewById(R.id.tv_count_down);
        couponText = (TextView) findViewById(R.id.tv_coupon);
        couponText.setOnClickListener(this);
        bankCardLogo = (ImageView) findViewById(R.id.iv_bankcard_logo);
        bankNameText = (TextView) findViewById(R.id.tv_bankname);
        nfcContainer = (RelativeLayout) findViewById(R.id.nfc_container);
        nfcContainer.setOnClickListener(this);
        // The NFC entry is taken out of the layout when HCE is not supported.
        if (!Common.isSupportHCE(getApplicationContext())) {
            nfcContainer.setVisibility(View.GONE);
        }
        // The footer is inflated once and reused; onItemClick and onItemLongClick recognise it by
        // identity.
        cardListFooter = LayoutInflater.from(this).inflate(R.layout.list_bank_card_footer, null);

        topBarLayout = (RelativeLayout) findViewById(R.id.top_bar_layout);

        TextView topBarTitle = (TextView) findViewById(R.id.uptl_title);
        topBarTitle.getPaint().setFakeBoldText(true);

        settingsText = (TextView) findViewById(R.id.tv_settings);
        settingsText.setVisibility(View.VISIBLE);
        settingsText.setOnClickListener(this);

        cardDisplayContainer = (LinearLayout) findViewById(R.id.card_display_container);
        cardDisplayContainer.setOnClickListener(this);

        topBarTitle.getPaint().setFakeBoldText(true);
        topBarTitle.setTextColor(Color.WHITE);
        topBarTitle.setTextSize(17);
        // 二维码title显示
        if ("000000000000000".equals(currentMerchantId)) {
            topBarTitle.setText(this.getResources().getString(R.string.ppplugin_codepage_title));
        } else {
            topBarTitle.setText(this.getResources().getString(R.string.ppplugin_pay_page_title));
        }

        returnButton = (ImageView) findViewById(R.id.uptl_return);
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(this);
        returnButton.setBackgroundResource(R.color.transparent);
        returnButton.setImageResource(R.drawable.icon_white_back);

        codeContainerLayout = (LinearLayout) findViewById(R.id.codecontainer_layout);

        codeContent = (TextView) findViewById(R.id.code_content);
        countdownText = (TextView) findViewById(R.id.countdownTime);

        nfcLayout = (RelativeLayout) findViewById(R.id.nfcLayout);
        nfcSwitchCheckBox = (CheckBox) findViewById(R.id.nfc_switch_checkbox_img);
        nfcSwitchCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordLessAmtInputDialog();
            }
        });
        nfcTitleText = (TextView) findViewById(R.id.nfcBtTitle);
        nfcBtLayout = (RelativeLayout) findViewById(R.id.nfcBt);
        changeBtImage = (ImageView) findViewById(R.id.change_bt_img);
        changeBtImage.setOnClickListener(this);
        switchNfcPayText = (TextView) findViewById(R.id.tv_switch_nfc_pay);
        switchNfcPayText.setOnClickListener(this);
        animationContainer = (LinearLayout) findViewById(R.id.animation_container);
        animationUserBg = (ImageView) findViewById(R.id.animation_user_bg);

        scancodeUpdateTitle = (TextView) findViewById(R.id.scancode_update_title);
        scancodeLayout = (LinearLayout) findViewById(R.id.scancode_layout);
        scancodeBarcodeImg = (ImageView) findViewById(R.id.scancode_barcode_img);
        scancodeBarcodeText = (TextView) findViewById(R.id.scancode_barcode_text);
        scancodeBarcodeImg.setOnClickListener(this);
        scancodeBarcodeText.setOnClickListener(this);
        scancodeQrcodeImg = (ImageView) findViewById(R.id.scancode_qrcode_img);
        scancodeQrcodeImg.setOnClickListener(this);

        codeFullscreenLayout = (RelativeLayout) findViewById(R.id.code_fullscreen_layout);
        codeFullscreenLayout.setOnClickListener(this);
        codeFullscreenImage = (ImageView) findViewById(R.id.code_fullscreen_image);
        codeFullscreenText = (TextView) findViewById(R.id.code_fullscreen_text);

        scancodeFullscreenLayout = (LinearLayout) findViewById(R.id.scancode_fullscreen_layout);
        scancodeFullscreenLayout.setOnClickListener(this);
        scancodeFullscreenView = (ImageView) findViewById(R.id.scancode_fullscreen_view);

        offlinePayPrompt = (TextView) findViewById(R.id.offline_pay_prompt);

        if (Common.isSupportHCE(getApplicationContext())) {
            animationContainer.setVisibility(View.VISIBLE);
            nfcTitleText.setVisibility(View.VISIBLE);
            nfcBtLayout.setVisibility(View.VISIBLE);
            scancodeLayout.setVisibility(View.GONE);
            scancodeUpdateTitle.setVisibility(View.GONE);

            switchNfcPayText.setVisibility(View.VISIBLE);
            switchNfcPayText.setText(this.getResources().getString(R.string.switch_scancode_pay));
            changeBtImage.setImageBitmap(loadRawBitmap(this, R.drawable.button_status_nfc));
        } else {
            scancodeLayout.setVisibility(View.VISIBLE);
            scancodeUpdateTitle.setVisibility(View.VISIBLE);

            animationContainer.setVisibility(View.GONE);
            nfcTitleText.setVisibility(View.GONE);
            nfcBtLayout.setVisibility(View.GONE);
            switchNfcPayText.setVisibility(View.GONE);
        }
    }

    /**
     * 显示支付密码弹框
     */
    private void showPasswordLessAmtInputDialog() {
        // Reuses a single Dialog but sets its layout on every call, so the button fields always
        // point at the current content. Back and outside touches do not close it, while the cancel
        // button dismisses it. Its window is moved 30 dp up from its default position.
        if (pwdDialog == null) {
            pwdDialog = new Dialog(this, R.style.POSPassportDialog);
        }
        pwdDialog.setContentView(R.layout.dialog_contains_paypwd);
        pwdDialog.setCanceledOnTouchOutside(false);
        pwdDialog.setCancelable(false);
        WindowManager.LayoutParams attributes = pwdDialog.getWindow().getAttributes();
        attributes.x = 0;
        attributes.y = -Common.dip2px(this, 30.0F);
        pwdDialog.onWindowAttributesChanged(attributes);
        pwdConfirmButton = (Button) pwdDialog.findViewById(R.id.dialog_pwd_confirm);
        pwdCancelButton = (Button) pwdDialog.findViewById(R.id.dialog_pwd_cancel);
        pwdConfirmButton.setOnClickListener(this);
        pwdCancelButton.setOnClickListener(this);
        pwdDialog.show();
    }

    /**
     * Example: "50000" shows format_password_less_amt with 500, since
     * Integer.valueOf(passwordLessAmt) / 100 is integer division, so "150" shows 1. "0" hides icon
     * and text, an empty string shows them without new text, and non-digit text makes
     * Integer.valueOf throw. The view null checks cover calls made before initView;
     * passwordLessAmt itself must not be null.
     */
    final void refreshPwdLessAmt() {
        if (passwordLessAmt.equals("0")) {
            if (tipsPwdLessAmtIcon != null && passwordLessAmtText != null) {
                tipsPwdLessAmtIcon.setVisibility(View.INVISIBLE);
                passwordLessAmtText.setVisibility(View.INVISIBLE);
            }
        } else {
            if (tipsPwdLessAmtIcon != null && passwordLessAmtText != null) {
                tipsPwdLessAmtIcon.setVisibility(View.VISIBLE);
                passwordLessAmtText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(passwordLessAmt)) {
                passwordLessAmtText.setText(formatIntRes(R.string.format_password_less_amt, Integer.valueOf(passwordLessAmt) / 100));
            }
        }
    }

    /**
     * Reads the static tempDefaultPayInfo rather than defaultPayInfo, so it shows the selection
     * last stored there. Account payment ("9") shows the account prompt plus the balance from
     * Common.moneyTran. Other media show the bank logo and bankName + type label + last four
     * digits; for example, cardType "D" with tail 1234 gives bankName, the debit label and
     * "(1234)". Unknown types get the text_add_bank_card label.
     */
    final void refreshBankCardView() {
        if (BasicActivity.tempDefaultPayInfo == null) {
            Log.e("DisplayViewPayActivity", "tempDefaultPayInfo initial error");
            return;
        }
        if ("9".equals(BasicActivity.tempDefaultPayInfo.paymentMedium)) {
            bankCardLogo.setImageResource(R.drawable.qmf_icon);

            String prefix = getResources().getString(R.string.ppplugin_accountpay_prompt);
            String suffix = "（¥" + Common.moneyTran(accountBalance, 1) + "）";
            String content = prefix + suffix;
            bankNameText.setText(content);
        } else {
            bankCardLogo.setImageResource(Common.getBankImg(BasicActivity.tempDefaultPayInfo.bankName));
            String cardTailStr = "(" + Common.getCardTail4Nums(BasicActivity.tempDefaultPayInfo.cardNum) + ")";
            String cardType = BasicActivity.tempDefaultPayInfo.cardType;
            String cardTypeDes = getResources().getString(R.string.text_add_bank_card);
            if (cardType.equals("1") || cardType.equalsIgnoreCase("c")) {
                cardTypeDes = getResources().getString(R.string.ppplugin_add_card_supportcard_credit);
            } else if (cardType.equals("0") || cardType.equalsIgnoreCase("d")) { //"0"||"D"储蓄卡
                cardTypeDes = getResources().getString(R.string.ppplugin_add_card_supportcard_debit);
            } else if (cardType.equals("8")) { //"8"全民花
                cardTypeDes = "全民花";
            }
            String content = BasicActivity.tempDefaultPayInfo.bankName + cardTypeDes + cardTailStr;
            bankNameText.setText(content);
        }
    }

    /**
     * Takes a new screen-bright wake lock each time the page comes to the front; onPause releases
     * it, so the two calls must stay paired. It also clears the static isActivityPaused flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActivityPaused = false;
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NFPay");
        wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityPaused = true;
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Fills a resource format string with a single int, so the template must hold one integer
     * placeholder.
     */
    private String formatIntRes(int res, int value) {
        return String.format(getResources().getString(res), value);
    }

    /**
     * Same as formatIntRes with a single string argument.
     */
    private String formatStringRes(int res, String value) {
        return String.format(getResources().getString(res), value);
    }

    /**
     * Stores the code, restarts the 60-tick countdown, clamps the validity and writes the code
     * text; a null time only stores the code. Examples: "180" gives min(240, 180) = 180 and the
     * label "3分钟"; "90" gives 90 / 60 = 1, so "1分钟" with the seconds dropped; "45" and "60" give
     * "45秒" and "60秒". The time must be a decimal integer for Integer.valueOf.
     */
    private void showPayCode(String code, String time) {
        // 设置交易码
        currentPayCode = code;
        if (time == null) {
            return;
        }
        countdownRemaining = 60;
        // Dropping a pending tick before posting a new one keeps a single countdown chain alive.
        if (handler.hasMessages(MSG_COUNTDOWN_TICK)) {
            handler.removeMessages(MSG_COUNTDOWN_TICK);
        }
        handler.sendEmptyMessage(MSG_COUNTDOWN_TICK);

        payCodeValidSeconds = Integer.valueOf(time);
        // 计算二维码时间
        countdownSeconds = maxCountdown < payCodeValidSeconds ? maxCountdown : payCodeValidSeconds;
        sharedCountdown = countdownSeconds;
        String cdString;
        if (countdownSeconds > 60) {
            cdString = countdownSeconds / 60 + "分钟";
        } else {
            cdString = countdownSeconds + "秒";
        }
        if (!countdownLabel.equals(cdString) && cdString != null) {
            countdownLabel = cdString;
            countdownText.setText(countdownLabel);
        }
        String result = "";
        for (int i = 0; i < code.length(); i++) {
            char ch = code.toCharArray()[i];
            result = result + ch;
        }
        codeContent.setText(result);
        // The fullscreen caption shows the same text through format_full_screen_paycode.
        fullscreenPaycodeText.setText(formatStringRes(R.string.format_full_screen_paycode, result));
    }

    /**
     * Clears the static state the class shares and the inherited selectedCouponIndex, and removes
     * every pending handler message so that no cycle fires after destruction. It then releases
     * AppInitializer and unregisters payReceiver, which onCreate registers unconditionally.
     */
    @Override
    protected void onDestroy() {
        Log.d("demo", "----onDestroy---");
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        currentPayCode = "";
        isPaying = false;
        isActivityPaused = true;
        selectedCouponIndex = -1;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        AppInitializer.getInstance().release();
        unregisterReceiver(payReceiver);
        super.onDestroy();
    }

    /**
     * 交易码获取
     */
    private void requestPayCode(final String token) {
        // Requests a pay code for the given token. tokenType comes first from paymentMedium ("9" →
        // "1", "8" with bankCode "9901" → "5", "6" → "4"), then from defaultPayInfo.cardType
        // ("1"/"C" → "2", "0"/"D" → "3"), and is "0" when nothing matched. A success without an
        // order shows the new code; one carrying an order in state "1" or "2" opens
        // ActivityPayResult and ends this page; other answers clear currentPayCode and either go
        // back to SelectBankCardActivity or show an error dialog.
        GetPosStringCodeAction.Request strCodeRequest = new GetPosStringCodeAction.Request();
        strCodeRequest.customerId = UserBasicInfo.USRSYSID;
        strCodeRequest.token = token;
        strCodeRequest.amountWithoutPIN = "1000";
        strCodeRequest.acctCode = UserBasicInfo.ACCOUNTNO;
        strCodeRequest.mobileId = UserBasicInfo.MOBILE;
        // The merchant order id is copied only when set; the notify fields need both the url and
        // the merchant id.
        if (!Common.isNullOrEmpty(WelcomeActivity.merOrderId)) { // 透传mOrderId
            strCodeRequest.merOrderId = WelcomeActivity.merOrderId;
        }
        if (!Common.isNullOrEmpty(WelcomeActivity.notifyUrl) && !Common.isNullOrEmpty(WelcomeActivity.merchantId)) {
            strCodeRequest.notifyUrl = WelcomeActivity.notifyUrl;
            strCodeRequest.notifyMerchantId = WelcomeActivity.merchantId;
        }
        Log.d("ddebug", "mPaymentMedium = " + paymentMedium);
        if (defaultPayInfo != null) {
            Log.d("ddebug", "defaultPayInfo.cardType = " + defaultPayInfo.cardType +
                    "---- defaultPayInfo.bankCode = " + defaultPayInfo.bankCode);
        }
        if (!TextUtils.isEmpty(paymentMedium) && paymentMedium.equals("9")) { //账户支付
            strCodeRequest.tokenType = "1";
        } else if (!TextUtils.isEmpty(paymentMedium) && paymentMedium.equals("8")) {
            // Medium "8" needs bank code "9901"; otherwise a toast is shown and tokenType falls to
            // the "0" default below.
            if (!TextUtils.isEmpty(defaultPayInfo.bankCode) && defaultPayInfo.bankCode.equals("9901")) {
                strCodeRequest.tokenType = "5"; //快捷余额支付
            } else {
                Log.d("ddebug", getResources().getString(R.string.ppplugin_dialog_purse_bankcode_error));
                DialogUtil.showToast(getApplicationContext(), getResources().getString(R.string.ppplugin_dialog_purse_bankcode_error));
            }
        } else if (!TextUtils.isEmpty(paymentMedium) && "6".equals(paymentMedium)) { //现金卡支付
            strCodeRequest.tokenType = "4";
        } else if (defaultPayInfo != null) {
            if (defaultPayInfo.cardType.equals("1") || defaultPayInfo.cardType.equalsIgnoreCase("c")) {
                strCodeRequest.tokenType = "2";
            } else if (defaultPayInfo.cardType.equals("0") || defaultPayInfo.cardType.equalsIgnoreCase("d")) {
                strCodeRequest.tokenType = "3";
            }
        }
        // 请求传参兼容处理
        if (TextUtils.isEmpty(strCodeRequest.tokenType)) {
            Log.e("DisplayViewPayActivity", "strCodeRequest.tokenType assert error");
            strCodeRequest.tokenType = "0";
        }
        strCodeRequest.msgType = "11000396";

        NetManager.sendRequest(DisplayViewPayActivity.this, strCodeRequest, NetManager.TIMEOUT.SLOW,
                GetPosStringCodeAction.Response.class, new NetResponseCallback() {
                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        final GetPosStringCodeAction.Response strCodeResponse = (GetPosStringCodeAction.Response) response;
                        if (!(TextUtils.isEmpty(strCodeResponse.errCode))
                                && strCodeResponse.errCode.equals("0000")) {
                            // Without an order in the answer, the returned sn becomes the
                            // displayed code.
                            if (strCodeResponse.order == null) {
                                if (!TextUtils.isEmpty(strCodeResponse.sn)) {
                                    // 设置交易码
                                    currentPayCode = strCodeResponse.sn;
                                    // An existing orderId is kept, so polling keeps following the
                                    // first order.
                                    if (Common.isNullOrEmpty(orderId) && !TextUtils.isEmpty(strCodeResponse.orderId)) {
                                        orderId = strCodeResponse.orderId;
                                    }
                                    String time = strCodeResponse.invalidTime;
                                    showPayCode(strCodeResponse.sn, time);
                                    showBarcodeAndQr(currentPayCode);
                                } else {
                                    showCodeErrorDialog(context.getResources().getString(R.string.ppplugin_getstringcode_error_prompt));
                                }
                            } else {
                                // Only states "1" and "2" leave the page; any other state is just
                                // stored in payOrderState.
                                if (!Common.isNullOrEmpty(strCodeResponse.order.state)) {
                                    payOrderState = strCodeResponse.order.state;
                                    if ("1".equals(strCodeResponse.order.state)) { //成功
                                        // NEW_TASK with CLEAR_TOP starts the result page, and
                                        // polling is stopped before finishing so that no status
                                        // query runs after leaving.
                                        Intent intent = new Intent(DisplayViewPayActivity.this, ActivityPayResult.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("orderState", "1");
                                        intent.putExtra("orderAmt", strCodeResponse.order.orderAmt);
                                        intent.putExtra("totalamt", strCodeResponse.order.totalamt);
                                        intent.putExtra("bankName", strCodeResponse.order.accBankName);
                                        intent.putExtra("orderId", strCodeResponse.order.orderId);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        handler.removeMessages(MSG_POLL_STATUS);
                                        DisplayViewPayActivity.this.finish();
                                    } else if ("2".equals(strCodeResponse.order.state)) { //失败
                                        Intent intent = new Intent(DisplayViewPayActivity.this, ActivityPayResult.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("orderState", "2");
                                        intent.putExtra("orderAmt", strCodeResponse.order.orderAmt);
                                        intent.putExtra("totalamt", strCodeResponse.order.totalamt);
                                        intent.putExtra("bankName", strCodeResponse.order.accBankName);
                                        intent.putExtra("orderId", strCodeResponse.order.orderId);
                                        intent.putExtra("respInfo", strCodeResponse.respInfo);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        handler.removeMessages(MSG_POLL_STATUS);
                                        DisplayViewPayActivity.this.finish();
                                    }
                                }
                            }
                        } else {
                            // 设置交易码
                            currentPayCode = "";
                            // A failure when coming from SelectBankCardActivity returns there with
                            // a toast; otherwise the error dialog's single button gives up the
                            // payment.
                            if (pageFrom.equals(SelectBankCardActivity.class.getSimpleName())) {
                                DialogUtil.showToast(context, context.getResources().getString(R.string.ppplugin_getstringcode_error_prompt));
                                backToSelectBankCard();
                            } else {
                                showCodeErrorDialog(context.getResources().getString(R.string.ppplugin_getstringcode_error_prompt));
                            }
                        }
                    }

                    @Override
                    public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {
                        // 设置交易码
                        currentPayCode = "";
                        // errCode "0001" shows the code-used dialog once, guarded by codeUsed;
                        // "8001" shows the success dialog with errInfo and no amount. Other codes
                        // get the same toast-or-dialog choice as an unsuccessful answer.
                        if (!Common.isNullOrEmpty(errCode) && "0001".equals(errCode)) {
                            if (!codeUsed) {
                                showCodeUsedDialog();
                            }
                        } else if (!Common.isNullOrEmpty(errCode) && "8001".equals(errCode)) {
                            showPaySuccessDialog(DisplayViewPayActivity.this, errInfo, "", "");
                        } else {
                            if (pageFrom.equals(SelectBankCardActivity.class.getSimpleName())) {
                                DialogUtil.showToast(context, errInfo);
                                backToSelectBankCard();
                            } else {
                                showCodeErrorDialog(errInfo);
                            }
                        }
                    }

                    // A timeout is handled like a failed answer, using the connect_timeout text.
                    @Override
                    public void onTimeout(final Context context) {
                        // 设置交易码
                        currentPayCode = "";
                        if (pageFrom.equals(SelectBankCardActivity.class.getSimpleName())) {
                            DialogUtil.showToast(context, context.getResources().getString(R.string.connect_timeout));
                            backToSelectBankCard();
                        } else {
                            showCodeErrorDialog(context.getResources().getString(R.string.connect_timeout));
                        }
                    }
                });
    }


    /**
     * Single dispatcher for every view that registers this activity: the back arrow, the
     * NFC/scan-code switch, dialog buttons, fullscreen toggles, the settings and card popups, the
     * NFC entry and the coupon line. Matching is by identity, so the dialog button fields must
     * refer to the views of the dialog now shown.
     */
    @Override
    public void onClick(View view) {
        if (view == returnButton) {
            showGiveUpDialog();
        } else if (view == changeBtImage || view == switchNfcPayText) {
            // The visible panel decides the direction: while NFC shows it switches to scan-code
            // and the button then offers NFC, and the other way round.
            if (animationContainer.getVisibility() == View.VISIBLE) { //nfc显示中，切换为扫码
                scancodeLayout.setVisibility(View.VISIBLE);
                scancodeUpdateTitle.setVisibility(View.VISIBLE);
                animationContainer.setVisibility(View.GONE);
                nfcLayout.setVisibility(View.GONE);
                nfcTitleText.setVisibility(View.GONE);
                nfcBtLayout.setVisibility(View.GONE);
                changeBtImage.setImageBitmap(loadRawBitmap(this, R.drawable.button_status_qr));
                switchNfcPayText.setText(this.getResources().getString(R.string.switch_nfc_pay));
            } else { //扫码显示中，切换为nfc
                animationContainer.setVisibility(View.VISIBLE);
                nfcLayout.setVisibility(View.VISIBLE);
                nfcTitleText.setVisibility(View.VISIBLE);
                nfcBtLayout.setVisibility(View.VISIBLE);
                scancodeLayout.setVisibility(View.GONE);
                scancodeUpdateTitle.setVisibility(View.GONE);
                changeBtImage.setImageBitmap(loadRawBitmap(this, R.drawable.button_status_nfc));
                switchNfcPayText.setText(this.getResources().getString(R.string.switch_scancode_pay));
            }
        } else if (view == pwdConfirmButton) { // 确定按钮
        } else if (view == pwdCancelButton) { // 取消按钮
            if (pwdDialog != null && pwdDialog.isShowing()) {
                pwdDialog.dismiss();
            }
        } else if (view == confirmButton) { // 支付成功确认按钮
            dismissOnlineDialog();
            finishPaySuccess();
        } else if (view == refreshStatusButton) { // 支付成功置灰按钮
            // Queries the order again. State "1" ends as a success, and state "2" shows a
            // one-button dialog whose confirm reports errCode "1099"; any other state, or an
            // error, leaves things as they are.
            GetPosStringCodePayStatusAction.Request statusRequest = new GetPosStringCodePayStatusAction.Request();
            statusRequest.customerId = UserBasicInfo.USRSYSID;
            statusRequest.orderId = this.orderId;
            statusRequest.msgType = "11000189";
            NetManager.sendRequest(DisplayViewPayActivity.this, statusRequest, NetManager.TIMEOUT.SLOW,
                    GetPosStringCodePayStatusAction.Response.class, false, new NetResponseCallback() {
                        @Override
                        public void onSuccess(final Context context, BaseResponse response) {
                            final GetPosStringCodePayStatusAction.Response statusResponse = (GetPosStringCodePayStatusAction.Response) response;
                            if (!TextUtils.isEmpty(statusResponse.orderState) && "1".equals(statusResponse.orderState)) {
                                dismissOnlineDialog();
                                finishPaySuccess();
                            } else if (!TextUtils.isEmpty(statusResponse.orderState) && "2".equals(statusResponse.orderState)) {
                                Common.showSingleButtonsDialog(DisplayViewPayActivity.this,
                                        getResources().getString(R.string.order_fail_dialog_prompt),
                                        getResources().getString(R.string.confirm),
                                        Gravity.CENTER, 30.0F, false,
                                        new HandleDialogData() {
                                            @Override
                                            public void handle() {
                                                dismissOnlineDialog();
                                                currentPayCode = ""; // 设置交易码
                                                isPaying = false;
                                                isActivityPaused = true;
                                                codeUsed = false;
                                                String errCode = "1099";
                                                String errInfo = getResources().getString(R.string.pos_pay_status_1099);
                                                finishWithStatus(errCode, errInfo);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {
                        }
                    });
        } else if (view == dialogFinishButton) { // 支付成功弹框完成按钮
            // The finish button reports success only when the stored payOrderState is "1";
            // otherwise it reports errCode "1011".
            if (Common.isNullOrEmpty(payOrderState) || !"1".equals(payOrderState)) {
                if (statusReceiver != null) {
                    unregisterReceiver(statusReceiver);
                    statusReceiver = null;
                }
                currentPayCode = ""; // 设置交易码
                isPaying = false;
                isActivityPaused = true;
                codeUsed = false;

                String errCode = "1011";
                String errInfo = getResources().getString(R.string.pos_pay_status_1011);
                finishWithStatus(errCode, errInfo);
            } else {
                finishPaySuccess();
            }
        } else if (view == scancodeBarcodeImg || view == scancodeBarcodeText) {
            // Fullscreen barcode: the top bar and normal content are hidden and the root turns
            // white; tapping the fullscreen layout or pressing back reverses this.
            isFullScreen = true;
            topBarLayout.setVisibility(View.GONE);
            normalDisplayContainer.setVisibility(View.GONE);
            rootLayout.setBackgroundColor(Color.WHITE);
            codeFullscreenLayout.setVisibility(View.VISIBLE);
        } else if (view == scancodeQrcodeImg) {
            // Same for the QR code, with its own fullscreen layout.
            isFullScreen = true;
            topBarLayout.setVisibility(View.GONE);
            normalDisplayContainer.setVisibility(View.GONE);
            rootLayout.setBackgroundColor(Color.WHITE);
            scancodeFullscreenLayout.setVisibility(View.VISIBLE);
        } else if (view == codeFullscreenLayout) {
            isFullScreen = false;
            rootLayout.setBackgroundResource(R.drawable.bg_shape_display_view_root);
            topBarLayout.setVisibility(View.VISIBLE);
            normalDisplayContainer.setVisibility(View.VISIBLE);
            codeFullscreenLayout.setVisibility(View.GONE);
        } else if (view == scancodeFullscreenLayout) {
            isFullScreen = false;
            rootLayout.setBackgroundResource(R.drawable.bg_shape_display_view_root);
            topBarLayout.setVisibility(View.VISIBLE);
            normalDisplayContainer.setVisibility(View.VISIBLE);
            scancodeFullscreenLayout.setVisibility(View.GONE);
        } else if (view == settingsText) {
            // The settings popup is rebuilt on every tap. It takes focus and dismisses on outside
            // touches, for which the background drawable is set; the window behind is dimmed to
            // 0.5 alpha and restored to 1.0 by the dismiss listener.
            View settingView = LayoutInflater.from(this).inflate(R.layout.popup_display_view_setting, null);
            payHelpText = (TextView) settingView.findViewById(R.id.tv_pay_help);
            paySettingText = (TextView) settingView.findViewById(R.id.tv_pay_setting);
            final PopupWindow popupWindow = new PopupWindow(settingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);

            setWindowAlpha(0.5f); // 刷新背景色
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 动画效果 ，是一个style
            popupWindow.setAnimationStyle(R.style.Dislpay_View_Setting);

            // 1、View 2、基于父View的gravity
            popupWindow.showAtLocation(settingsText, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1.0f);// 恢复背景色
                }
            });

            // 支付帮助项点击处理
            payHelpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Help and settings both finish this page after starting the next one, without
                    // reporting a result through finishWithStatus.
                    Intent serviceIntent = new Intent(DisplayViewPayActivity.this, ServiceGuideActivity.class);
                    serviceIntent.putExtra("mPageFrom", DisplayViewPayActivity.class.getSimpleName());
                    serviceIntent.putExtra("isJumpFromNewTheme", true);
                    startActivity(serviceIntent);
                    overridePendingTransition(0, 0);
                    DisplayViewPayActivity.this.finish();
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }

                }
            });

            paySettingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent accountSettingIntent = new Intent(DisplayViewPayActivity.this, ActivitySettings.class);
                    accountSettingIntent.putExtra("pageFrom", DisplayViewPayActivity.class.getSimpleName());
                    startActivity(accountSettingIntent);
                    DisplayViewPayActivity.this.overridePendingTransition(0, 0);
                    DisplayViewPayActivity.this.finish();

                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });

            TextView cancelText = (TextView) settingView.findViewById(R.id.tv_cancel);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });

        } else if (view == cardDisplayContainer) {
            // The card popup opens only when pluginConfig.changeMedium is "1", and never while it
            // already shows.
            if (pluginConfig == null || !pluginConfig.changeMedium.equals("1")) {
                return;
            }
            if (cardListPopup != null && cardListPopup.isShowing()) {
                return;
            }
            View cardsView = LayoutInflater.from(this).inflate(R.layout.popup_display_view_card_list, null);
            cardListPopup = new PopupWindow(cardsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            cardListPopup.setTouchable(true);
            cardListPopup.setOutsideTouchable(true);

            setWindowAlpha(0.5f); // 刷新背景色
            cardListPopup.setBackgroundDrawable(new BitmapDrawable());
            // 动画效果 ，是一个style
            cardListPopup.setAnimationStyle(R.style.Dislpay_View_Setting);

            // 1、View 2、基于父View的gravity
            cardListPopup.showAtLocation(settingsText, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

            cardListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    setWindowAlpha(1.0f);// 恢复背景色
                }
            });
            creditCardListView = (MyListView) cardsView.findViewById(R.id.credit_card_listview);
            // The add-card footer is added only when pluginConfig.bindCard is "1".
            if (pluginConfig != null && pluginConfig.bindCard.equals("1")) {
                creditCardListView.addFooterView(cardListFooter);
            }
            creditCardListView.setOnItemClickListener(this);
            creditCardListView.setOnItemLongClickListener(this);
            // A fresh adapter is built on each opening, so the mark follows selectedCardNum, which
            // getStrCodeAndToken updates after a card change.
            if (bindCardList != null && bindCardList.size() >= 0) {
                // 重新绑定adapter
                cardListAdapter = new BankCardAdapter(this, bindCardList, pageFrom, selectedCardNum, accountBalance, paymentMedium);
                cardListAdapter.notifyDataSetChanged();
                creditCardListView.setAdapter(cardListAdapter);
            } else if (seedItemList != null && !Common.isNullOrEmpty(WelcomeActivity.cardFilter) && seedItemList.size() > 0 && !pageFrom.equals(DialogPayActivity.class.getSimpleName())) {
                // 重新绑定adapter
                cardListAdapter = new BankCardAdapter(this, bindCardList, pageFrom, selectedCardNum, accountBalance, paymentMedium);
                cardListAdapter.notifyDataSetChanged();
                creditCardListView.setAdapter(cardListAdapter);
            }

            cardsView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cardListPopup != null) {
                        cardListPopup.dismiss();
                    }
                }
            });
        } else if (view == nfcContainer) {
            // Passes the phone, merchant and user ids to the NFC page, which starts with NEW_TASK
            // while this page remains.
            Intent nfcIntent = new Intent(this, ActivityNFCPay.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nfcIntent.putExtra("mobile", UserBasicInfo.MOBILE);
            nfcIntent.putExtra("merchantId", currentMerchantId);
            nfcIntent.putExtra("merchantUserId", merchantUserId);

            startActivity(nfcIntent);
        } else if (view == couponText) {
            Intent couponIntent = new Intent(this, ActivityCouponDisplay.class);
            // Request code 3; onActivityResult refreshes the coupons and the code when
            // isCouponChanged is set.
            startActivityForResult(couponIntent, 3);
        }
    }


    /**
     * Changes the alpha of the whole activity window; the popups use 0.5 to dim the page and 1.0
     * to restore it.
     */
    public final void setWindowAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Decodes a drawable resource from a raw stream in RGB_565, which stores two bytes per pixel
     * and no alpha. BitmapFactory returns null when the data cannot be decoded; the stream is
     * closed after decoding, and a close failure is only printed.
     */
    private static Bitmap loadRawBitmap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        InputStream instream = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(instream, null, options);
        try {
            instream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Draws the code at four sizes derived from the screen. On a 1080 x 1920 screen the inline
     * barcode gets 864 and 216, the fullscreen barcode 1440 and 480, the inline QR 518 and the
     * fullscreen QR 604 (1080 * 14 / 25 = 604.8, truncated). An image that Common fails to create
     * is hidden, and nothing here makes it visible again for later codes.
     */
    private void showBarcodeAndQr(String code) {
        String result = "";
        for (int i = 0; i < code.length(); i++) {
            char ch = code.toCharArray()[i];
            result = result + ch;
        }
        scancodeBarcodeText.setText(result);
        // 获取屏幕的宽和高
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        Bitmap barcode = Common.createBarCode(code, width * 4 / 5, width * 1 / 5);
        if (barcode != null) {
            scancodeBarcodeImg.setImageBitmap(barcode);
        } else {
            scancodeBarcodeImg.setVisibility(View.GONE);
        }
        codeFullscreenText.setText(formatStringRes(R.string.format_full_screen_paycode, result));
        Bitmap barcodeHorizontal = Common.createBarCode(code, height * 3 / 4, width * 4 / 9);
        if (barcodeHorizontal != null) {
            codeFullscreenImage.setImageBitmap(barcodeHorizontal);
        } else {
            codeFullscreenImage.setVisibility(View.GONE);
        }

        Bitmap qrcode = Common.createQRCode(code, width * 12 / 25);
        if (qrcode != null) {
            scancodeQrcodeImg.setImageBitmap(qrcode);
        } else {
            scancodeQrcodeImg.setVisibility(View.GONE);
        }

        Bitmap qrcodeFullscreen = Common.createQRCode(code, width * 14 / 25);
        if (qrcodeFullscreen != null) {
            scancodeFullscreenView.setImageBitmap(qrcodeFullscreen);
        } else {
            scancodeFullscreenView.setVisibility(View.GONE);
        }
    }

    /**
     * 手机自身返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. From fullscreen it hides both fullscreen layouts and restores
        // the normal layout; otherwise it opens the give-up dialog. Other keys go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isFullScreen) {
                isFullScreen = false;
                topBarLayout.setVisibility(View.VISIBLE);
                codeFullscreenLayout.setVisibility(View.GONE);
                scancodeFullscreenLayout.setVisibility(View.GONE);
                normalDisplayContainer.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundResource(R.drawable.bg_shape_display_view_root);
                return true;
            } else {
                showGiveUpDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 放弃付款提示
     */
    private void showGiveUpDialog() {
        // The first handler does nothing, so payment continues; the second clears the code and
        // flags and reports errCode "1000" with pos_pay_status_1000.
        Common.showTwoButtonsDialog(DisplayViewPayActivity.this,
                getResources().getString(R.string.give_up_pay_title),
                getResources().getString(R.string.pay_again),
                getResources().getString(R.string.giveup),
                getResources().getColor(R.color.bg_red),
                getResources().getColor(R.color.color_blue_light_3295E8),
                Gravity.CENTER, 30, false,
                new HandleDialogData() {
                    @Override
                    public void handle() {
                    }
                }, new HandleDialogData() {
                    @Override
                    public void handle() {
                        // 设置交易码
                        currentPayCode = "";
                        isPaying = false;
                        isActivityPaused = true;
                        codeUsed = false;
                        String errCode = "1000";
                        String errInfo = getResources().getString(R.string.pos_pay_status_1000);
                        finishWithStatus(errCode, errInfo);
                    }
                });
    }


    /**
     * Registered on toastDialog by showPaySuccessDialog. A dismissal error is swallowed and the
     * static reference is cleared either way; then resultState 1 reports "1019", 2 reports "0000",
     * and any other value resets the flags without finishing.
     */
    public void onCancel(DialogInterface dialogInterface) {
        if (toastDialog != null && toastDialog.isShowing()) {
            try {
                toastDialog.dismiss();
            } catch (Exception ex) {
                toastDialog = null;
            }
        }
        toastDialog = null;
        currentPayCode = ""; // 设置交易码
        isPaying = false;
        isActivityPaused = true;
        codeUsed = false;
        if (1 == resultState) {
            String errCode = "1019";
            String errInfo = getResources().getString(R.string.pos_pay_status_1019);
            finishWithStatus(errCode, errInfo);
        } else if (2 == resultState) {
            String errCode = "0000";
            String errInfo = getResources().getString(R.string.pos_pay_status_0000);
            finishWithStatus(errCode, errInfo);
        }
    }

    /**
     * Reports the outcome twice, as a broadcast with WelcomeActivity.payResultAction and through
     * WelcomeActivity.sendPayResult, then finishes. Each caller in this class clears
     * currentPayCode and the flags first.
     */
    final void finishWithStatus(String errCode, String errInfo) {
        Intent intentResult = new Intent(WelcomeActivity.payResultAction);
        intentResult.putExtra("errCode", errCode);
        intentResult.putExtra("errInfo", errInfo);
        sendBroadcast(intentResult);
        WelcomeActivity.sendPayResult(errCode, errInfo);
        finish();
    }

    /**
     * 消除弹框
     */
    final void dismissOnlineDialog() {
        // Does nothing when the dialog was never created or is hidden.
        if (onlineSuccessDialog != null && onlineSuccessDialog.isShowing()) {
            onlineSuccessDialog.dismiss();
        }
    }

    /**
     * 完成支付，返回广播
     */
    private void finishPaySuccess() {
        // Success exit for the success dialog buttons and the status refresh, with errCode "0000"
        // and pos_pay_status_0000.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        currentPayCode = ""; // 设置交易码
        isPaying = false;
        isActivityPaused = true;
        codeUsed = false;
        String errCode = "0000";
        String errInfo = getResources().getString(R.string.pos_pay_status_0000);
        finishWithStatus(errCode, errInfo);
    }

    /**
     * 状态机点击进行切换，同时更改UI显示
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer opens AddCardActivity to bind a new card. Otherwise the chosen entry becomes
        // defaultPayInfo and tempDefaultPayInfo, and then either the signing page opens or
        // getStrCodeAndToken fetches a code for it with canShowLoadingDialog set to true.
        if (view == cardListFooter) { // 绑定银行卡
            Intent addCardIntent = new Intent(this, AddCardActivity.class);
            addCardIntent.putExtra("pageFrom", "bindCard");
            addCardIntent.putExtra("mobile", UserBasicInfo.MOBILE);
            addCardIntent.putExtra("merchantId", WelcomeActivity.merchantId);
            addCardIntent.putExtra("merchantUserId", merchantUserId);
            startActivity(addCardIntent);
            return;
        }
        if (selectedCardIndex == position) { //重复选中同一条目不操作
            return;
        }
        selectedCardIndex = position;
        // 点击判断是否为账户支付且身份证未认证
        if (payMode.equals("1") && !pageFrom.equals(DialogPayActivity.class.getSimpleName())) {
            // With payMode "1" and not from the pay dialog, an account entry ("9") under the
            // merchant id equal to this constant needs real-name auth; without it a dialog offers
            // to leave the plugin and the selection stops.
            UserPayItemInfo cardItem = bindCardList.get(position);
            String trimMerNo = WelcomeActivity.merchantId.trim();
            String paymentMediumTemp = cardItem.paymentMedium.trim();
            if (!TextUtils.isEmpty(trimMerNo) && trimMerNo.equals("000000000000000") && !TextUtils.isEmpty(paymentMediumTemp)
                    && "9".equals(paymentMediumTemp)) {
                if (!Common.checkIdCardRealNameAuth()) {
                    Common.showTwoButtonsDialog(DisplayViewPayActivity.this,
                            getResources().getString(R.string.ppplugin_qmf_idcard_realname_title),
                            getResources().getString(R.string.return_qmf),
                            getResources().getString(R.string.cancel), Gravity.CENTER, 0,
                            false,
                            new HandleDialogData() {
                                @Override
                                public void handle() {
                                    Common.exitPlugin(DisplayViewPayActivity.this);
                                }
                            }, null);
                    return;
                }
            }

        }
        // bindCardList must contain this position; the footer has been handled above.
        UserPayItemInfo cardItem = bindCardList.get(selectedCardIndex);

        defaultPayInfo = buildDefaultPayInfo(cardItem);
        BasicActivity.tempDefaultPayInfo = defaultPayInfo;
        // 需要签约时跳转签约，否则申请新码
        if (needsSignCard()) {
            goToAddCardSign();
        } else {
            getStrCodeAndToken(defaultPayInfo, true);
        }
    }

    /**
     * 默认支付卡的签约标志为1时需要跳转签约
     *
     * @return true：需要去签约
     */
    private boolean needsSignCard() {
        // True when any seed item for the default card's number has signFlag "1". A null
        // defaultPayInfo or seed item list counts as no signing needed.
        if (defaultPayInfo == null || seedItemList == null) return false;
        for (SeedItemInfo seedItemInfo : seedItemList) {
            if (seedItemInfo.bankCardNo.equals(defaultPayInfo.cardNum) && !TextUtils.isEmpty(seedItemInfo.signFlag)
                    && seedItemInfo.signFlag.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 跳转签约页面
     */
    private void goToAddCardSign() {
        // Opens AddCardActivity in signing mode for defaultPayInfo with the current orderId.
        // defaultPayInfo must be non-null, which needsSignCard already requires before returning
        // true, and both callers check it first.
        Intent addSignCardIntent = new Intent(this, AddCardActivity.class);
        addSignCardIntent.putExtra("signFlag", "1");
        Log.d("ddebug", "toSign    defaultPayInfo.payChannel = " + defaultPayInfo.payChannel);
        addSignCardIntent.putExtra("payChannel", defaultPayInfo.payChannel);
        addSignCardIntent.putExtra("cardNum", defaultPayInfo.cardNum);
        addSignCardIntent.putExtra("merchantId", WelcomeActivity.merchantId);
        addSignCardIntent.putExtra("merchantUserId", merchantUserId);
        addSignCardIntent.putExtra("umsOrderId", orderId);
        startActivity(addSignCardIntent);
    }

    /**
     * 根据状态机条目构建实体
     */
    private DefaultPayInfo buildDefaultPayInfo(UserPayItemInfo cardItem) {
        // Copies the card fields from the list entry and sets savedTime to the current millis.
        // Identity comes from UserBasicInfo in state-machine mode outside the pay dialog, and from
        // Common.getUniqueUserInfo otherwise. One context-dependent step follows: payModes "2" and
        // "5" copy payChannel and requiredFactor and publish the result as sharedDefaultPayInfo;
        // the pay dialog context stores it locally as JSON; otherwise state-machine mode publishes
        // it as tempDefaultPayInfo.
        DefaultPayInfo cardPayInfo = new DefaultPayInfo();
        if (isStateMachine && !pageFrom.equals(DialogPayActivity.class.getSimpleName())) {
            cardPayInfo.accountNo = UserBasicInfo.ACCOUNTNO;
            cardPayInfo.usrsysid = UserBasicInfo.USRSYSID;
            cardPayInfo.mobile = UserBasicInfo.MOBILE;
        } else {
            cardPayInfo.accountNo = Common.getUniqueUserInfo(getApplicationContext(), "accountNo");
            cardPayInfo.usrsysid = Common.getUniqueUserInfo(getApplicationContext(), "usrsysid");
            cardPayInfo.mobile = Common.getUniqueUserInfo(getApplicationContext(), "mobile");
        }
        cardPayInfo.bankName = cardItem.bankName;
        cardPayInfo.cardNum = cardItem.cardNum;
        cardPayInfo.bankCode = cardItem.bankCode;
        cardPayInfo.cardType = cardItem.cardType;
        cardPayInfo.seed = cardItem.seed;
        cardPayInfo.expDate = cardItem.expDate;
        cardPayInfo.savedTime = String.valueOf(System.currentTimeMillis());
        cardPayInfo.obfuscatedId = cardItem.obfuscatedId;
        cardPayInfo.paymentMedium = cardItem.paymentMedium;
        if (payMode.equals("2") || payMode.equals("5")) {
            cardPayInfo.payChannel = cardItem.payChannel;
            cardPayInfo.requiredFactor = cardItem.requiredFactor;
            sharedDefaultPayInfo = cardPayInfo;
        } else if (pageFrom.equals(DialogPayActivity.class.getSimpleName())) { // 内部绑卡弹框界面
            JSONObject cardDetailInfo;
            try {
                // The seed is stored only in its encoded form; an empty encoding fails every check
                // below, so nothing is saved.
                String encodeSeed = Common.encodeLocalInfoWithDESede(cardPayInfo.seed);
                Boolean isAccountPay = !(TextUtils.isEmpty(cardPayInfo.accountNo) || TextUtils.isEmpty(cardPayInfo.usrsysid)
                        || TextUtils.isEmpty(cardPayInfo.cardNum) || TextUtils.isEmpty(cardPayInfo.expDate)
                        || TextUtils.isEmpty(encodeSeed) || TextUtils.isEmpty(cardPayInfo.obfuscatedId)
                        || TextUtils.isEmpty(cardPayInfo.paymentMedium));
                Boolean isCreditAndGrant = !(TextUtils.isEmpty(cardPayInfo.accountNo) || TextUtils.isEmpty(cardPayInfo.usrsysid)
                        || TextUtils.isEmpty(cardPayInfo.cardNum) || TextUtils.isEmpty(cardPayInfo.expDate)
                        || TextUtils.isEmpty(cardPayInfo.cardType) || TextUtils.isEmpty(cardPayInfo.bankName)
                        || TextUtils.isEmpty(encodeSeed) || TextUtils.isEmpty(cardPayInfo.obfuscatedId)
                        || TextUtils.isEmpty(cardPayInfo.paymentMedium));
                Boolean isCashCard = !(TextUtils.isEmpty(cardPayInfo.accountNo) || TextUtils.isEmpty(cardPayInfo.usrsysid)
                        || TextUtils.isEmpty(cardPayInfo.cardNum) || TextUtils.isEmpty(cardPayInfo.expDate)
                        || TextUtils.isEmpty(cardPayInfo.bankName) || TextUtils.isEmpty(encodeSeed)
                        || TextUtils.isEmpty(cardPayInfo.obfuscatedId) || TextUtils.isEmpty(cardPayInfo.paymentMedium));
                Boolean isPurseCard = !(TextUtils.isEmpty(cardPayInfo.accountNo) || TextUtils.isEmpty(cardPayInfo.usrsysid)
                        || TextUtils.isEmpty(cardPayInfo.cardNum) || TextUtils.isEmpty(cardPayInfo.expDate)
                        || TextUtils.isEmpty(cardPayInfo.bankName) || TextUtils.isEmpty(encodeSeed)
                        || TextUtils.isEmpty(cardPayInfo.obfuscatedId) || TextUtils.isEmpty(cardPayInfo.paymentMedium));
                // Saved when the field set for medium "9", "8" or "6" is complete, or when the
                // wider set including cardType and bankName is complete for any medium. Only the
                // last four digits of the card number go into the stored JSON.
                if ((isAccountPay && cardPayInfo.paymentMedium.equals("9"))
                        || (isPurseCard && cardPayInfo.paymentMedium.equals("8"))
                        || (isCashCard && cardPayInfo.paymentMedium.equals("6"))
                        || (isCreditAndGrant)) {
                    cardDetailInfo = new JSONObject();
                    cardDetailInfo.put("accountNo", cardPayInfo.accountNo);
                    cardDetailInfo.put("usrsysid", cardPayInfo.usrsysid);
                    cardDetailInfo.put("mobile", !TextUtils.isEmpty(cardPayInfo.mobile)
                            ? Common.changePhoneNumber(cardPayInfo.mobile) : "");
                    cardDetailInfo.put("cardType", cardPayInfo.cardType);
                    cardDetailInfo.put("cardNum", Common.getCardTail4Nums(cardPayInfo.cardNum));
                    cardDetailInfo.put("bankCode", cardPayInfo.bankCode);
                    cardDetailInfo.put("bankName", cardPayInfo.bankName);
                    cardDetailInfo.put("seed", encodeSeed);
                    cardDetailInfo.put("expDate", cardPayInfo.expDate);
                    cardDetailInfo.put("savedTime", cardPayInfo.savedTime);
                    cardDetailInfo.put("obfuscatedId", cardPayInfo.obfuscatedId);
                    cardDetailInfo.put("paymentMedium", cardPayInfo.paymentMedium);
                    //保存默认支付卡到本地SharePreperence
                    if (cardPayInfo.paymentMedium.equals("7")) {
                        LocalInfoStore.saveDefaultPayCardMedium7(getApplicationContext(), cardDetailInfo.toString());
                    } else {
                        LocalInfoStore.saveDefaultPayCard(getApplicationContext(), cardDetailInfo.toString());
                    }
                }
            } catch (JSONException e) {
            }
        } else {
            if (isStateMachine) {
                BasicActivity.tempDefaultPayInfo = cardPayInfo;
            }
        }
        return cardPayInfo;
    }

    /**
     * 长按删除绑卡列表条目
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true to consume the long press when removal is barred (pay dialog, unBindCard
        // "0", account entry) or after showing the confirm dialog, and false for the footer or an
        // empty list. Confirming opens password entry with request code 0, after which
        // onActivityResult removes longClickedCard.
        if (pageFrom.equals(DialogPayActivity.class.getSimpleName())) { //绑卡支付弹框时不能删卡
            return true;
        }
        if (pluginConfig != null && !Common.isNullOrEmpty(pluginConfig.unBindCard) && "0".equals(pluginConfig.unBindCard)) { //禁止删除银行卡
            return true;
        }
        if (cardListFooter == view || position < 0 || bindCardList == null || bindCardList.size() <= 0) {
            return false;
        }
        isLongClickingCard = true;
        // Remembered for onActivityResult, which builds the removal request from it once the
        // password page returns.
        longClickedCard = bindCardList.get(position);
        if (!TextUtils.isEmpty(longClickedCard.paymentMedium) && longClickedCard.paymentMedium.equals("9")) { //账户支付
            return true;
        }
        Common.showTwoButtonsDialog(DisplayViewPayActivity.this,
                getResources().getString(R.string.ppplugin_remove_bindcard_prompt),
                getResources().getString(R.string.confirm),
                getResources().getString(R.string.cancel),
                getResources().getColor(R.color.bg_red),
                getResources().getColor(R.color.color_blue_light_3295E8),
                Gravity.CENTER, 60, false,
                new HandleDialogData() {
                    @Override
                    public void handle() {
                        showUnbindPasswordInput();
                    }
                }, new HandleDialogData() {
                    @Override
                    public void handle() {
                    }
                });
        return true;
    }

    /**
     * Dispatches on the request code: 0 removes the long-pressed card with the returned cipher, 1
     * stores a pay token, 2 uploads an entered password, 3 returns from the coupon page, and 4
     * ends risk verification. resultCode is checked only for 4, and codes 0 to 2 need data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && data != null) { //删除绑卡
            acctCipher = data.getStringExtra("keyData");
            String keyId = data.getStringExtra("keyId");
            RemoveBindCardAndUpdateAction.Request removeRequest = new RemoveBindCardAndUpdateAction.Request();
            removeRequest.msgType = "71000680";
            removeRequest.keyId = keyId;
            // The identity source follows the same pageFrom rule as getBindBankCardList.
            if (pageFrom.equals(DialogPayActivity.class.getSimpleName())) {
                removeRequest.accountNo = Common.getUniqueUserInfo(getApplicationContext(), "accountNo");
                removeRequest.customerId = Common.getUniqueUserInfo(getApplicationContext(), "usrsysid");
            } else {
                removeRequest.customerId = UserBasicInfo.USRSYSID;
                removeRequest.accountNo = UserBasicInfo.ACCOUNTNO;
            }
            removeRequest.bankCode = longClickedCard.bankCode;
            removeRequest.bankCardNo = longClickedCard.cardNum;
            removeRequest.acctCipher = acctCipher;
            removeRequest.mode = payMode;
            // An agent merchant id fills both fields; otherwise the plain merchant id is used.
            if (!Common.isNullOrEmpty(WelcomeActivity.agentMerchantId)) {
                removeRequest.agentMID = WelcomeActivity.agentMerchantId;
                removeRequest.merchantId = WelcomeActivity.agentMerchantId;
            } else if (!Common.isNullOrEmpty(WelcomeActivity.merchantId)) {
                removeRequest.merchantId = WelcomeActivity.merchantId;  //商户号
            }
            if (!Common.isNullOrEmpty(WelcomeActivity.merchantUserId)) {
                removeRequest.merchantUserId = WelcomeActivity.merchantUserId;
            }
            NetManager.sendRequest(DisplayViewPayActivity.this, removeRequest, NetManager.TIMEOUT.SLOW,
                    RemoveBindCardAndUpdateAction.Response.class, new NetResponseCallback() {
                        @Override
                        public void onSuccess(final Context context, BaseResponse response) {
                            // On success the bound cards are reloaded without asking for seeds.
                            getBindBankCardList("", false);
                        }

                        @Override
                        public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {
                            DialogUtil.showToast(context, errInfo);
                        }

                        @Override
                        public void onTimeout(final Context context) {
                            DialogUtil.showToast(context, context.getResources().getString(R.string.connect_timeout));
                        }
                    });
        } else if (requestCode == 1 && data != null) {
            payToken = data.getStringExtra("payToken");
        } else if (requestCode == 2 && data != null) { // 上传密码
            String pwdStr = data.getStringExtra("pwdStr");
            String keyId = data.getStringExtra("keyId");
            uploadPassword(pwdStr, keyId);
        } else if (requestCode == 3) {
            // A changed coupon fetches a new code with the coupon ticket through
            // getStrCodeAndToken; the line shows couponValue when present, or else the result of a
            // new coupon query.
            if (isCouponChanged && data != null) {
                isCouponChanged = false;
                String couponValue = data.getStringExtra("couponValue");
                if (!TextUtils.isEmpty(couponValue)) {
                    couponText.setText(couponValue);
                } else {
                    fetchCouponInfo();
                }

                getStrCodeAndToken(tempDefaultPayInfo, true);
            } else if (isCouponChanged) {
                isCouponChanged = false;
                fetchCouponInfo();
            }
        } else if (requestCode == 4) {
            // Only RESULT_OK ends the wait and requests a code; otherwise isRiskVerifyFinish keeps
            // its value, and polling stays paused if it was false.
            if (resultCode == RESULT_OK) {
                isRiskVerifyFinish = true;
                requestPayCode(stringToken);
            }
        }
    }

    /**
     * Formats the static sharedCountdown: 150 gives 2分钟30秒 and 60 gives 60秒. It runs for
     * MSG_UPDATE_COUNTDOWN_TEXT.
     */
    private void updateCountdownText() {
        String cdString;
        if (sharedCountdown > 60) {
            cdString = sharedCountdown / 60 + "分钟" + sharedCountdown % 60 + "秒";
        } else {
            cdString = sharedCountdown + "秒";
        }
        if (cdString != null) {
            countdownText.setText(cdString);
        }
    }

    /**
     * Falls back to the default title when errorMsg is empty; the single button gives up the
     * payment, so confirming any code error ends the page.
     */
    private void showCodeErrorDialog(String errorMsg) {
        String dialogContent = getResources().getString(R.string.pay_code_update_err_default_title);
        if (!Common.isNullOrEmpty(errorMsg)) {
            dialogContent = errorMsg;
        }
        Common.showSingleButtonsDialog(DisplayViewPayActivity.this,
                dialogContent, getResources().getString(R.string.confirm),
                Gravity.CENTER, 30.0F, false,
                new HandleDialogData() {
                    @Override
                    public void handle() {
                        giveUpPay();
                    }
                });
    }

    /**
     * CLEAR_TOP brings back an existing SelectBankCardActivity in the task when there is one, and
     * this page then finishes.
     */
    private void backToSelectBankCard() {
        Intent intent = new Intent(DisplayViewPayActivity.this, SelectBankCardActivity.class);
        intent.putExtra("pageFrom", DisplayViewPayActivity.class.getSimpleName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        DisplayViewPayActivity.this.finish();
    }

    /**
     * Marks the code as used before showing the dialog, so a repeated "0001" answer does not open
     * it again; its button gives up the payment, which resets codeUsed.
     */
    private void showCodeUsedDialog() {
        codeUsed = true; // 已使用
        isPaying = false;
        Common.showSingleButtonsDialog(DisplayViewPayActivity.this,
                getResources().getString(R.string.pay_code_used_dialog_title),
                getResources().getString(R.string.pay_code_used_dialog_dialog_return),
                Gravity.CENTER, 30.0F, false, new HandleDialogData() {
                    @Override
                    public void handle() {
                        giveUpPay();
                    }
                });
    }

    /**
     * 支付成功弹框
     */
    private void showPaySuccessDialog(Context context, String dialogContent, String amount, String origAmount) {
        // Has two forms. With resultState 1 it moves to 2 and shows the cancelable toast dialog,
        // whose cancel goes to onCancel. Otherwise it shows the non-cancelable success dialog: for
        // example, amount "1000" with origAmount "1200" shows the amount in orange and the
        // original struck through, while an empty or "0" amount hides the amount row.
        codeUsed = true;
        isPaying = false;
        if (1 == resultState) {
            resultState = 2;
            String title = getResources().getString(R.string.pay_success_online_dialog_title);
            if (toastDialog == null) {
                toastDialog = new Dialog(this, R.style.POSPassportDialog);
                toastDialog.setContentView(R.layout.dialog_seem_toast);
            }
            toastDialog.setCanceledOnTouchOutside(true);
            toastDialog.setCancelable(true);
            toastDialog.setOnCancelListener(this);
            ((TextView) toastDialog.findViewById(R.id.toast_dialog_content_textview)).setText(title);
            toastDialog.show();
            return;
        }
        if (onlineSuccessDialog == null) {
            onlineSuccessDialog = new Dialog(context, R.style.POSPassportDialog);
        }
        onlineSuccessDialog.setContentView(R.layout.dialog_online_pay_success_control);
        onlineSuccessDialog.setCanceledOnTouchOutside(false);
        onlineSuccessDialog.setCancelable(false);
        WindowManager.LayoutParams attributes = onlineSuccessDialog.getWindow().getAttributes();
        attributes.x = 0;
        attributes.y = -Common.dip2px(context, 30.0F);
        onlineSuccessDialog.onWindowAttributesChanged(attributes);
        TextView contentText = (TextView) onlineSuccessDialog.findViewById(R.id.dialog_content_textview);
        if (!Common.isNullOrEmpty(dialogContent)) {
            contentText.setText(dialogContent);
        }
        topAmountLayout = (LinearLayout) onlineSuccessDialog.findViewById(R.id.top_amount_layout);
        if (!Common.isNullOrEmpty(amount) && !"0".equals(amount)) {
            topAmountLayout.setVisibility(View.VISIBLE);
            amountText = (TextView) onlineSuccessDialog.findViewById(R.id.amount);
            if (!Common.isNullOrEmpty(amount)) {
                amountText.setText("¥" + Common.moneyTran(amount, 1));
                amountText.setTextColor(0xFFE47F4D);
            }
            origAmtText = (TextView) onlineSuccessDialog.findViewById(R.id.origAmt);
            if (!Common.isNullOrEmpty(origAmount) && !origAmount.equals(amount)) {
                origAmtText.setText(" ¥" + Common.moneyTran(origAmount, 1));
                origAmtText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                origAmtText.setVisibility(View.VISIBLE);
            }
        } else {
            topAmountLayout.setVisibility(View.GONE);
        }
        btnControlLayout = (LinearLayout) onlineSuccessDialog.findViewById(R.id.btn_control_layout);
        btnFinishLayout = (LinearLayout) onlineSuccessDialog.findViewById(R.id.btn_finish_layout);
        // Only the finish button row is shown, and its click reaches the dialogFinishButton branch
        // of onClick.
        btnControlLayout.setVisibility(View.GONE);
        btnFinishLayout.setVisibility(View.VISIBLE);
        dialogFinishButton = (Button) onlineSuccessDialog.findViewById(R.id.dialog_btn_finish);
        dialogFinishButton.setOnClickListener(this);
        onlineSuccessDialog.show();
    }

    /**
     * 放弃支付并返回结果
     */
    private void giveUpPay() {
        // Always reports errCode "1000"; the text is pos_pay_status_1000 when a merchant order id
        // was passed in, and param_cancel otherwise.
        currentPayCode = "";
        isPaying = false;
        isActivityPaused = true;
        codeUsed = false;
        if (!Common.isNullOrEmpty(WelcomeActivity.merOrderId)) {
            finishWithStatus("1000", getResources().getString(R.string.pos_pay_status_1000));
            return;
        }
        String errInfo = getResources().getString(R.string.param_cancel);
        currentPayCode = "";
        isPaying = false;
        isActivityPaused = true;
        codeUsed = false;
        finishWithStatus("1000", errInfo);
    }

    /**
     * 删卡前输入支付密码
     */
    private void showUnbindPasswordInput() {
        // Opens password entry in unbind mode, marked as coming from SelectBankCardActivity; the
        // result arrives as request code 0 with keyData and keyId.
        Intent intent = new Intent(this, ActivityInputPayPassword.class);
        intent.putExtra("pageFrom", SelectBankCardActivity.class.getSimpleName());
        intent.putExtra("keyUnbindCard", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens password entry for the card in tempDefaultPayInfo, which must be non-null; the result
     * comes back as request code 2 and goes to uploadPassword.
     */
    private void showPasswordInput() {
        Intent intent = new Intent(this, ActivityInputPayPassword.class);
        intent.putExtra("pageFrom", DisplayViewPayActivity.class.getSimpleName());
        intent.putExtra("paymentMedium", paymentMedium);
        intent.putExtra("bankCode", tempDefaultPayInfo.bankCode);
        intent.putExtra("cardType", tempDefaultPayInfo.cardType);
        intent.putExtra("pwdType", 2);
        intent.putExtra("cardNum", tempDefaultPayInfo.cardNum);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 2);
    }

    /**
     * 查询绑卡列表
     */
    private void getBindBankCardList(String keyId, final Boolean needSeed) {
        // Fetches the bound cards. With needSeed, the cipher and seed flag are sent and the filter
        // is not; without it, cardFilter applies when set. The amount is sent only for payModes
        // "2" and "5".
        GetBindBankCardListAction.Request request = new GetBindBankCardListAction.Request();
        request.msgType = "71000683";
        request.mode = payMode;
        request.keyId = keyId;
        if (pageFrom.equals(DialogPayActivity.class.getSimpleName())) {
            request.accountNo = Common.getUniqueUserInfo(getApplicationContext(), "accountNo");
            request.customerId = Common.getUniqueUserInfo(getApplicationContext(), "usrsysid");
        } else {
            request.customerId = UserBasicInfo.USRSYSID;
            request.accountNo = UserBasicInfo.ACCOUNTNO;
        }
        if (!Common.isNullOrEmpty(WelcomeActivity.merchantId)) {
            request.merchantId = WelcomeActivity.merchantId;
        }
        if (payMode.equals("2") || payMode.equals("5")) {
            request.amount = WelcomeActivity.amount;
        }
        if (needSeed) {
            request.acctCipher = acctCipher;
            request.isNeedSeed = "1";
        } else if (!Common.isNullOrEmpty(WelcomeActivity.cardFilter)) {
            request.filter = WelcomeActivity.cardFilter;
        }
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.SLOW, GetBindBankCardListAction.Response.class,
                new NetResponseCallback() {
                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        // The answer is stored locally, then the list is reloaded from
                        // Common.getAllBindCardInfo. The popup adapter picks it up the next time the
                        // list is opened.
                        Common.saveUpdateBindSeedCardInfo(DisplayViewPayActivity.this, ((GetBindBankCardListAction.Response) response).paymentMediaDetail, null);
                        bindCardList = Common.getAllBindCardInfo(DisplayViewPayActivity.this);
                        refreshBankCardView();
                    }

                    @Override
                    public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {
                        DialogUtil.showToast(context, errInfo);
                    }
                });
    }

    /**
     * Sends the encrypted password with the current stringToken; the input arrives through request
     * 2 or the get.password broadcast. Success triggers an immediate status poll and closes any
     * success dialog; when the answer reports an error, a toast is shown and password entry
     * reopens. Error codes "11111111" and "0001" reopen it too.
     */
    private void uploadPassword(String pwdStr, String keyId) {
        UploadPasswordAction.Request pwdRequest = new UploadPasswordAction.Request();
        pwdRequest.token = stringToken;
        pwdRequest.acctCipher = pwdStr;
        pwdRequest.keyId = keyId;
        pwdRequest.accountNo = UserInfoHelper.getAccountNo();
        pwdRequest.msgType = "79902653";
        NetManager.sendRequest(DisplayViewPayActivity.this, pwdRequest, NetManager.TIMEOUT.SLOW,
                UploadPasswordAction.Response.class, false, new NetResponseCallback() {
                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        final UploadPasswordAction.Response passwordResponse = (UploadPasswordAction.Response) response;
                        handler.sendEmptyMessage(MSG_POLL_STATUS);
                        // 关闭支付成功对话框
                        if (onlineSuccessDialog != null && onlineSuccessDialog.isShowing()) {
                            onlineSuccessDialog.dismiss();
                        }
                        if (passwordResponse.hasError()) {
                            Toast.makeText(DisplayViewPayActivity.this, "密码输入错误了", Toast.LENGTH_LONG).show();
                            showPasswordInput();
                        }
                    }

                    @Override
                    public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {
                        if (errCode.equals("11111111") || errCode.equals("0001")) {
                            Toast.makeText(DisplayViewPayActivity.this, errInfo, Toast.LENGTH_LONG).show();
                            showPasswordInput();
                        }

                    }

                    @Override
                    public void onTimeout(final Context context) {
                        super.onTimeout(context);
                    }
                });
    }

    /**
     * Fetches a new token and code for the given card. The parameter shadows the field, so callers
     * choose the card: tempDefaultPayInfo for the timed and coupon refreshes, the picked entry for
     * a card change. tokenType follows the same mapping as requestPayCode but stays unset when
     * nothing matches, and a selected coupon is sent as ticket.
     */
    private void getStrCodeAndToken(final DefaultPayInfo defaultPayInfo, final boolean canShowLoadingDialog) {
        GetStrCodeAndTokenAction.Request strCodeRequest = new GetStrCodeAndTokenAction.Request();
        strCodeRequest.msgType = "71000686";
        strCodeRequest.customerId = UserBasicInfo.USRSYSID;
        strCodeRequest.accountNo = UserBasicInfo.ACCOUNTNO;
        strCodeRequest.bankCardNo = defaultPayInfo.cardNum;
        strCodeRequest.bankCode = defaultPayInfo.bankCode;
        strCodeRequest.merchantUserId = WelcomeActivity.merchantUserId;
        strCodeRequest.acctCipher = acctCipher;
        strCodeRequest.mobileNo = UserBasicInfo.MOBILE;
        strCodeRequest.amountWithoutPIN = "1000";
        strCodeRequest.merchantId = WelcomeActivity.merchantId;
        if (!Common.isNullOrEmpty(WelcomeActivity.merOrderId)) { // 透传mOrderId
            strCodeRequest.merOrderId = WelcomeActivity.merOrderId;
        }
        if (!Common.isNullOrEmpty(WelcomeActivity.notifyUrl)) {
            strCodeRequest.notifyUrl = WelcomeActivity.notifyUrl;
        }
        if (!TextUtils.isEmpty(defaultPayInfo.paymentMedium) && defaultPayInfo.paymentMedium.equals("9")) { //账户支付
            strCodeRequest.tokenType = "1";
        } else if (!TextUtils.isEmpty(defaultPayInfo.paymentMedium) && defaultPayInfo.paymentMedium.equals("8")) {
            if (!TextUtils.isEmpty(defaultPayInfo.bankCode) && defaultPayInfo.bankCode.equals("9901")) {
                strCodeRequest.tokenType = "5"; //快捷余额支付
            } else {
                DialogUtil.showToast(getApplicationContext(), getResources().getString(R.string.ppplugin_dialog_purse_bankcode_error));
            }
        } else if (!TextUtils.isEmpty(defaultPayInfo.paymentMedium) && "6".equals(defaultPayInfo.paymentMedium)) { //现金卡支付
            strCodeRequest.tokenType = "4";
        } else {
            if (defaultPayInfo.cardType.equals("1") || defaultPayInfo.cardType.equalsIgnoreCase("c")) {
                strCodeRequest.tokenType = "2";
            } else if (defaultPayInfo.cardType.equals("0") || defaultPayInfo.cardType.equalsIgnoreCase("d")) {
                strCodeRequest.tokenType = "3";
            }
        }

        // selectedCouponIndex must lie within enableCoupons whenever it is not -1.
        if (selectedCouponIndex != -1) {
            if (enableCoupons != null && !TextUtils.isEmpty(enableCoupons.get(selectedCouponIndex).couponNo)) {
                strCodeRequest.ticket = enableCoupons.get(selectedCouponIndex).couponNo;
            }
        }

        NetManager.sendRequest(this, strCodeRequest, NetManager.TIMEOUT.SLOW,
                GetStrCodeAndTokenAction.Response.class, canShowLoadingDialog, new NetResponseCallback() {

                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        GetStrCodeAndTokenAction.Response strCodeResponse = (GetStrCodeAndTokenAction.Response) response;
                        // Only "0000" changes anything here; other answers are dropped, and errors
                        // show a toast.
                        if (strCodeResponse.errCode.equals("0000")) {
                            // The new token is the one that requestPayCode, uploadPassword and the
                            // status poll use from now on.
                            stringToken = strCodeResponse.token;
                            ArrayList cardList = strCodeResponse.paymentMediaDetail;
                            // Card details are stored locally only outside state-machine mode.
                            if (!BasicActivity.isStateMachine && cardList != null) {
                                Common.saveUpdateBindSeedCardInfo(DisplayViewPayActivity.this, cardList, strCodeResponse.defaultPayCard);
                            }
                            if (defaultPayInfo != null) {
                                BasicActivity.tempDefaultPayInfo = defaultPayInfo;
                                paymentMedium = defaultPayInfo.paymentMedium;
                            }
                            bankCardLogo.setImageResource(Common.getBankImg(defaultPayInfo.bankName));
                            String cardTailStr = "(" + Common.getCardTail4Nums(defaultPayInfo.cardNum) + ")";
                            String cardType = defaultPayInfo.cardType;
                            // Unknown card types show the credit label here, while
                            // refreshBankCardView falls back to text_add_bank_card.
                            String cardTypeDes = getResources().getString(R.string.ppplugin_add_card_supportcard_credit);
                            if (cardType.equals("1") || cardType.equalsIgnoreCase("c")) {
                                cardTypeDes = getResources().getString(R.string.ppplugin_add_card_supportcard_credit);
                            } else if (cardType.equals("0") || cardType.equalsIgnoreCase("d")) { //"0"||"D"储蓄卡
                                cardTypeDes = getResources().getString(R.string.ppplugin_add_card_supportcard_debit);
                            } else if (cardType.equals("8")) { //"8"全民花
                                cardTypeDes = "全民花";
                            }

                            if (!TextUtils.isEmpty(paymentMedium) && paymentMedium.equals("9")) {
                                bankNameText.setText(getResources().getString(R.string.ppplugin_accountpay_prompt));
                                // accountBalance must not be null for trim().
                                if (!Common.isNullOrEmpty(accountBalance.trim())) {
                                    bankNameText.append("(¥" + Common.moneyTran(accountBalance, 1) + ")");
                                }
                                bankCardLogo.setImageResource(R.drawable.qmf_icon);
                            } else {
                                bankNameText.setText(defaultPayInfo.bankName + cardTypeDes + cardTailStr);
                            }
                            // 关闭银行卡列表
                            if (cardListPopup != null && cardListPopup.isShowing()) {
                                cardListPopup.dismiss();
                            }
                            // Recorded so that the next popup marks this card.
                            selectedCardNum = defaultPayInfo.cardNum;

                            // 设置成功交易码
                            showPayCode(strCodeResponse.sn, strCodeResponse.invalidTime);
                            showBarcodeAndQr(strCodeResponse.sn);
                        }
                    }

                    @Override
                    public void onError(Context context, String errCode, String errInfo, BaseResponse response) {
                        DialogUtil.showToast(context, errInfo);
                    }
                });
    }


    /**
     * Loads the value for the password-less hint; an empty freeMPin becomes "0", which hides it.
     * Errors are ignored, so the earlier value stays.
     */
    private void getUserPasswordThreshold() {
        GetUserFreePasswordThreshold.Request thresholdRequest = new GetUserFreePasswordThreshold.Request();
        thresholdRequest.userCode = UserBasicInfo.USRSYSID;
        thresholdRequest.msgType = "71000645";
        NetManager.sendRequest(DisplayViewPayActivity.this, thresholdRequest, NetManager.TIMEOUT.SLOW,
                GetUserFreePasswordThreshold.Response.class, false, new NetResponseCallback() {
                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        GetUserFreePasswordThreshold.Response thresholdResponse = (GetUserFreePasswordThreshold.Response) response;
                        if (TextUtils.isEmpty(thresholdResponse.freeMPin)) {
                            passwordLessAmt = "0";
                        } else {
                            passwordLessAmt = thresholdResponse.freeMPin;
                        }
                        refreshPwdLessAmt();
                    }

                    @Override
                    public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {

                    }

                    @Override
                    public void onTimeout(final Context context) {
                        super.onTimeout(context);
                    }
                });
    }

    /**
     * 查询验密方式及支付交易状态
     */
    private void fetchPwdFlagAndOrderStatus() {
        // Runs one status query for stringToken and orderId. checkType "0", or any bizType when
        // checkType is absent, opens password entry once; checkType "1" opens risk verification
        // once. orderState "1" opens the result page and "2" requests a new code, each at most
        // once through isEnterPayResult, and "3" shows the paying loading dialog. Errors are
        // ignored, and the cycle retries after statusPollDelay.
        GetSnAndPasswordStatusAction.Request statusRequest = new GetSnAndPasswordStatusAction.Request();
        statusRequest.token = stringToken;
        statusRequest.orderId = orderId;
        statusRequest.msgType = "79901653";
        NetManager.sendRequest(DisplayViewPayActivity.this, statusRequest, NetManager.TIMEOUT.SLOW,
                GetSnAndPasswordStatusAction.Response.class, false, new NetResponseCallback() {
                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        GetSnAndPasswordStatusAction.Response statusResponse = (GetSnAndPasswordStatusAction.Response) response;
                        if (!TextUtils.isEmpty(statusResponse.checkType)) {
                            if (statusResponse.checkType.equals("0") && !isPwdVerified) {
                                isPwdVerified = true;
                                // A running NFC page has its channel restarted before password
                                // entry opens.
                                if (Common.isActivityNFCPayRun(DisplayViewPayActivity.this)) {
                                    AppInitializer.getInstance().restartNfcChannel();
                                }
                                showPasswordInput();
                            } else if (statusResponse.checkType.equals("1") && !isRiskVerifyDone) {
                                isRiskVerifyDone = true;
                                if (TextUtils.isEmpty(statusResponse.cardPhone)) { // 没有预留手机号
                                    // Polling and timed code requests pause until request 4
                                    // returns RESULT_OK.
                                    isRiskVerifyFinish = false;
                                    Intent intent = new Intent(DisplayViewPayActivity.this, ActivityModifyPhoneNumber.class);
                                    intent.putExtra("cardNum", statusResponse.bankCardNo);
                                    intent.putExtra("dcType", statusResponse.dcType);
                                    Log.d("ddebug", "respData.bankCardNo = " + statusResponse.bankCardNo);
                                    startActivityForResult(intent, 4);
                                } else { // 有手机号
                                    // With a phone on file the SMS page opens, and
                                    // isRiskVerifyFinish is then set by the risk verify broadcast
                                    // or by the request 4 result.
                                    Intent intent = new Intent(DisplayViewPayActivity.this, ActivityPayCodeRiskVerifySmsCode.class);
                                    intent.putExtra("cardPhoneNum", statusResponse.cardPhone);
                                    intent.putExtra("cardNum", statusResponse.bankCardNo);
                                    intent.putExtra("stringToken", stringToken);
                                    intent.putExtra("dcType", statusResponse.dcType);
                                    startActivityForResult(intent, 4);
                                }
                            }
                        } else if (!TextUtils.isEmpty(statusResponse.bizType) && !isPwdVerified) {
                            isPwdVerified = true;
                            if (Common.isActivityNFCPayRun(DisplayViewPayActivity.this)) {
                                AppInitializer.getInstance().restartNfcChannel();
                            }
                            showPasswordInput();
                        }
                        Log.d("test", "fetchPwdFlagAndOrderStatus isEnterPayResult = " + isEnterPayResult);
                        if (!TextUtils.isEmpty(statusResponse.orderState) && statusResponse.orderState.equals("1") && !isEnterPayResult) {
                            isEnterPayResult = true;
                            AppInitializer.getInstance().release();
                            DialogUtil.cancelLoading();
                            Intent intent = new Intent(DisplayViewPayActivity.this, ActivityPayResult.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("orderState", "1");
                            intent.putExtra("orderAmt", statusResponse.amount);
                            intent.putExtra("totalamt", statusResponse.totalAmt);
                            intent.putExtra("bankName", statusResponse.issBankName);
                            intent.putExtra("orderId", statusResponse.orderId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            handler.removeMessages(MSG_POLL_STATUS);
                            DisplayViewPayActivity.this.finish();
                        } else if (!TextUtils.isEmpty(statusResponse.orderState) && "2".equals(statusResponse.orderState) && !isEnterPayResult) {
                            AppInitializer.getInstance().release();
                            isEnterPayResult = true;
                            DialogUtil.cancelLoading();
                            Log.d("test123", "fetchPwdFlagAndOrderStatus orderState 2 ---isRiskVerifyFinish = " + isRiskVerifyFinish);
                            requestPayCode(stringToken);
                        } else if (!TextUtils.isEmpty(statusResponse.orderState) && "3".equals(statusResponse.orderState)) {
                            // 在交易中状态显示loading
                            DialogUtil.showLoading(DisplayViewPayActivity.this, getResources().getString(R.string.pay_code_order_state_paying_loading_title), false);
                        }
                    }

                    @Override
                    public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {

                    }

                    @Override
                    public void onTimeout(final Context context) {
                        super.onTimeout(context);
                    }
                });
    }

    /**
     * 查询优惠券数量
     */
    private void fetchCouponInfo() {
        // Loads page 1 with up to 50 coupons of status "0|1|2" and replaces the static enabled,
        // used and expired lists in BasicActivity. A list is cleared when its record count is
        // empty or the list is null. The coupon line then shows the enabled count or is hidden,
        // and onCouponsLoaded runs.
        GetCouponInfoAction.Request couponRequest = new GetCouponInfoAction.Request();
        couponRequest.msgType = "71000646";
        couponRequest.channelId = Common.pluginChannel;
        couponRequest.status = "0|1|2";
        couponRequest.startPage = "1";
        couponRequest.pageSize = "50";
        NetManager.sendRequest(DisplayViewPayActivity.this, couponRequest, NetManager.TIMEOUT.SLOW,
                GetCouponInfoAction.Response.class, false, new NetResponseCallback() {
                    @Override
                    public void onSuccess(final Context context, BaseResponse response) {
                        final GetCouponInfoAction.Response couponResponse = (GetCouponInfoAction.Response) response;
                        if (!TextUtils.isEmpty(couponResponse.errCode) && couponResponse.errCode.equals("0000")) {
                            ArrayList couponList = couponResponse.enableCoupons;
                            // Calling clear() needs the current static list to be non-null.
                            if (Common.isNullOrEmpty(couponResponse.enableRecords) || couponList == null) {
                                BasicActivity.enableCoupons.clear();
                            } else {
                                BasicActivity.enableCoupons = couponList;
                            }
                            couponList = couponResponse.usedCoupons;
                            if (Common.isNullOrEmpty(couponResponse.usedRecords) || couponList == null) {
                                BasicActivity.usedCoupons.clear();
                            } else {
                                BasicActivity.usedCoupons = couponList;
                            }
                            couponList = couponResponse.expiredCoupons;
                            if (Common.isNullOrEmpty(couponResponse.expiredRecords) || couponList == null) {
                                BasicActivity.expiredCoupons.clear();
                            } else {
                                BasicActivity.expiredCoupons = couponList;
                            }

                            if (BasicActivity.enableCoupons != null && BasicActivity.enableCoupons.size() > 0) {
                                couponText.setVisibility(View.VISIBLE);
                                couponMoreIcon.setVisibility(View.VISIBLE);
                                String couponLabel = String.format(getResources().getString(R.string.format_num_coupon), BasicActivity.enableCoupons.size());
                                couponText.setText(couponLabel);

                            } else {
                                couponText.setVisibility(View.INVISIBLE);
                                couponMoreIcon.setVisibility(View.INVISIBLE);
                            }
                            onCouponsLoaded();
                        }
                    }

                    @Override
                    public void onError(final Context context, String errCode, String errInfo, BaseResponse response) {
                        DialogUtil.showToast(context, errInfo);
                    }

                    @Override
                    public void onTimeout(final Context context) {
                        DialogUtil.showToast(context, context.getResources().getString(R.string.connect_timeout));
                    }
                });
    }
}
