/*
 * Builds a custom action bar from the menu's action view, with the activity title, a subtitle
 * label and a left and right button that each show either text or an icon. Subclasses configure
 * them through the protected setters, which do nothing until onCreateOptionsMenu has found the
 * views, so calls made earlier have no effect. The left button goes back by default.
 */
package com.melvavan.shee.controllers;

import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

public class CustomButtonMenuActivity extends BaseActivity {

    /**
     * These stay null until onCreateOptionsMenu runs; every setter checks before use.
     */
    private TextView subTitleLabel;
    private View leftButton;
    private TextView leftButtonTextView;
    private View rightButton;
    private TextView rightButtonTextView;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_custom_button, menu);

        LinearLayout actionBarView = (LinearLayout) menu.findItem(R.id.title_layout).getActionView();
        TextView titleTextView = (TextView) actionBarView.findViewById(R.id.title_label);
        titleTextView.setText(getTitle());
        subTitleLabel = (TextView) actionBarView.findViewById(R.id.sub_title_label);
        leftButton = actionBarView.findViewById(R.id.left_button);
        leftButtonTextView = (TextView) actionBarView.findViewById(R.id.left_button_text_view);
        rightButton = actionBarView.findViewById(R.id.right_button);
        rightButtonTextView = (TextView) actionBarView.findViewById(R.id.right_button_text_view);

        // Default left action is back, until setLeftButton supplies another listener.
        leftButton.setOnClickListener(clickBackListener);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing if called before the menu is created.
     */
    protected void setSubTitle(int resId) {
        if (subTitleLabel != null) {
            subTitleLabel.setText(resId);
            subTitleLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the listener as well, so the hidden button cannot trigger back; INVISIBLE keeps its
     * space in the layout.
     */
    protected void hideLeftButton() {
        if (leftButton != null) {
            leftButton.setOnClickListener(null);
            leftButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The text form clears any icon; a null listener restores the back action.
     */
    protected void setLeftButton(String text, View.OnClickListener clickListener) {
        if (leftButton != null) {
            leftButtonTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            leftButtonTextView.setText(text);
            if (clickListener != null) {
                leftButton.setOnClickListener(clickListener);
            } else {
                leftButton.setOnClickListener(clickBackListener);
            }
        }
    }

    /**
     * The icon form puts the drawable left of the text and clears the text; a null listener falls
     * back to back.
     */
    protected void setLeftButton(int resId, View.OnClickListener clickListener) {
        if (leftButton != null) {
            leftButtonTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            leftButtonTextView.setText("");
            if (clickListener != null) {
                leftButton.setOnClickListener(clickListener);
            } else {
                leftButton.setOnClickListener(clickBackListener);
            }
        }
    }

    /**
     * Unlike the left button, a null listener is set as given, with no back fallback.
     */
    protected void setRightButton(String text, View.OnClickListener clickListener) {
        if (rightButton != null) {
            rightButtonTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rightButtonTextView.setText(text);
            rightButton.setOnClickListener(clickListener);
        }
    }

    /**
     * The icon goes on the right side of the text view.
     */
    protected void setRightButton(int resId, View.OnClickListener clickListener) {
        if (rightButton != null) {
            rightButtonTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            rightButtonTextView.setText("");
            rightButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Default left button action; it logs the tap, then runs the normal back handling.
     */
    protected View.OnClickListener clickBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DLog.operationRecord(this, "Click Activity back");
            onBackPressed();
        }
    };
}
