/*
 * Caps the view's measured height at a pixel limit. The limit comes from the dialog_max_height
 * dimension unless setMaxHeight replaces it, and onMeasure shrinks the parent's height spec before
 * ScrollView measures.
 */
package com.qihoo.browser.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.qh.mse.share.R;

public class ScrollViewMax extends ScrollView {

    private int maxHeight;

    public ScrollViewMax(Context context) {
        this(context, null);
    }

    public ScrollViewMax(Context context, AttributeSet attrs) {
        super(context, attrs);

        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.dialog_max_height);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Only the size is cut and the mode is kept, so AT_MOST 1200 with maxHeight 800 becomes
        // AT_MOST 800; a spec of size 0 is never capped.
        if (maxHeight < h) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                    MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
