/*
 * Shows the scan-code payment page in a WebView and reports how it ended as a result Bundle sent
 * back through QuickPayService. onCreate checks the extra_args Bundle, first with checkIntentParam
 * and then with a null-or-empty test on six fields. It then builds the page URL from those fields
 * and loads it; bad input ends the activity with errCode 2000. Navigation is limited to a
 * per-environment list of URL prefixes. The return button and the back key both call
 * returnCachedResult, which prefers the result PayResultCallback cached from the page and falls
 * back to errCode 1000.
 */
package com.chinaums.pppay.quickpay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.pppay.AppEnvironment;
import com.chinaums.pppay.BasicActivity;
import com.chinaums.pppay.R;
import com.chinaums.pppay.app.EnvironmentConfig;
import com.chinaums.pppay.quickpay.service.QuickPayService;
import com.chinaums.pppay.util.Common;
import com.chinaums.pppay.util.StringUtil;

/**
 * 扫码界面，展示webview
 */
public class ScanCodePayWebViewActivity extends BasicActivity {

    private Bundle extraArgs;
    ScanCodePayWebView webView;
    ImageView returnButton;
    TextView titleView;
    // 扫码交易地址
    private String scanCodeUrl = "";
    private String merchantUserId = "";
    public String mobile = "";
    /**
     * These three are public static, so they are shared by every instance and readable from other
     * classes. Each onCreate that gets past checkIntentParam overwrites them from extra_args, even
     * when the six-field check that follows then fails.
     */
    public static String merchantId ;
    public static String bundleName;
    public static String callerAppName;

    /**
     * Handles no message; it exists only to be passed to webView.init.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // 当前不处理任何消息
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    /**
     * Reuses the cached page result only when errCode and errInfo are both present and non-empty.
     * A null cache (sendResultToJs not yet called), or a present errCode with an empty errInfo,
     * falls back to errCode 1000 with the pos_pay_status_1000 text.
     */
    private void returnCachedResult() {
        Bundle cachedResult = PayResultCallback.getResultBundle();
        if (cachedResult != null && cachedResult.containsKey("errCode") && cachedResult.containsKey("errInfo")
                && !TextUtils.isEmpty(cachedResult.getString("errCode"))
                && !TextUtils.isEmpty(cachedResult.getString("errInfo"))) {
            finishWithResult(cachedResult);
        } else {
            Bundle defaultResult = new Bundle();
            defaultResult.putString("errCode", "1000");
            defaultResult.putString("errInfo", getResources().getString(R.string.pos_pay_status_1000));
            finishWithResult(defaultResult);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scancode_pay_webview);

        // Passed to webView.init as false; nothing in onCreate changes it.
        boolean operationPermission = false;

        returnButton = (ImageView)findViewById(R.id.uptl_return);
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				    returnCachedResult();
				}
		});

        titleView = (TextView)findViewById(R.id.uptl_title);
        //加载url链接的webView
        webView = (ScanCodePayWebView)findViewById(R.id.web_view);
        webView.init(handler, operationPermission,this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even an expired one,
        // and goes to the network only otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setSavePassword(false);

        String ua = webSettings.getUserAgentString();
        // Appends a plugin tag and the app version to the default user agent, e.g. "<default UA>
        // qmf_pp_pay_unify_plugin/<versionName>".
        webSettings.setUserAgentString(ua + " qmf_pp_pay_unify_plugin/" + EnvironmentConfig.getVersionName());

        // Replaces the fixed title set at the end of onCreate whenever the page reports a
        // non-empty one.
        webView.setChromeClient(new TitleChromeClient());

        // Only URLs matching a listed prefix for the current environment may load here. Returning
        // true stops the WebView from loading the URL, while super returns false and lets it load.
        // The start URL given to loadUrl does not pass through this method; checkIntentParam
        // checks it against the same lists, so a prefix added in one place has to be added in the
        // other.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(Common.currentEnvironment.equals(AppEnvironment.Env.CURRENT)){
                    /**
                     * 白名单
                     */
                    if(!StringUtil.isSpecifiedUrl(url, "https://mpos.payhub.example/bills/")
                            && !StringUtil.isSpecifiedUrl(url, "https://qr.merchantpay.example/bills/")
                            && !StringUtil.isSpecifiedUrl(url, "https://qr.merchantpay.example/netpay-portal/")
                            && !StringUtil.isSpecifiedUrl(url, "https://qr-test1.merchantpay.example/")
                            && !StringUtil.isSpecifiedUrl(url, "https://qr.95516.com/")){
                        // 不在白名单内的地址不加载
                        return true;
                    }
                }else if(!StringUtil.isSpecifiedUrl(url, "http://pay.devhost.example/bills/")
                        &&!StringUtil.isSpecifiedUrl(url, "https://qr-test1.merchantpay.example/")
                        &&!StringUtil.isSpecifiedUrl(url, "http://npf.devhost.example/bills/")
                        &&!StringUtil.isSpecifiedUrl(url, "https://qr-test2.merchantpay.example/")){
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        if (getIntent().getBundleExtra("extra_args") != null) {
            extraArgs = getIntent().getBundleExtra("extra_args");
            // A false return means checkIntentParam has already called finishWithResult, so
            // onCreate just returns and the title is never set.
            if (!checkIntentParam(extraArgs)) {
                return;
            }
            scanCodeUrl = extraArgs.getString("scanCodeUrl");
            merchantUserId = extraArgs.getString("merchantUserId");
            mobile = extraArgs.getString("mobile");
            merchantId = extraArgs.getString("merchantId");
            bundleName = extraArgs.getString("bundleName");
            callerAppName = extraArgs.getString("callerAppName");
            // checkIntentParam requires only scanCodeUrl, merchantUserId and mobile; this second
            // test also rejects a missing merchantId, bundleName or callerAppName, and appends
            // Common.printBundle(extraArgs) to errInfo.
            if(Common.isNullOrEmpty(scanCodeUrl) || Common.isNullOrEmpty(merchantUserId)
                    || Common.isNullOrEmpty(mobile) || Common.isNullOrEmpty(merchantId)
                    || Common.isNullOrEmpty(bundleName) || Common.isNullOrEmpty(callerAppName)) {
                Bundle b = new Bundle();
                b.putString("errCode", "2000");
                b.putString("errInfo", getResources().getString(R.string.param_fault) + Common.printBundle(extraArgs));
                finishWithResult(b);
            } else {
                String url = scanCodeUrl + "&merchantUserId=" + merchantUserId+"&mobile="+mobile+
                        "&merchantId="+merchantId+"&bundleName="+bundleName+"&callerAppName="+callerAppName;
                webView.loadUrl(url);
            }
        } else {
            // With no extra_args at all, the result is errCode 2000 with only the param_fault
            // text.
            Bundle b = new Bundle();
            b.putString("errCode", "2000");
            b.putString("errInfo", getResources().getString(R.string.param_fault));
            finishWithResult(b);
        }
        // Runs on every path except the early return above, including after finishWithResult has
        // already called finish().
        titleView.setText(getResources().getString(R.string.enter_scancode_web_page_title));
    }

    /**
     * Mirrors non-empty page titles into the header TextView.
     */
    protected final class TitleChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if(!Common.isNullOrEmpty(title)){
                titleView.setText(title);
            }
        }
    }

    /**
     * Returns true only when all of these hold: functioncode is 1001, which is also the default
     * when the key is absent; scanCodeUrl, merchantUserId and mobile are non-empty; and
     * scanCodeUrl matches a prefix for the current environment. Every false return has already
     * called finishWithResult with errCode 2000 and param_fault plus the printed Bundle, so the
     * caller only needs to stop.
     */
    private boolean checkIntentParam(Bundle bundle){
        Bundle b = new Bundle();
        String param = Common.printBundle(bundle);
        switch (bundle.getInt("functioncode", 1001)){
            case 1001:
                if(bundle.containsKey("scanCodeUrl") && bundle.containsKey("merchantUserId") && bundle.containsKey("mobile") && !TextUtils.isEmpty(bundle.getString("scanCodeUrl")) && !TextUtils.isEmpty(bundle.getString("merchantUserId")) && !TextUtils.isEmpty(bundle.getString("mobile"))){
                    // Same prefix lists as the WebViewClient above, here applied to the start URL.
                    if(Common.currentEnvironment.equals(AppEnvironment.Env.CURRENT)){
                        if(!StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://mpos.payhub.example/bills/")
                        &&!StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://qr.merchantpay.example/bills/")
                                && !StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://qr.merchantpay.example/netpay-portal/")
                                && !StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://qr-test1.merchantpay.example/")
                                && !StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://qr.95516.com/")){
                            b.putString("errCode", "2000");
                            b.putString("errInfo", getResources().getString(R.string.param_fault) + param);
                            finishWithResult(b);
                            return false;
                        }
                    }else {
                        if(!StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "http://pay.devhost.example/bills/")
                                && !StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://qr-test1.merchantpay.example/")
                                && !StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "http://npf.devhost.example/bills/")
                                && !StringUtil.isSpecifiedUrl(bundle.getString("scanCodeUrl"), "https://qr-test2.merchantpay.example/")){
                            b.putString("errCode", "2000");
                            b.putString("errInfo", getResources().getString(R.string.param_fault) + param);
                            finishWithResult(b);
                            return false;
                        }
                    }
                }else{
                    b.putString("errCode", "2000");
                    b.putString("errInfo", getResources().getString(R.string.param_fault) + param);
                    finishWithResult(b);
                    return false;
                }
                break;
            // Any other function code, e.g. 1000, is rejected here.
            default:
                b.putString("errCode", "2000");
                b.putString("errInfo", getResources().getString(R.string.param_fault) + param);
                finishWithResult(b);
                return false;
        }
        return true;
    }

    /**
     * Hands the result to QuickPayService through startService; its onStartCommand passes the
     * EXTRA_PAY_RESULT Bundle to the listener registered there. Then the activity closes.
     */
    private void finishWithResult(Bundle bundle) {
        Intent serviceIntent = new Intent(this, QuickPayService.class);
        serviceIntent.putExtra(QuickPayService.EXTRA_PAY_RESULT, bundle);
        startService(serviceIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and never navigates WebView history; like the return button, it
        // ends the activity with the cached or default result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                returnCachedResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
