/*
 * A GridView that, once setExpanded(true) is called, measures itself tall enough to show every row
 * and keeps that height in its layout params. This lets it sit inside a scrolling parent without
 * scrolling on its own. With the flag off, it measures like a plain GridView.
 */
package com.norlaren.attausiladmin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that, when expanded, is as tall as all its rows, so it can sit inside a scroll view.
 */
public class ExpandableHeightGridView extends GridView {
    private boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The new value only takes effect on the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // MeasureSpec keeps the mode in the top two bits, so the size must fit in the
            // remaining 30 bits; MAX_VALUE >> 2 is the largest size that fits. AT_MOST lets the
            // grid take as much height as all its rows need.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the measured height makes the parent lay the grid out at full height. This
            // assumes layout params are already set on the view.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
