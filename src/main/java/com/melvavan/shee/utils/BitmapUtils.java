/*
 * Bitmap helpers for the camera flow and for snapshots of views. rotateBitmapFrom does two
 * decodes: a bounds-only pass to choose a power-of-two subsample, then a real decode that a single
 * Matrix rotates and scales. getBitmapFromView renders a laid-out view into a fresh bitmap.
 */
package com.melvavan.shee.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class BitmapUtils {

	/**
	 * Decodes a camera JPEG, turns a landscape shot (the sensor's orientation) 90 degrees clockwise
	 * to portrait, and scales it, keeping its aspect, to fit inside width x height. A zero size
	 * skips the scaling. Returns null if the bytes cannot be decoded.
	 */
	public static Bitmap rotateBitmapFrom(byte[] jpeg, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass fills only outWidth and outHeight and allocates no pixels. Bytes that
		// cannot be decoded leave them unset, which the next check treats as failure.
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		boolean landscape = options.outWidth > options.outHeight;
		// The upright size is compared with the target, because the target is in portrait terms.
		int uprightWidth = landscape ? options.outHeight : options.outWidth;
		int uprightHeight = landscape ? options.outWidth : options.outHeight;

		// Subsample while the decoded picture still covers the target size.
		options.inSampleSize = 1;
		if (width > 0 && height > 0) {
			// Example: a 4000x3000 shot with a 480x640 target is upright 3000x4000. A sample of 2
			// gives 1500x2000 and 4 gives 750x1000, both still covering the target. 8 would give
			// 375, which is below 480, so the sample stays at 4.
			while (uprightWidth / (options.inSampleSize * 2) >= width
					&& uprightHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (bitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		if (landscape) {
			matrix.postRotate(90);
		}
		if (width > 0 && height > 0) {
			// w and h are the decoded size after the rotation. Continuing the example, the
			// 1000x750 bitmap becomes 750x1000 upright, and the scale is min(480/750, 640/1000) =
			// 0.64, giving 480x640.
			float w = landscape ? bitmap.getHeight() : bitmap.getWidth();
			float h = landscape ? bitmap.getWidth() : bitmap.getHeight();
			float scale = Math.min(width / w, height / h);
			matrix.postScale(scale, scale);
		}
		// A portrait shot with no target size needs no transform, so the decoded bitmap is
		// returned without being copied.
		if (matrix.isIdentity()) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Draws the view, at its current size, into a new ARGB_8888 bitmap.
	 */
	public static Bitmap getBitmapFromView(View view) {
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
