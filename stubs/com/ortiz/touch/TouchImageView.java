// Stand-in for the TouchImageView library's com.ortiz.touch.TouchImageView (pinch-zoom ImageView).
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the image fitted into the view at zoom 1; pinching zooms between the min and max zoom
 * around the fingers, and one finger pans a zoomed image. The image never leaves a gap at a side
 * it overflows, and is centred along a side it does not fill.
 *
 * Touches are handled in onTouchEvent, so an OnTouchListener set by a subclass or user sees each
 * event first and keeps it from the zoom and pan handling by returning true.
 */
public class TouchImageView extends ImageView {
	private Matrix matrix;
	private float zoom = 1f;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	private ScaleGestureDetector scaleDetector;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
	}

	public float getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(float min) {
		minZoom = min;
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	/**
	 * Zoom relative to the fitted image, clamped to min..max, centred in the view.
	 */
	public void setZoom(float scale) {
		zoom = Math.max(minZoom, Math.min(maxZoom, scale));
		fitImage();
	}

	/**
	 * The part of the image inside the view, in fractions (0..1) of the image's width and height.
	 */
	public RectF getZoomedRect() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return new RectF(0, 0, 1, 1);
		}
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] corners = {0, 0, getWidth(), getHeight()};
		inverse.mapPoints(corners);
		float w = drawable.getIntrinsicWidth();
		float h = drawable.getIntrinsicHeight();
		return new RectF(clamp01(corners[0] / w), clamp01(corners[1] / h),
				clamp01(corners[2] / w), clamp01(corners[3] / h));
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return false;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		float left = values[Matrix.MTRANS_X];
		float right = left + drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		// Negative asks whether hidden image is left of the view, positive whether it is right.
		return direction < 0 ? left < -1 : right > getWidth() + 1;
	}

	/**
	 * Also reached through setImageBitmap. A new image is shown fitted at the current zoom.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Only pinch zoom and one-finger pan are handled here, unlike the library's view, which also
	 * zooms on a double tap and flings a zoomed image after a quick drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				trackPointer(event, 0);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Pan on with a finger that stays down.
				if (event.getPointerId(event.getActionIndex()) == activePointerId) {
					trackPointer(event, event.getActionIndex() == 0 ? 1 : 0);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int index = event.findPointerIndex(activePointerId);
				if (index < 0) {
					trackPointer(event, 0);
				} else {
					if (!scaleDetector.isInProgress()) {
						matrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY);
						fixTranslation();
						setImageMatrix(matrix);
					}
					lastX = event.getX(index);
					lastY = event.getY(index);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
		}
		return true;
	}

	private void trackPointer(MotionEvent event, int index) {
		activePointerId = event.getPointerId(index);
		lastX = event.getX(index);
		lastY = event.getY(index);
	}

	/**
	 * Fits the image into the view, applies the current zoom around the view's centre and shows it.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// ImageView's constructor may set an image before this class's fields exist.
		if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		float scale = Math.min(getWidth() / dw, getHeight() / dh);
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
		fixTranslation();
		setImageMatrix(matrix);
	}

	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		float dx = fixOffset(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
		float dy = fixOffset(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
		matrix.postTranslate(dx, dy);
	}

	/**
	 * The shift that centres a content smaller than the view, or closes a gap at either side of a
	 * larger one.
	 */
	private static float fixOffset(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2 - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		if (trans + contentSize < viewSize) {
			return viewSize - trans - contentSize;
		}
		return 0;
	}

	private static float clamp01(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Each pinch step here stops hard at the min and max zoom, unlike the library, which lets
		 * a pinch go a little past them and then springs back.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
			float factor = newZoom / zoom;
			zoom = newZoom;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			setImageMatrix(matrix);
			return true;
		}
	}
}
