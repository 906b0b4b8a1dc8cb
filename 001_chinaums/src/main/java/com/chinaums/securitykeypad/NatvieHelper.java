/*
 * Runs the keypad's logic through static state shared by every caller. RenderBitmap draws each key
 * face, while ClickPad and DeletePassword edit the digits typed so far. Once ClickPad reaches
 * SecurityKeypad.RESULT_FINISHED digits, it hashes them with a fresh key id and clears them.
 * Callers reset() before an entry and read getCipher() and getKeyId() after ClickPad reports
 * RESULT_FINISHED; both stay null until then and keep the last result until reset or the next
 * completion.
 */
package com.chinaums.securitykeypad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 密码键盘的逻辑（原为本地库，这里用 Java 实现）：绘制按键图片，记录输入的数字。
 * 明文密码只留在本类中，输满六位后交出的只有密文和密钥编号：
 * 密文为 keyId + ":" + 密码 的 SHA-256（小写十六进制）。
 */
public final class NatvieHelper {
	/** 按键图片无法绘制（图片为空或已回收） */
	public static final int ERROR_RENDER = -1;

	private static final String DELETE_LABEL = "删除";

	private static final StringBuilder password = new StringBuilder();
	private static String keyId;
	private static String cipher;

	private NatvieHelper() {
	}

	/**
	 * 把按键的文字画进图片：下标 0-8 为 1-9，10 为 0，11 为删除，9 为空白键。成功返回 0。
	 */
	public static int RenderBitmap(Bitmap bitmap, int index) {
		if (bitmap == null || bitmap.isRecycled()) {
			return ERROR_RENDER;
		}
		bitmap.eraseColor(Color.WHITE);
		// Index 9 gets no label, so that key stays plain white; labels are drawn at half the
		// bitmap's height.
		String label = index <= 8 ? String.valueOf(index + 1)
				: index == 10 ? "0" : index == 11 ? DELETE_LABEL : null;
		if (label != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(bitmap.getHeight() / 2f);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			// ascent is negative, so this baseline places the middle of the text at the bitmap's
			// vertical center.
			new Canvas(bitmap).drawText(label, bitmap.getWidth() / 2f,
					(bitmap.getHeight() - metrics.ascent - metrics.descent) / 2f, paint);
		}
		return 0;
	}

	/**
	 * 输入一位数字：下标 0-8 为 1-9，下标 9 为 0。返回当前位数，输满六位时算出密文并返回
	 * SecurityKeypad.RESULT_FINISHED。
	 */
	public static int ClickPad(int digitIndex) {
		// (index + 1) % 10 maps index 0 to 1 and index 9 to 0.
		password.append((digitIndex + 1) % 10);
		if (password.length() < SecurityKeypad.RESULT_FINISHED) {
			return password.length();
		}
		// Each completion draws a new random key id of 32 hex characters without hyphens, so the
		// same digits give a different cipher on each entry.
		keyId = UUID.randomUUID().toString().replace("-", "");
		cipher = sha256Hex(keyId + ":" + password);
		// The digits are cleared once hashed, leaving only the cipher and key id.
		password.setLength(0);
		return SecurityKeypad.RESULT_FINISHED;
	}

	/**
	 * 删除最后一位，返回当前位数（参数为按键下标，不用）
	 */
	public static int DeletePassword(int index) {
		if (password.length() > 0) {
			password.deleteCharAt(password.length() - 1);
		}
		return password.length();
	}

	/** 上次输满六位的密文 */
	public static String getCipher() {
		return cipher;
	}

	/** 密文对应的密钥编号 */
	public static String getKeyId() {
		return keyId;
	}

	/** 清空输入和密文，开始新的一次输入 */
	public static void reset() {
		password.setLength(0);
		keyId = null;
		cipher = null;
	}

	private static String sha256Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x writes each byte as two unsigned hex digits, giving 64 characters for the
				// 32-byte digest.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wraps the checked exception as an unchecked one; every Java platform is required to
			// support SHA-256.
			throw new IllegalStateException(e);
		}
	}
}
