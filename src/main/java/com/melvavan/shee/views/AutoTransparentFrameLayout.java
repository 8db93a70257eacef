/*
 * Frame layout that dims itself while pressed by multiplying its alpha by a factor from the
 * pressed_alpha attribute, 0.5 by default, and divides that factor back out on release.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvavan.shee.R;

public class AutoTransparentFrameLayout extends FrameLayout {
    private float pressedAlpha;


    public AutoTransparentFrameLayout(Context context) {
        super(context);

        init(null, 0);
    }

    public AutoTransparentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public AutoTransparentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoTransparentFrameLayout, defStyle, 0);

        pressedAlpha = a.getFloat(R.styleable.AutoTransparentFrameLayout_pressed_alpha, 0.5f);
        a.recycle();
    }

    @Override
    public void setPressed(boolean pressed) {
        if (pressed != isPressed()) {
            // Alpha is scaled only on a real state change, so repeated setPressed calls don't
            // compound; e.g. alpha 1.0 with factor 0.5 becomes 0.5 when pressed and returns to 1.0
            // on release.
            this.setAlpha(pressed ? this.getAlpha() * pressedAlpha : this.getAlpha() / pressedAlpha);

            super.setPressed(pressed);
        }
    }
}
