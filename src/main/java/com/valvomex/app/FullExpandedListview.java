package com.valvomex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView for use inside a scrolling parent: once expanded it measures itself tall enough to
 * show all its rows, so it never scrolls on its own.
 */
public class FullExpandedListview extends ListView {

    private boolean expanded = false;

    public FullExpandedListview(Context context) {
        super(context);
    }

    public FullExpandedListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullExpandedListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest height a measure spec can carry, with AT_MOST, lets every row be laid out.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
