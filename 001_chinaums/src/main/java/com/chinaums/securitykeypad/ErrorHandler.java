/*
 * Handles a keypad error code by logging it under "SecurityKeypad", showing it in a short toast
 * and then finishing the keypad's activity.
 */
package com.chinaums.securitykeypad;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.chinaums.pppay.R;

/**
 * 密码键盘出错时记录错误码、提示用户并关闭键盘
 */
public final class ErrorHandler {
	private static final String TAG = "SecurityKeypad";

	private ErrorHandler() {
	}

	public static void handle(Activity activity, int errorCode) {
		Log.e(TAG, "keypad error " + errorCode);
		Toast.makeText(activity, activity.getString(R.string.keypad_error, errorCode),
				Toast.LENGTH_SHORT).show();
		activity.finish();
	}
}
