/*
 * Callback run once a Common dialog button has dismissed its dialog.
 */
package com.chinaums.pppay.util;

/**
 * 对话框按钮的处理
 */
public interface HandleDialogData {
    void handle();
}
