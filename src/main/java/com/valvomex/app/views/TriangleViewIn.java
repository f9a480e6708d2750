/*
 * Fills a right triangle in the view's top-left corner with the colorBubbleIn color resource. The
 * constructors only pass through to View, so it can be built in code or inflated from XML; onDraw
 * rebuilds the path and paint from the current width on every draw.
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

public class TriangleViewIn extends View{

    public TriangleViewIn(Context context) {
        super(context);
    }

    public TriangleViewIn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TriangleViewIn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sizeX = getWidth();
        int sizeY = getWidth();

        // Both legs use the width, so a 40-pixel-wide view gets corners (0,0), (0,40) and (40,0);
        // a width of zero gives an empty fill.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0, sizeY);
        path.lineTo(sizeX, 0);
        path.lineTo(0, 0); // Optional
        path.close();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorBubbleIn));
        canvas.drawPath(path, paint);
    }

}
