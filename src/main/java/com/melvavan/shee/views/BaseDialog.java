/*
 * Gives a full-screen dialog the usual outside-touch cancelling through a backdrop view in its own
 * layout. The overrides mirror the cancelable and cancel-on-outside flags into fields, so the
 * backdrop's click listener can follow the same rules as a real outside touch.
 */
package com.melvavan.shee.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A full-screen dialog whose layout draws its own backdrop; a tap on that backdrop view cancels
 * the dialog like a touch outside a normal one.
 */
public class BaseDialog extends Dialog {
	/**
	 * These mirror the values last passed to the overrides below. The initial values match
	 * Dialog's defaults for a new dialog.
	 */
	private boolean cancelable = true;
	private boolean canceledOnTouchOutside = false;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * outsideViewId names the backdrop view of the content layout, so call it after setContentView.
	 */
	public void setCanceledOnTouchOutside(boolean cancel, int outsideViewId) {
		setCanceledOnTouchOutside(cancel);
		// The backdrop view fills the screen, so touches outside the content never reach the
		// window's outside-touch handling. This click listener stands in for it.
		findViewById(outsideViewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flags are needed, as with a normal dialog: a later setCancelable(false)
				// blocks backdrop taps even when cancel-on-outside was set.
				if (cancelable && canceledOnTouchOutside) {
					cancel();
				}
			}
		});
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
		canceledOnTouchOutside = cancel;
		// Dialog makes itself cancelable when outside touches should cancel it.
		if (cancel) {
			cancelable = true;
		}
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		cancelable = flag;
	}
}
