/*
 * Draws a 3-by-4 grid of twelve key bitmaps, a third of the screen tall, and turns taps into
 * native keypad calls. Each layout pass sets the cell size, and each draw passes every bitmap with
 * its index to NatvieHelper before drawing it, dimming the key held down. A touch down marks the
 * key under the finger. A touch up in the same cell vibrates, calls the native helper and reports
 * the result through local broadcasts, finishing the activity when the result is RESULT_FINISHED.
 * Detaching the view recycles the bitmaps.
 */
package com.chinaums.securitykeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

final class KeypadView extends View {
	private static final String TAG_STRING = "NativeView";
	private Bitmap[] bitmaps = new Bitmap[12];
	/**
	 * pressedIndex is -1 when no key is held; onDraw dims the cell whose index matches it.
	 */
	private int touchX, touchY, downX, downY, downColumn, downRow, upX, upY,
			pressedIndex = -1;
	/**
	 * marginX is 10 only for the first onLayout, which zeroes both margins after sizing the cells,
	 * so later layouts and touches use a margin of 0.
	 */
	private int cellWidth = 0, cellHeight = 0, marginX = 10, marginY = 0;

	private int screenWidth, screenHeight;

	private static final int BITMAP_WIDTH = 250, BITMAP_HEIGHT = 112;

	private Activity activity = null;

	// 暗色 亮色 逐渐调暗
	private float[] dimColorMatrix = new float[] { 0.9F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			0.9F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9F, 0.0F, 0.0F, 0.0F, 0.0F,
			0.0F, 1.0F, 0.0F };
	private ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
			dimColorMatrix);

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Rect sourceRect = new Rect(0, 0, BITMAP_WIDTH, BITMAP_HEIGHT);
	private Rect destRect = new Rect(0, 0, cellWidth, cellHeight);

	private Vibrator vibrator = null;

	private int backgroundColor = 0xDDDDDDFF;

	/**
	 * The context must be an Activity; any other context throws ClassCastException at the cast
	 * below.
	 */
	public KeypadView(Context context) {
		super(context);

		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels; // 屏幕高度（像素）

		paint.setColorFilter(colorFilter);

		this.activity = (Activity) context;

		if (activity != null) {
			this.vibrator = (Vibrator) activity
					.getSystemService(Context.VIBRATOR_SERVICE);
		}

		for (int i = 0; i < 12; i++) {
			if (bitmaps[i] == null) {
				bitmaps[i] = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT,
						Bitmap.Config.RGB_565);
			}
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		KeypadLog.debug(TAG_STRING, "onMeasure mScreenWidth=" + screenWidth
				+ ", mScreenHeight=" + screenHeight);
		// Fills the full screen width and a third of its height, whatever the parent offers; for
		// example, 1080x1920 gives 1080x640.
		setMeasuredDimension(screenWidth, screenHeight / 3);
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		// With a 1080x640 view on the first pass, cellWidth = (1080 - 20) / 3 = 353 and cellHeight
		// = 640 / 4 = 160.
		cellWidth = (getWidth() - marginX * 2) / 3;
		cellHeight = (getHeight() - marginY * 2) / 4;

		sourceRect.left = 0;
		sourceRect.top = 0;
		sourceRect.right = BITMAP_WIDTH;
		sourceRect.bottom = BITMAP_HEIGHT;

		destRect.left = 0;
		destRect.top = 0;
		destRect.right = cellWidth;
		destRect.bottom = cellHeight;

		marginX = 0;
		marginY = 0;

		super.onLayout(changed, left, top, right, bottom);
		KeypadLog.debug(TAG_STRING, "BITMAP_WIDTH = " + cellWidth + ", BITMAP_HEIGHT = "
				+ cellHeight);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		int renderRet = 0;

		canvas.drawColor(backgroundColor); // 配置背景色

		sourceRect.left = 0;
		sourceRect.top = 0;
		sourceRect.right = BITMAP_WIDTH;
		sourceRect.bottom = BITMAP_HEIGHT;

		destRect.left = 0;
		destRect.top = 0;
		destRect.right = cellWidth;
		destRect.bottom = cellHeight;

		// A nonzero return from the native render is handed to ErrorHandler, but the bitmap is
		// still drawn.
		for (int i = 0; i < 12; i++) {
			renderRet = NatvieHelper.RenderBitmap(bitmaps[i], i);
			if (renderRet != 0) {
				ErrorHandler.handle(activity, renderRet);
			}

			// Key i sits at column i % 3 and row i / 3, with a 1-pixel gap between cells; for
			// example, i = 5 with 353x160 cells gives left 708 and top 161.
			destRect.left = marginX + (cellWidth + 1) * (i % 3);
			destRect.top = marginY + (cellHeight + 1) * (i / 3);
			destRect.right = destRect.left + cellWidth;
			destRect.bottom = destRect.top + cellHeight;

			// 按下的按键用调暗的画笔绘制
			if (pressedIndex == i) {
				canvas.drawBitmap(bitmaps[i], sourceRect, destRect, paint);
			} else {
				canvas.drawBitmap(bitmaps[i], sourceRect, destRect, null);
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		KeypadLog.debug(TAG_STRING, "onTouchEvent mCurrX=" + touchX + ", mCurrY=" + touchY);

		touchX = (int) event.getX();
		touchY = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = touchX;
			downY = touchY;
			// Maps the point to a cell by integer division; for example, x = 400 and y = 350 give
			// column 1 and row 2, so index 7.
			downColumn = (downX - marginX) / cellWidth;
			downRow = (downY - marginY) / cellHeight;
			pressedIndex = downColumn + downRow * 3;
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			upX = touchX;
			upY = touchY;
			// Column and row are recomputed from the down point, so a press counts as a click only
			// if the finger lifts in the cell where it went down.
			int clickCol = (downX - marginX) / cellWidth;
			int clickRow = (downY - marginY) / cellHeight;
			int upColumn = (upX - marginX) / cellWidth;
			int upRow = (upY - marginY) / cellHeight;
			if (clickCol == upColumn && clickRow == upRow) {
				if (this.vibrator != null) {
					this.vibrator.vibrate(100);
				}
				pressedIndex = clickCol + clickRow * 3;
				KeypadLog.debug(TAG_STRING, "onTouchEvent mClickIndex=" + pressedIndex);

				// 通过广播来发送点击时的结果
				Intent intent;
				// Keys 0–8 and 10 go to ClickPad, and key 11 goes to DeletePassword; key 9 sends
				// nothing.
				if (pressedIndex >= 0 && pressedIndex <= 8 || pressedIndex == 10) {
					// 第 11 个按键以下标 9 传给本地方法
					if (pressedIndex == 10) {
						pressedIndex = 9;
					}
					int clickResult = NatvieHelper.ClickPad(pressedIndex);
					intent = new Intent(SecurityKeypad.ACTION_KEYPAD_EVENT);
					intent.putExtra(SecurityKeypad.EXTRA_EVENT_TYPE, SecurityKeypad.EVENT_CLICK);
					intent.putExtra(SecurityKeypad.EXTRA_RESULT, clickResult);
					LocalBroadcastManager.getInstance(activity).sendBroadcast(
							intent);
					// A finished result sends a second broadcast after the click broadcast and
					// then closes the activity.
					if (clickResult == SecurityKeypad.RESULT_FINISHED) {
						intent = new Intent(SecurityKeypad.ACTION_KEYPAD_EVENT);
						intent.putExtra(SecurityKeypad.EXTRA_EVENT_TYPE, SecurityKeypad.EVENT_FINISH);
						LocalBroadcastManager.getInstance(activity)
								.sendBroadcast(intent);
						this.activity.finish();
					}
				} else if (pressedIndex == 11) {
					// 删除输入的密码
					int clickResult = NatvieHelper
							.DeletePassword(pressedIndex);
					intent = new Intent(SecurityKeypad.ACTION_KEYPAD_EVENT);
					intent.putExtra(SecurityKeypad.EXTRA_EVENT_TYPE, SecurityKeypad.EVENT_DELETE);
					intent.putExtra(SecurityKeypad.EXTRA_RESULT, clickResult);
					LocalBroadcastManager.getInstance(activity).sendBroadcast(
							intent);
				}
			}
			// Clearing the index and invalidating removes the dimming whether or not the release
			// counted as a click.
			pressedIndex = -1;
			invalidate(); // 强制刷新重绘
			break;
		}
		// Returning true for every event keeps the following ACTION_UP events coming to this view.
		return true;
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Recycled slots are set to null so no later draw reuses a recycled bitmap.
		for (int i = 0; i < bitmaps.length; i++) {
			if (bitmaps[i] != null) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}
}
