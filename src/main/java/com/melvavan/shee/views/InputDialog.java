/*
 * Dialog that asks for one line of text and hands it to an OnDoneListener. The done button stays
 * disabled and dimmed until the text contains a non-whitespace character. On attach the edit text
 * takes focus, which asks for the soft keyboard, and both close and done cancel the dialog
 * afterwards.
 */
package com.melvavan.shee.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

public class InputDialog extends Dialog {
    private TextView titleTextView;
    private EditText editText;
    private View doneButton;
    private OnDoneListener doneListener;

    /**
     * Set on window detach and not cleared, so callers can tell that the dialog has closed.
     */
    public boolean isDetached = false;


    public InputDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.setContentView(R.layout.view_input_dialog);
        this.setCanceledOnTouchOutside(false);

        titleTextView = (TextView)this.findViewById(R.id.dialog_title);
        editText = (EditText)this.findViewById(R.id.dialog_edit_text);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace doesn't count: "  " leaves done disabled, while " a " enables it.
                boolean disable = s.toString().replaceAll("\\s*", "").isEmpty();

                InputDialog.this.setDoneButtonEnable(!disable);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks the window to keep the soft keyboard shown while the field has focus.
                    InputDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        this.findViewById(R.id.dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(InputDialog.this, "close InputDialog");

                InputDialog.this.cancel();
            }
        });
        doneButton = this.findViewById(R.id.dialog_done_button);

        // Disabled before any typing, because the watcher runs only when the text changes.
        this.setDoneButtonEnable(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(InputDialog.this, "done InputDialog");

                if (InputDialog.this.doneListener != null) {
                    // The text is passed as typed, with any surrounding whitespace included.
                    InputDialog.this.doneListener.onDone(editText.getText().toString());
                }
                InputDialog.this.cancel();
            }
        });
    }


    private void setDoneButtonEnable(boolean enable) {
        doneButton.setEnabled(enable);
        // The disabled state is also shown by dimming to 40% opacity.
        doneButton.setAlpha(enable ? 1.0f : 0.4f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Taking focus here fires the focus listener, which asks for the keyboard.
        editText.requestFocus();
    }

    @Override
    public void onDetachedFromWindow() {
        isDetached = true;

        super.onDetachedFromWindow();
    }


    /**
     * Only the int overload is redirected to the layout's title view; setTitle with a CharSequence
     * keeps the base Dialog behaviour.
     */
    @Override
    public void setTitle(int resId) {
        titleTextView.setText(resId);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        this.doneListener = listener;
    }


    public interface OnDoneListener {
        void onDone(String text);
    }
}
