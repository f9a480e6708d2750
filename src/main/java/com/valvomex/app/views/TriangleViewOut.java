/*
 * Fills a right triangle in the view's top-right corner, a mirror image of TriangleViewIn, using
 * the colorTabIndicator color resource. The constructors only pass through to View, and onDraw
 * rebuilds the path and paint from the current width each time.
 */
package com.valvomex.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.valvomex.app.R;

public class TriangleViewOut extends View{

    public TriangleViewOut(Context context) {
        super(context);
    }

    public TriangleViewOut(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TriangleViewOut(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sizeX = getWidth();
        int sizeY = getWidth();

        // The right angle sits at the top-right corner; a 40-pixel-wide view gets corners (40,0),
        // (40,40) and (0,0), so its diagonal runs from top-left to bottom-right.
        Path path = new Path();
        path.moveTo(sizeX, 0);
        path.lineTo(sizeX, sizeY);
        path.lineTo(0, 0);
        path.lineTo(sizeX, 0); // Optional
        path.close();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorTabIndicator));
        canvas.drawPath(path, paint);
    }

}
