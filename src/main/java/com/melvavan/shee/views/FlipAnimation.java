/*
 * Swaps two views with a 3D card turn. applyTransformation maps time to a Y rotation and flips the
 * views' visibility once, half-way through. initialize records the rotation centre and resets that
 * flag, so the same instance can run again.
 */
package com.melvavan.shee.views;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view half a turn around its vertical axis. At the half-way point, when the
 * view is edge-on, fromView is hidden (GONE) and toView shown, so the second half shows toView.
 */
public class FlipAnimation extends Animation {
	private final View fromView;
	private final View toView;
	/**
	 * Camera builds the 3D rotation; save and restore keep each frame's rotation from adding to
	 * the previous one.
	 */
	private final Camera camera = new Camera();
	private float centerX, centerY;
	private boolean swapped = false;

	public FlipAnimation(View fromView, View toView) {
		this.fromView = fromView;
		this.toView = toView;
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2f;
		centerY = height / 2f;
		// Resetting the flag here lets a reused animation swap the views again on its next run.
		swapped = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0..90 degrees for the first half, then -90..0 so toView does not appear mirrored.
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			if (!swapped) {
				swapped = true;
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
			}
		}

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The Camera matrix rotates about the origin; moving the centre to the origin first and
		// back afterwards makes the turn happen around the view's middle.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
