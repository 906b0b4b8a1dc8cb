/*
 * Sends a BaseRequest to the backend and delivers the parsed reply on the main thread. sendRequest
 * optionally shows a loading dialog, then starts a new thread for each call. That thread
 * serializes the request with Gson, posts it, and parses the body as responseClass. It then posts
 * one Runnable to the main Looper, which closes the dialog and calls exactly one callback.
 */
package com.chinaums.pppay.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chinaums.pppay.net.NetResponseCallback;
import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.util.DialogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 后台请求：请求对象转 JSON，在工作线程 POST 到 EnvironmentConfig 的后台地址，应答 JSON 转成应答类，
 * 在主线程回调："0000" 走 onSuccess，其他码走 onError，读超时走 onTimeout，连接失败走 onError(ERR_CONNECT)
 */
public class NetManager {
    private static final String TAG = "NetManager";
    /** 连接失败时的错误码 */
    public static final String ERR_CONNECT = "9999";
    private static final String CONNECT_ERROR_INFO = "网络连接失败，请检查网络后重试";
    private static final String LOADING_TEXT = "正在加载...";
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * One Gson instance is shared by all worker threads; Gson instances are thread-safe for toJson
     * and fromJson.
     */
    private static final Gson gson = new Gson();

    public enum TIMEOUT {
        SLOW(30000);

        /**
         * Default read timeout in milliseconds; the connect timeout is always CONNECT_TIMEOUT.
         */
        final int readTimeout;

        TIMEOUT(int readTimeout) {
            this.readTimeout = readTimeout;
        }
    }

    /**
     * 请求期间显示加载框
     */
    public static void sendRequest(Context context, BaseRequest request, TIMEOUT timeout,
            Class<? extends BaseResponse> responseClass, NetResponseCallback callback) {
        sendRequest(context, request, timeout, responseClass, true, callback);
    }

    public static void sendRequest(final Context context, final BaseRequest request, final TIMEOUT timeout,
            final Class<? extends BaseResponse> responseClass, final boolean showLoading,
            final NetResponseCallback callback) {
        if (showLoading) {
            DialogUtil.showLoading(context, LOADING_TEXT, false);
        }
        // Bound to the main Looper, so callbacks run on the UI thread whichever thread called
        // sendRequest.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                BaseResponse response = null;
                boolean timedOut = false;
                try {
                    // Gson returns null for an empty body, which then takes the connection-error
                    // path. An HTTP error status, other IOException or malformed JSON ends the
                    // same way.
                    response = gson.fromJson(post(gson.toJson(request), timeout), responseClass);
                } catch (SocketTimeoutException e) {
                    timedOut = true;
                } catch (IOException | JsonParseException e) {
                    Log.e(TAG, "request " + request.msgType + " failed", e);
                }
                // Copied to final locals because the anonymous Runnable can capture only final or
                // effectively final variables.
                final BaseResponse answer = response;
                final boolean isTimeout = timedOut;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showLoading) {
                            DialogUtil.cancelLoading();
                        }
                        // Checks run in order: a timeout first, then a null reply, and only a
                        // parsed reply is split by errCode "0000".
                        if (isTimeout) {
                            callback.onTimeout(context);
                        } else if (answer == null) {
                            callback.onError(context, ERR_CONNECT, CONNECT_ERROR_INFO, null);
                        } else if ("0000".equals(answer.errCode)) {
                            callback.onSuccess(context, answer);
                        } else {
                            callback.onError(context, answer.errCode, answer.errInfo, answer);
                        }
                    }
                });
            }
        }).start();
    }

    private static String post(String json, TIMEOUT timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(EnvironmentConfig.getBackendUrl()).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            // When the pppay.backend.timeout property is set, it replaces the enum's value for
            // every request.
            conn.setReadTimeout(EnvironmentConfig.getReadTimeout(timeout.readTimeout));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs whether the write or the read succeeds or throws.
            conn.disconnect();
        }
    }
}
