/*
 * A full-screen translucent waiting dialog that the user cannot cancel, which records in
 * isDetached when its window has detached.
 */
package com.melvavan.shee.views;

import android.app.Dialog;
import android.content.Context;

import com.melvavan.shee.R;

public class WaitingDialog extends Dialog {
	public boolean isDetached = false;
	
	public WaitingDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.view_waiting_dialog);
		setCancelable(false);
	}
	
	@Override
	public void onDetachedFromWindow() {
		isDetached = true;
		super.onDetachedFromWindow();
	}
}
