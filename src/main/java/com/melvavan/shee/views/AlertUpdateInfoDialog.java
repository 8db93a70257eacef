/*
 * Shows an update notice with a title, a message and done, cancel and close buttons, and fades its
 * content out before the window is removed. Close and cancel share one listener that only cancels,
 * while done calls the optional OnDoneListener first. Marking it not cancelable hides the two
 * dismissive buttons, so the user can only confirm. Every path that closes it goes through the
 * overridden dismiss, which plays the animation and then calls the base dismiss.
 */
package com.melvavan.shee.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

public class AlertUpdateInfoDialog extends Dialog {
    private View dialogGroup;
    private TextView titleTextView, descTextView;
    private AlertUpdateInfoDialog.OnDoneListener doneListener;

    public boolean isDetached = false;
    /**
     * Guards dismiss so that a second call, such as cancel arriving while the fade runs, does not
     * start another animation or dismiss twice.
     */
    private boolean dismissing = false;

    public AlertUpdateInfoDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.setContentView(R.layout.view_alert_update_info_dialog);
        // setContentView has to come first, because the overridden setCancelable looks up buttons
        // in the content.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);

        this.dialogGroup = this.findViewById(R.id.dialog_group);

        this.titleTextView = (TextView)this.findViewById(R.id.dialog_title_text_view);
        this.descTextView = (TextView)this.findViewById(R.id.dialog_desc_text_view);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(AlertUpdateInfoDialog.this, "click cancel button");

                AlertUpdateInfoDialog.this.cancel();
            }
        };
        this.findViewById(R.id.dialog_close_button).setOnClickListener(cancelListener);
        this.findViewById(R.id.dialog_cancel_button).setOnClickListener(cancelListener);

        this.findViewById(R.id.dialog_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(AlertUpdateInfoDialog.this, "click ok button");

                if (AlertUpdateInfoDialog.this.doneListener != null) {
                    AlertUpdateInfoDialog.this.doneListener.onDone();
                }
                AlertUpdateInfoDialog.this.cancel();
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);

        // Buttons are hidden only for false; a later call with true does not show them again.
        if (flag == false) {
            this.findViewById(R.id.dialog_close_button).setVisibility(View.GONE);
            this.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);
            this.findViewById(R.id.buttons_division).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        isDetached = true;

        super.onDetachedFromWindow();
    }

    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }

    public void setText(String text) {
        this.descTextView.setText(text);
    }

    public void setOnDoneListener(AlertUpdateInfoDialog.OnDoneListener listener) {
        this.doneListener = listener;
    }


    @Override
    public void dismiss() {
        if (!dismissing) {
            dismissing = true;
            Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_scale_out);

            dialogGroup.startAnimation(anim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The group is hidden so it does not pop back at full size between the end of
                    // the animation and the removal of the window.
                    dialogGroup.setVisibility(View.GONE);

                    Handler handler = new Handler();

                    // Posting moves the real dismiss out of the animation callback to a later pass
                    // of this thread's message loop; clearing the animation afterwards detaches it
                    // from the hidden view.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertUpdateInfoDialog.super.dismiss();
                            dialogGroup.clearAnimation();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    public interface OnDoneListener {
        void onDone();
    }


}
