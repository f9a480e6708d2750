/*
 * Wraps a PopupWindow around a FrameLayout container. The setters configure it as a chain, and
 * show places it on screen. setLocationByAttachedView must come before show, and before setGravity
 * on a shown dialog, because location reads the attached view. The position is in screen
 * coordinates: the view's top-left corner, moved down by the view's height or up by the popup's
 * height.
 */
package com.valvomex.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * A plain popup that shows a layout on a coloured background next to the view it is attached to:
 * below it (gravity 1, the default) or above it (gravity 0). A touch outside closes it.
 */
public class EasyDialog {
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    private final FrameLayout container;
    private final PopupWindow popup;
    private View attachedView;
    private int gravity = GRAVITY_BOTTOM;

    public EasyDialog(Context context) {
        container = new FrameLayout(context);
        // The true argument makes the popup focusable, so it takes focus while shown.
        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent window background means only the container's own colour shows.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
    }

    public EasyDialog setLayout(View layout) {
        // Replaces any earlier layout, so the container holds at most one child.
        container.removeAllViews();
        container.addView(layout);
        return this;
    }

    public EasyDialog setLocationByAttachedView(View view) {
        attachedView = view;
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        container.setBackgroundColor(color);
        return this;
    }

    public EasyDialog setMatchParent(boolean matchParent) {
        // Only the width changes; the height always wraps the content.
        popup.setWidth(matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    /** Moves a shown dialog above (0) or below (1) its view when the side changes. */
    public EasyDialog setGravity(int gravity) {
        // Does nothing when the side is unchanged, so repeated calls cause no update.
        if (this.gravity != gravity) {
            this.gravity = gravity;
            if (popup.isShowing()) {
                int[] xy = location();
                // Passing -1 for width and height keeps the current size and moves only the
                // position.
                popup.update(xy[0], xy[1], -1, -1);
            }
        }
        return this;
    }

    public EasyDialog show() {
        int[] xy = location();
        // NO_GRAVITY makes x and y absolute offsets from the screen's top-left corner.
        popup.showAtLocation(attachedView, Gravity.NO_GRAVITY, xy[0], xy[1]);
        return this;
    }

    private int[] location() {
        int[] xy = new int[2];
        attachedView.getLocationOnScreen(xy);
        if (gravity == GRAVITY_BOTTOM) {
            // Example: a view at y 200 with height 48 puts the popup's top at 248.
            xy[1] += attachedView.getHeight();
        } else {
            // Before the first layout the container's height is 0, so it is measured unconstrained
            // to learn how tall its content wants to be.
            if (container.getHeight() == 0) {
                container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }
            // Uses the larger of the laid-out and measured heights. A view whose top is at y 500
            // and a 120 px popup give y 380.
            xy[1] -= Math.max(container.getHeight(), container.getMeasuredHeight());
        }
        return xy;
    }
}
