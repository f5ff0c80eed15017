/*
 * Loading dialog built from dialog_progress with a message that can be changed. It is not
 * cancelable, so back and outside taps leave it open, and the caller must dismiss it.
 */
package com.veldatia.tsridiopen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.veldatia.tsridiopen.R;

/**
 * 加载中对话框
 */
public class UIProgressDialog extends Dialog {
    private final TextView messageView;

    public UIProgressDialog(Activity activity) {
        super(activity, R.style.AppDialog);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        messageView = findViewById(R.id.progress_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
