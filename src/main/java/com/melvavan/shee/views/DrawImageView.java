/*
 * Zoomable image view for brushing over a picture. The shown bitmap is a mixed layer holding the
 * base image and an optional second image; each brush stroke clears its path there and refills it
 * from the base image in pencil mode, or from the mask image otherwise. Touches are mapped from
 * view pixels to image pixels through the zoomed rect, and they are ignored until setImageBitmap
 * supplies an image. When a stroke ends, its path is drawn on a scratch layer and passed to
 * onBrushDone; a second finger during a stroke discards the stroke.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ortiz.touch.TouchImageView;

public class DrawImageView extends TouchImageView {
    private Paint mImagePaint;
    private Bitmap mImage, mMaskImage;
    private Canvas mMixedCanvas;
    /**
     * The bitmap the view actually shows; brush strokes change it in place until resetMixedImage
     * redraws it.
     */
    private Bitmap mMixedImage;

    private Paint mMaskPaint, mStrokePaint;
    private Bitmap mStrokeImage;
    private Canvas mStrokeCanvas;
    private Path mPath;

    private float strokeSize;

    private boolean editable = true;
    private boolean usingPencil = true;

    private Paint mMaskImagePaint;

    private DrawImageView.OnBrushEventListener brushEventListener;
    private Bitmap mSecondImage;
    private boolean touched = false;
    /**
     * Height of the zoomed rect, used as the view-to-image scale for touches and for stroke width;
     * it starts at 1.0.
     */
    private float zoomValue = 1.0f;


    public DrawImageView(Context context) {
        super(context);

        this.init();
    }

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
    }

    public DrawImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.init();
    }

    public void init() {
        this.mPath = new Path();
        this.mMaskPaint = this.createDrawPaint();
        // CLEAR makes the pixels under the brush path fully transparent in the mixed layer.
        this.mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.mStrokePaint = this.createDrawPaint();

        this.mImagePaint = new Paint();
        this.mMaskImagePaint = new Paint();
        // DST_OVER draws the source only beneath existing pixels, so the source shows through just
        // where the brush cleared the mixed layer.
        this.mMaskImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        this.setOnTouchListener(new DrawImageView.OnSelfTouchListener());
    }


    private Paint createDrawPaint() {
        Paint drawPaint = new Paint();

        drawPaint.setAntiAlias(true);
        drawPaint.setColor(Color.WHITE);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(50);

        return drawPaint;
    }


    private void setZoomValue(float zoomValue) {
        if (this.zoomValue != zoomValue) {
            this.zoomValue = zoomValue;

            // Reapplies the stored size so the paint width follows the new zoom.
            this.setStrokeSize(strokeSize);
        }
    }


    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setUsingPencil(boolean usingPencil) {
        this.usingPencil = usingPencil;
    }

    public void setStrokeSize(float strokeSize) {
        this.strokeSize = strokeSize;
        // Width is in image pixels and scaled by zoom; e.g. size 40 at zoomValue 0.5 gives 20, so
        // strokes get narrower in image pixels as the view zooms in.
        this.mMaskPaint.setStrokeWidth(zoomValue * strokeSize);
        this.mStrokePaint.setStrokeWidth(zoomValue * strokeSize);
    }

    public void setImageBitmap(Bitmap imageBitmap, Bitmap maskBitmap) {
        mImage = imageBitmap;
        mMaskImage = maskBitmap;

        // Both bitmaps must be non-null. The mask is rescaled to the image size so the two line up
        // pixel for pixel in onDraw.
        int width = mImage.getWidth();
        int height = mImage.getHeight();

        if (maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
            this.mMaskImage = Bitmap.createScaledBitmap(mMaskImage, width, height, false);
        }

        // Each call allocates new layers, which discards earlier strokes.
        this.mMixedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.mMixedCanvas = new Canvas(mMixedImage);

        this.mStrokeImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.mStrokeCanvas = new Canvas(mStrokeImage);

        super.setImageBitmap(mMixedImage);

        this.resetMixedImage();
    }

    /**
     * This is scaled to the image size and shown only when an image is already set; otherwise
     * setImageBitmap shows it.
     */
    public void setSecondImage(Bitmap secondImage) {
        mSecondImage = secondImage;

        if (mImage != null) {
            int width = mImage.getWidth();
            int height = mImage.getHeight();

            if (secondImage.getWidth() != width || secondImage.getHeight() != height) {
                this.mSecondImage = Bitmap.createScaledBitmap(secondImage, width, height, false);
            }

            this.resetMixedImage();
        }
    }

    private void resetMixedImage() {
        // Starts again from transparent and redraws the base and second images, undoing every
        // brush effect on the layer.
        mMixedImage.eraseColor(Color.TRANSPARENT);

        if (mImage != null) {
            mMixedCanvas.drawBitmap(mImage, 0, 0, mImagePaint);
        }
        if (mSecondImage != null) {
            mMixedCanvas.drawBitmap(mSecondImage, 0, 0, mImagePaint);
        }

        this.invalidate();
    }

    public void setOnBrushEventListener(DrawImageView.OnBrushEventListener listener) {
        this.brushEventListener = listener;
    }

    public void resetDraw() {
        if (!touched) {
            mPath.reset();

            this.invalidate();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (mImage != null) {
            // The whole current path is redrawn every frame, so the brushed region grows as the
            // path extends; cleared pixels stay cleared after the path is reset.
            mMixedCanvas.drawPath(mPath, mMaskPaint);
            mMixedCanvas.drawBitmap(usingPencil ? mImage : mMaskImage, 0, 0, mMaskImagePaint);
        }

        super.onDraw(canvas);
    }

    private class OnSelfTouchListener implements OnTouchListener {
        private boolean mutilTouched = false;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!editable || mImage == null) return false;

            // Refreshing the zoom on every event keeps stroke width and coordinate mapping in step
            // with pinch and pan.
            RectF rectF = getZoomedRect();

            setZoomValue(rectF.height());

            // Maps view pixels to image pixels through the visible rect, using its height for both
            // axes; e.g. view width 1000, x 500, zoomValue 0.5 and left 0.25 give 0.5 of the image
            // width.
            float x = mImage.getWidth() * (event.getX() / getWidth() * zoomValue + rectF.left);
            float y = mImage.getHeight() * (event.getY() / getHeight() * zoomValue + rectF.top);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (!mutilTouched) {
                        // A new finger while a stroke is drawing counts as multi-touch: the stroke
                        // is thrown away, the mixed layer is redrawn from its images, and later
                        // events are ignored until all fingers lift.
                        if (touched) {
                            mPath.reset();
                            resetMixedImage();

                            mutilTouched = true;
                            touched = false;

                            return false;
                        } else {
                            mutilTouched = false;
                            touched = true;
                        }

                        mPath.reset();
                        mPath.moveTo(x, y);

                        invalidate();

                        if (brushEventListener != null) {
                            brushEventListener.onBrushStart();
                        }
                    } else {
                        return false;
                    }
                    // the down event is left unconsumed
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!mutilTouched) {
                        mPath.lineTo(x, y);

                        invalidate();
                    } else {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mutilTouched) {
                        // Multi-touch mode ends only on the up event of the last finger.
                        if (event.getPointerCount() == 1) {
                            mutilTouched = false;
                        }

                        return false;
                    } else {
                        touched = false;
                    }

                    // An empty path sends nothing to the listener.
                    if (!mPath.isEmpty()) {
                        mStrokeCanvas.drawPath(mPath, mStrokePaint);

                        if (brushEventListener != null) {
                            // The listener gets a bitmap made from the scratch layer before that
                            // layer is erased for the next stroke.
                            brushEventListener.onBrushDone(Bitmap.createBitmap(mStrokeImage));
                        }

                        mStrokeImage.eraseColor(Color.TRANSPARENT);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }


    public interface OnBrushEventListener {
        void onBrushStart();

        void onBrushDone(Bitmap result);
    }
}
