/*
 * A bottom sheet with an optional title and description, a done button and a cancel button. The
 * constructor inflates the layout and wires the buttons, the backdrop and the dismiss listener.
 * setTitle, setDescText and setDoneButton then reveal views or set the listener, and show starts
 * the entry animations. Both buttons end in a dismissal, which always reaches the listener's
 * onDismiss.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

/**
 * A sheet at the bottom of the screen with an optional title and description, one done button
 * and a cancel button.
 */
public class PopupButtonsDialog extends BaseDialog {
	public interface OnDoneListener {
		void onDone();

		/**
		 * Called on every dismissal, after onDone when the done button was pressed.
		 */
		void onDismiss();
	}

	/**
	 * The title and description views are revealed only when their setters are called.
	 */
	private TextView titleTextView, descTextView, doneTextView;
	/**
	 * Stays null until setDoneButton is called; the buttons then only close the sheet.
	 */
	private OnDoneListener onDoneListener;

	public PopupButtonsDialog(Context context) {
		this(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public PopupButtonsDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.view_dialog_popup_buttons);
		setCancelable(true);
		// This runs after setContentView because it looks up the backdrop view in the inflated
		// layout.
		setCanceledOnTouchOutside(true, R.id.dialog_outside_view);

		titleTextView = (TextView) findViewById(R.id.dialog_title);
		descTextView = (TextView) findViewById(R.id.dialog_desc_text_view);
		doneTextView = (TextView) findViewById(R.id.dialog_done_text_view);

		findViewById(R.id.dialog_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.operationRecord(PopupButtonsDialog.this, "done PopupButtonsDialog");
				if (onDoneListener != null) {
					onDoneListener.onDone();
				}
				// dismiss runs after onDone, so the dismiss listener's onDismiss comes second, as
				// the interface promises.
				dismiss();
			}
		});
		findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel goes through Dialog's own cancel and then dismisses, so onDismiss runs
				// here as well, but onDone does not.
				cancel();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDoneListener != null) {
					onDoneListener.onDismiss();
				}
			}
		});
	}

	@Override
	public void setTitle(int titleId) {
		titleTextView.setText(titleId);
		titleTextView.setVisibility(View.VISIBLE);
		findViewById(R.id.dialog_title_line_view).setVisibility(View.VISIBLE);
	}

	public void setDescText(int resId) {
		descTextView.setText(resId);
		descTextView.setVisibility(View.VISIBLE);
	}

	public void setDoneButton(int textId, OnDoneListener listener) {
		doneTextView.setText(textId);
		onDoneListener = listener;
	}

	@Override
	public void show() {
		super.show();
		findViewById(R.id.dialog_outside_view).startAnimation(
				AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
		findViewById(R.id.dialog_bottom_group).startAnimation(
				AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
	}
}
