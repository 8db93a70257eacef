/*
 * Lets a row own a horizontal drag inside a ListView. enableScroll toggles a flag that both touch
 * hooks check, and the caller must turn scrolling back on when the drag ends.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose scrolling can be switched off, so a row can follow a horizontal drag without
 * the list taking the gesture over.
 */
public class DListView extends ListView {
	private boolean scrollEnabled = true;

	public DListView(Context context) {
		super(context);
	}

	public DListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void enableScroll(boolean enable) {
		scrollEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false never steals the gesture from the child row, which keeps receiving the
		// events.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While scrolling is off, move events are consumed here without reaching ListView, so the
		// list neither scrolls nor starts a fling. Down and up events still pass through, so taps
		// keep working.
		if (!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
