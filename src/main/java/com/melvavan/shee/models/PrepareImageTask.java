/*
 * Loads the image file named by the first task argument in the background, downsampled by a power
 * of two to about two million pixels or fewer, then turned upright. Subclasses receive the bitmap
 * in onPostExecute, or null when the file cannot be sized, decoded or its orientation read.
 */
package com.melvavan.shee.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.melvavan.shee.utils.DLog;

import java.io.IOException;

public abstract class PrepareImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final long MAX_IMAGE_SIZE = 2000000; //图片最大像素数

    @Override
    protected Bitmap doInBackground(String... params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(params[0], options); //只是为了获取图片大小，得到的不是图片
        Bitmap bitmap = null;
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return null;
        }
        //缩放大小
        //根据最大图片大小计算缩放大小
        options.inSampleSize = 1;
        // Doubles the sample size until width × height fits within MAX_IMAGE_SIZE × size².
        // Example: for 4000×3000, 2,000,000/4000 = 500 < 3000, then 8,000,000/4000 = 2000 < 3000,
        // then 32,000,000/4000 = 8000, so size 4 decodes about 1000×750.
        while (MAX_IMAGE_SIZE * options.inSampleSize * options.inSampleSize / options.outWidth < options.outHeight) {
            options.inSampleSize *= 2;
        }

        DLog.info(this, "width: " + options.outWidth + " height: " + options.outHeight + " sample: " + options.inSampleSize);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(params[0], options); //真正提取图片
        if (bitmap == null) {
            return  null;
        }
        //调整图片方向
        try {
            ExifInterface exifInterface = new ExifInterface(params[0]);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.preRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.preRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.preRotate(270);
            } else {
                // With no EXIF rotation, a landscape bitmap is turned 90 degrees so it comes out
                // portrait; a portrait or square one is kept as is.
                if (bitmap.getHeight() < bitmap.getWidth()){
                    matrix.preRotate(90);
                }else {
                    matrix = null;
                }
            }
            if (matrix != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected abstract void onPostExecute(Bitmap result);
}
