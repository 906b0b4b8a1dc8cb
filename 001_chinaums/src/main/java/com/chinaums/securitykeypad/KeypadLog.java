/*
 * Sends keypad debug messages to Android's log at debug level.
 */
package com.chinaums.securitykeypad;

import android.util.Log;

/**
 * 密码键盘的调试日志
 */
public final class KeypadLog {
	private KeypadLog() {
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
