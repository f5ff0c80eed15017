/*
 * Version-update prompt built from dialog_update with the AppDialog style, showing version and
 * detail texts and two buttons. It is not cancelable, so only a button press closes it, and each
 * press reports to the listener. The confirm side closes the dialog only while isClickHide is
 * true; setting it to false keeps the dialog on screen after confirm.
 */
package com.veldatia.tsridiopen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.veldatia.tsridiopen.R;

/**
 * 版本更新对话框：左按钮“暂不更新”(cancel)，右按钮“立即更新”(confirm)
 */
public class UIUpdateDialog extends Dialog {

    public interface ConformListener {
        void confirm();

        void cancel();
    }

    /** 点“立即更新”后是否关闭对话框；“暂不更新”总是关闭 */
    public boolean isClickHide = true;

    private final TextView versionView;
    private final TextView detailView;
    private final Button leftButton;
    private final Button rightButton;

    /**
     * Both button lambdas capture the listener, so it must not be null.
     */
    public UIUpdateDialog(Activity activity, ConformListener listener) {
        super(activity, R.style.AppDialog);
        setContentView(R.layout.dialog_update);
        setCancelable(false);
        versionView = findViewById(R.id.update_version);
        detailView = findViewById(R.id.update_detail);
        leftButton = findViewById(R.id.update_left);
        rightButton = findViewById(R.id.update_right);
        // The cancel side always dismisses before it notifies the listener.
        leftButton.setOnClickListener(v -> {
            dismiss();
            listener.cancel();
        });
        rightButton.setOnClickListener(v -> {
            // isClickHide is read on every click, so a change made after construction applies to
            // the next press.
            if (isClickHide) {
                dismiss();
            }
            listener.confirm();
        });
    }

    public void setDetailText(String text) {
        detailView.setText(text);
    }

    public void setVersionText(String version) {
        versionView.setText(version);
    }

    public void setLeftButtonText(int textId) {
        leftButton.setText(textId);
    }

    public void setRightButtonText(int textId) {
        rightButton.setText(textId);
    }
}
