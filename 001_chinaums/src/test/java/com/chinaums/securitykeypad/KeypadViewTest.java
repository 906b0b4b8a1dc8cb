/*
 * Drives SecurityKeypad's KeypadView with synthetic touches on a fixed 300 by 400 layout of twelve
 * cells in three columns and four rows, and collects the local broadcasts it sends. As the event
 * sequence below shows, cells 0 to 8 hold digits 1 to 9, cell 9 is blank, cell 10 is 0 and cell 11
 * deletes. After six digits the activity finishes and NatvieHelper holds a SHA-256 hex digest of
 * its key id and the digits. The broadcasts themselves carry only the event type and the digit
 * count.
 */
package com.chinaums.securitykeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadViewTest {
    private SecurityKeypad activity;
    private KeypadView keypad;
    private final List<Intent> events = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // NatvieHelper is reset before the activity is built so each test starts from its initial
        // state.
        NatvieHelper.reset();
        activity = Robolectric.buildActivity(SecurityKeypad.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The keypad is the first child of the content view; it is measured and laid out by hand
        // at exactly 300 by 400 so the touch coordinates below land on known cells.
        keypad = (KeypadView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        keypad.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        keypad.layout(0, 0, 300, 400); // 每格 100x100，绘制时格间留 1 像素
        // LocalBroadcastManager delivers through the main looper, which is why touch idles it
        // after each gesture.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(SecurityKeypad.ACTION_KEYPAD_EVENT));
    }

    /** 在 down 格按下、在 up 格抬起 */
    private void touch(int down, int up) {
        // The column is index % 3 and the row is index / 3; for example, cell 4 is pressed at
        // (145, 150) and cell 11 at (245, 350), inside each 100-pixel cell.
        keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                down % 3 * 100 + 45, down / 3 * 100 + 50, 0));
        keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                up % 3 * 100 + 45, up / 3 * 100 + 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void differentCellsAndBlankKeySendNothing() {
        // A press and release on different cells, or on the blank cell 9, produces no broadcast.
        touch(0, 1);
        touch(4, 7);
        touch(9, 9);
        assertTrue(events.isEmpty());
    }

    @Test
    public void sixDigitsFinishWithCipherOnly() throws Exception {
        touch(0, 0); // 1，随后删除
        touch(11, 11);
        for (int i = 1; i <= 5; i++) {
            touch(i, i); // 2-6
        }
        touch(10, 10); // 0
        StringBuilder seen = new StringBuilder();
        for (Intent event : events) {
            seen.append(event.getIntExtra(SecurityKeypad.EXTRA_EVENT_TYPE, 0)).append(':')
                    .append(event.getIntExtra(SecurityKeypad.EXTRA_RESULT, -1)).append(' ');
            // 事件只带类型和位数，不带数字
            assertTrue(Arrays.asList(SecurityKeypad.EXTRA_EVENT_TYPE, SecurityKeypad.EXTRA_RESULT)
                    .containsAll(event.getExtras().keySet()));
        }
        // Type 1 carries the digit count after each digit, and type 2 carries the count after a
        // delete. Type 3 comes after the sixth digit and has no count. The deleted 1 is not
        // counted again.
        assertEquals("1:1 2:0 1:1 1:2 1:3 1:4 1:5 1:6 3:-1 ", seen.toString());
        assertTrue(activity.isFinishing());
        // The cipher must equal SHA-256 of the key id, a colon and 234560, the digits left after
        // the delete, written as 64 lowercase hex characters; %064x keeps the leading zeros that
        // BigInteger would drop.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((NatvieHelper.getKeyId() + ":234560").getBytes("UTF-8"));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), NatvieHelper.getCipher());
    }

    @Test
    public void drawsTwelveKeyImages() {
        Bitmap screen = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        keypad.draw(new Canvas(screen));
        for (int i = 0; i < 12; i++) {
            // 每格都有白底的按键图，除空白键 9 外都有深色的字
            boolean white = false, dark = false;
            // Cells sit 101 pixels apart because of the 1-pixel gap. An 80 by 80 area starting 5
            // pixels into each cell is scanned, and a pixel counts as dark when its red part is
            // below 100.
            for (int x = i % 3 * 101 + 5; x < i % 3 * 101 + 85; x++) {
                for (int y = i / 3 * 101 + 5; y < i / 3 * 101 + 85; y++) {
                    int pixel = screen.getPixel(x, y);
                    white |= pixel == Color.WHITE;
                    dark |= Color.red(pixel) < 100;
                }
            }
            // dark == (i != 9) also requires the blank key 9 to have no dark pixel at all.
            assertTrue("key " + i, white && dark == (i != 9));
        }
    }
}
