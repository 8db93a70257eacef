/*
 * Draws a square outline around a touch point. beginTouchOnPosition shows it in light gray, and
 * finishTouchWithColor recolors it and hides it 300 ms later by posting endTouchRunnable to a
 * handler.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DrawFocusView extends View {
    private boolean haveTouch = false;

    private Rect touchArea;
    private Paint paint;
    private Handler handler = new Handler();
    private Runnable endTouchRunnable = new Runnable() {
        @Override
        public void run() {
            DrawFocusView.this.haveTouch = false;
            DrawFocusView.this.invalidate();
        }
    };


    public DrawFocusView(Context context) {
        super(context);

        this.init();
    }

    public DrawFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
    }

    private void init() {
        this.paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        this.haveTouch = false;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (haveTouch) {
            canvas.drawRect(touchArea.left, touchArea.top, touchArea.right, touchArea.bottom, paint);
        }
    }


    public void beginTouchOnPosition(Point point) {
        // Drops any pending hide from an earlier touch so it can't clear this new square.
        handler.removeCallbacks(endTouchRunnable);

        haveTouch = true;
        // The square is 200 px wide and centred on the point; e.g. (300, 400) gives left 200, top
        // 300, right 400, bottom 500.
        touchArea = new Rect(point.x - 100, point.y - 100, point.x + 100, point.y + 100);
        paint.setColor(0xEED7D7D7);

        this.invalidate();
    }

    public void finishTouchWithColor(int color) {
        paint.setColor(color);

        this.invalidate();
        // Restarts the timer, so the hide is scheduled only by the last finish call within 300 ms.
        handler.removeCallbacks(endTouchRunnable);
        handler.postDelayed(endTouchRunnable, 300);
    }
}
