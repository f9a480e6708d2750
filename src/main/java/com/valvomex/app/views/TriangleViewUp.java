/*
 * Fills a white, upward-pointing triangle sized from the view's width alone, with its base across
 * the full width and its apex centred above it. The constructors only pass through to View, and
 * each onDraw call rebuilds the path and paint.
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

public class TriangleViewUp extends View {

    public TriangleViewUp(Context context) {
        super(context);
    }

    public TriangleViewUp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TriangleViewUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = getWidth();

        Path path = new Path();
        // The base sits at 80% of the width and the apex at one third; for width 60 the corners
        // are (60,48), (0,48) and (30,20).
        path.moveTo(size, size - 0.2f * size);
        path.lineTo(0, size - 0.2f * size);
        // Float division keeps odd widths exact, so a width of 61 puts the apex at x = 30.5 rather
        // than 30.
        path.lineTo(size / 2.0f, size / 3.0f);
        path.lineTo(size, size - 0.2f * size);
        path.close();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        canvas.drawPath(path, paint);
    }
}
