/*
 * Frame layout that sizes itself to a width:height ratio taken from the ratio_width and
 * ratio_height attributes, 1:1 by default. It then measures its children with those exact sizes.
 */
package com.melvavan.shee.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvavan.shee.R;

public class FixedRatioFrameLayout extends FrameLayout {
    private int ratioWidth = 1;
    private int ratioHeight = 1;


    /**
     * Attributes are not read here, so instances created in code stay 1:1.
     */
    public FixedRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context, attrs);
    }

    public FixedRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioFrameLayout);

        ratioWidth = a.getInt(R.styleable.FixedRatioFrameLayout_ratio_width, ratioWidth);
        ratioHeight = a.getInt(R.styleable.FixedRatioFrameLayout_ratio_height, ratioHeight);

        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified dimension has no limit, which is expressed as Integer.MAX_VALUE.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // When the parent fixes both sides, the ratio is ignored.
        if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY){
            width = maxWidth;
            height = maxHeight;
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // Width follows height but is capped; e.g. ratio 4:3, height exactly 300 and width at
            // most 500 give width min(500, 400) = 400 and height 300.
            width = Math.min(maxWidth, maxHeight * ratioWidth / ratioHeight);
            height = width * ratioHeight / ratioWidth;
        } else if (widthMode == MeasureSpec.EXACTLY) {
            // Mirror case; e.g. 4:3 with width exactly 400 and height at most 200 gives height 200
            // and width 266, because integer division truncates.
            height = Math.min(maxHeight, maxWidth * ratioHeight / ratioWidth);
            width = height * ratioWidth / ratioHeight;
        } else {
            // The size fits within both bounds; e.g. 4:3 with at most 800 by 300 is limited by
            // height and gives 400 by 300, otherwise width decides.
            if (maxHeight != Integer.MAX_VALUE
                    && maxWidth > maxHeight * ratioWidth / ratioHeight) {
                height = maxHeight;
                width = height * ratioWidth / ratioHeight;
            } else {
                width = maxWidth;
                height = width * ratioHeight / ratioWidth;
            }
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
