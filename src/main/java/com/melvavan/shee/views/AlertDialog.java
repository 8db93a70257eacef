/*
 * Shows a cancelable message dialog with a close button and a done button. Done calls an optional
 * OnDoneListener and then cancels, while close only cancels. The message comes from a string
 * resource through setText, and isDetached records that the window has been removed.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

public class AlertDialog extends BaseDialog {
    private TextView descTextView;
    private AlertDialog.OnDoneListener doneListener;
    /**
     * Public so callers can check whether the dialog has left its window; it is set once and not
     * cleared.
     */
    public boolean isDetached = false;

    public AlertDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.setContentView(R.layout.view_alert_dialog);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true, R.id.dialog_outside_view);

        descTextView = (TextView)this.findViewById(R.id.dialog_desc_text_view);

        this.findViewById(R.id.dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(AlertDialog.this, "close AlertDialog");

                AlertDialog.this.cancel();
            }
        });

        this.findViewById(R.id.dialog_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(AlertDialog.this, "done AlertDialog");

                // The listener runs before cancel, so it still sees the dialog open; with no
                // listener the done button acts like close.
                if (AlertDialog.this.doneListener != null) {
                    AlertDialog.this.doneListener.onDone();
                }
                AlertDialog.this.cancel();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        isDetached = true;

        super.onDetachedFromWindow();
    }

    public void setText(int resId) {
        descTextView.setText(resId);
    }

    public void setOnDoneListener(AlertDialog.OnDoneListener listener) {
        this.doneListener = listener;
    }


    public interface OnDoneListener {
        void onDone();
    }


}
