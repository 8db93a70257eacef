/*
 * Image view that shows a picture named by a path. It loads the bitmap from ClothesCacheManager in
 * a background task and applies it only if that path is still the current one.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvavan.shee.models.ClothesCacheManager;

public class ClothesImageView extends ImageView {
    private String imagePath;


    public ClothesImageView(Context context) {
        this(context, null);
    }

    public ClothesImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClothesImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImagePath(String imagePath) {
        // A repeated path does nothing. A new or null path clears the current image at once, so
        // the old picture isn't shown while loading, and null starts no load.
        if (this.imagePath == null || !this.imagePath.equals(imagePath)) {
            this.setImageBitmap(null);

            if (imagePath != null) {
                new GetBitmapTask().execute(imagePath);
            }

            this.imagePath = imagePath;
        }
    }

    /**
     * Decodes off the UI thread. onPostExecute applies the result on the UI thread, unless the
     * view has been given another path since.
     */
    private class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private String path;

        @Override
        protected Bitmap doInBackground(String... params) {
            // Saved for the check in onPostExecute, because a slower earlier task may finish after
            // a newer one.
            path = params[0];
            return ClothesCacheManager.getInstance().getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (path.equals(imagePath))
                ClothesImageView.this.setImageBitmap(bitmap);
        }
    }
}
