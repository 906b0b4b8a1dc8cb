/*
 * Shows a KeypadView as a full-width, content-height strip anchored to the bottom of the window,
 * and declares the broadcast action, extra keys and event codes used for keypad events, plus the
 * value that marks six digits entered; onCreate keeps no state of its own.
 */
package com.chinaums.securitykeypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 安全密码键盘页面：承载 KeypadView，按键事件以本地广播发出，输满六位后关闭。
 */
public class SecurityKeypad extends Activity {
	/** 键盘事件的本地广播 */
	public static final String ACTION_KEYPAD_EVENT = "com.chinaums.securitykeypad.ACTION_KEYPAD_EVENT";
	/** 事件类型：EVENT_CLICK、EVENT_DELETE 或 EVENT_FINISH */
	public static final String EXTRA_EVENT_TYPE = "eventType";
	/** 点击和删除事件带的当前密码位数 */
	public static final String EXTRA_RESULT = "result";

	public static final int EVENT_CLICK = 1;
	public static final int EVENT_DELETE = 2;
	public static final int EVENT_FINISH = 3;

	/** ClickPad 在输满六位时的返回值 */
	public static final int RESULT_FINISHED = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 键盘放在屏幕底部
		setContentView(new KeypadView(this), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}
}
