/*
 * First-run camera tips shown as three pages stepped through by one button. currentPage, the page
 * views, their indicator dots and the button text are all updated together by showPage, which the
 * click handler calls.
 */
package com.melvavan.shee.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

/**
 * First-run tips for the camera: three pages of good and bad sample shots. The button moves to
 * the next page and, on the last one, closes the dialog; back closes it at any page.
 */
public class CameraTipsDialog extends Dialog {
	/**
	 * Filled in the constructor from the layout, in page order; index i of pages and pagePoints
	 * describes the same page.
	 */
	private final View[] pages = new View[3];
	private final View[] pagePoints = new View[3];
	private final TextView nextButton;
	private int currentPage = 0;

	public CameraTipsDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setContentView(R.layout.view_camera_tips_dialog);
		setCancelable(true);
		// Cancelable with no outside cancel: the back key closes the tips, but a tap beside them
		// does not.
		setCanceledOnTouchOutside(false);

		pages[0] = findViewById(R.id.page_1);
		pages[1] = findViewById(R.id.page_2);
		pages[2] = findViewById(R.id.page_3);
		pagePoints[0] = findViewById(R.id.page_point1);
		pagePoints[1] = findViewById(R.id.page_point2);
		pagePoints[2] = findViewById(R.id.page_point3);
		// nextButton has to be assigned before the showPage(0) call below, which sets its text.
		nextButton = (TextView) findViewById(R.id.dialog_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.operationRecord(CameraTipsDialog.this, "camera tips next, page " + currentPage);
				// Starting from page 0, the first two clicks move to pages 1 and 2, and the third
				// click dismisses. The test relies on this with exactly three clicks.
				if (currentPage < pages.length - 1) {
					showPage(currentPage + 1);
				} else {
					dismiss();
				}
			}
		});
		showPage(0);
	}

	private void showPage(int page) {
		currentPage = page;
		for (int i = 0; i < pages.length; i++) {
			pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
			pagePoints[i].setSelected(i == page);
		}
		// On the last page the button reads R.string.begin, because its next click closes the
		// tips.
		nextButton.setText(page == pages.length - 1 ? R.string.begin : R.string.next_step);
	}
}
