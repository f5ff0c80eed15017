/*
 * Confirmation dialog built from dialog_alert with the AppDialog style, showing a title, a message
 * and two buttons. The constructor binds the views and wires the buttons to the listener. The
 * setters only change text. Each button closes the dialog first and then tells the listener which
 * side was pressed.
 */
package com.veldatia.tsridiopen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.veldatia.tsridiopen.R;

/**
 * 提示对话框：左按钮取消，右按钮确认
 */
public class UIAlertDialog extends Dialog {

    /**
     * Callbacks for the two buttons. The dialog stays cancelable, so closing it with back calls
     * neither method.
     */
    public interface ConformListener {
        void confirm();

        void cancel();
    }

    /**
     * Must not be null: both buttons call it without a check.
     */
    private final ConformListener listener;
    private final TextView titleView;
    private final TextView contentView;
    private final Button leftButton;
    private final Button rightButton;

    public UIAlertDialog(Activity activity, ConformListener listener) {
        super(activity, R.style.AppDialog);
        this.listener = listener;
        setContentView(R.layout.dialog_alert);
        titleView = findViewById(R.id.dialog_title);
        contentView = findViewById(R.id.dialog_content);
        leftButton = findViewById(R.id.dialog_left);
        rightButton = findViewById(R.id.dialog_right);
        leftButton.setOnClickListener(v -> {
            // Because the dialog is dismissed before the callback, the callback can finish the
            // activity or open another dialog without this one still showing.
            dismiss();
            this.listener.cancel();
        });
        rightButton.setOnClickListener(v -> {
            dismiss();
            this.listener.confirm();
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setContent(int contentId) {
        contentView.setText(contentId);
    }

    public void setLeftButtonText(int textId) {
        leftButton.setText(textId);
    }

    public void setRightButtonText(int textId) {
        rightButton.setText(textId);
    }
}
