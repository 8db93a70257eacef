/*
 * Shows a clothes image loaded by path and picks its zoom range from the bitmap's width.
 * setImagePath starts a background load only when the path changes, and a finished load is shown
 * only if its path is still current. The width that the bitmap is compared with starts as the
 * display width and is later replaced by the view's own width.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.melvavan.shee.models.ClothesCacheManager;
import com.ortiz.touch.TouchImageView;

public class TouchClothesImageView extends TouchImageView {

	private String imagePath;
	
	private int viewWidth = 0;
	
	public TouchClothesImageView(Context context) {
		this(context, null);
	}
	public TouchClothesImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TouchClothesImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		viewWidth = size.x;
	}
	
	public void setImagePath(String imagePath){
		// If the path is the same, nothing happens; a new path clears the current image right
		// away, and a null path clears it without loading anything.
		if(this.imagePath == null || !this.imagePath.equals(imagePath)){
			setImageBitmap(null);
			
			if(imagePath != null){
				new GetBitmapTask().execute(imagePath);
			}
			
			this.imagePath = imagePath;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// FIXME 为什么不能在构造函数中获取viewWidth
		this.viewWidth = getWidth();
	}
	
	private class GetBitmapTask extends AsyncTask<String, Void, Bitmap>{
		private String path;
		@Override
		protected Bitmap doInBackground(String... params) {
			path = params[0];
			return ClothesCacheManager.getInstance().getBitmap(params[0]);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A load for a path the view no longer has is dropped.
			if(!path.equals(imagePath)) return;
			TouchClothesImageView.this.setImageBitmap(bitmap);
			
			// Example with viewWidth 1080: a 400-pixel bitmap doubles to 800, below 1080, so a
			// range at min zoom 1 or lower becomes 2 to 4 at zoom 2; a 600-pixel bitmap doubles to
			// 1200, so a range above 1 becomes 1 to 3 at zoom 1. A 540-pixel bitmap matches
			// exactly and keeps the current range.
			if(getMinZoom() > 1 && bitmap.getWidth()*2 > viewWidth){
				TouchClothesImageView.this.setMinZoom(1);
				TouchClothesImageView.this.setMaxZoom(3);
				
				TouchClothesImageView.this.setZoom(1);
			}else if(getMinZoom() <= 1 && bitmap.getWidth()*2 < viewWidth){
				TouchClothesImageView.this.setMinZoom(2);
				TouchClothesImageView.this.setMaxZoom(4);
				
				TouchClothesImageView.this.setZoom(2);
			}
		}
	}
	
}
