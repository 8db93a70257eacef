/*
 * Shows a short or long toast from a string resource id.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.widget.Toast;

public class DToast {
	/**
	 * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG.
	 */
	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
}
