/*
 * Keeps the application Context in a static field for code that has no Context of its own, such as
 * WelcomeActivity.sendPayResult. A lazily created singleton tracks whether the NFC channel is
 * open. init must run before getContext returns non-null.
 */
package com.chinaums.pppay.app;

import android.content.Context;
import android.util.Log;

/**
 * 插件初始化：保存应用 Context，管理 NFC（HCE）通道。本插件没有真实的 NFC 服务，通道只是一个状态
 */
public class AppInitializer {
    private static final String TAG = "AppInitializer";
    private static AppInitializer instance;
    private static Context appContext;
    private boolean nfcChannelOpen;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        getInstance();
    }

    public static AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public void restartNfcChannel() {
        // Releasing first means a restart logs a release only when the channel was already open.
        release();
        nfcChannelOpen = true;
        Log.d(TAG, "nfc channel restarted");
    }

    public void release() {
        if (nfcChannelOpen) {
            nfcChannelOpen = false;
            Log.d(TAG, "nfc channel released");
        }
    }
}
