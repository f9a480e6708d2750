/*
 * Stand-in for MPAndroidChart's LineChart (not served, and no chart renderer is rebuilt here): a
 * plain View that keeps the data, axes and flags it is given and draws each data set as a line
 * scaled to the data's bounds. A touch (when enabled) picks the nearest point of the first data
 * set and shows the marker above it.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Extends a plain View, unlike MPAndroidChart's LineChart, which is a ViewGroup through its chart
 * base classes.
 */
public class LineChart extends View {
    private static final int[] COLORS = {0xFF2E7D32, 0xFF1565C0, 0xFFC62828, 0xFF6A1B9A};

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private Entry highlighted;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private boolean drawGridBackground = true;
    private boolean drawBorders = false;
    private float[] offsets;
    private float phase = 1f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * The drag, scale and pinch-zoom flags set here are only stored and never read, so touches
     * never pan or zoom the chart, unlike MPAndroidChart, where these flags control dragging and
     * zooming.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /** Fixed space (px) around the plotted area, in place of the room left for the axis labels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    /** Draws the lines growing from the left over the given time (ms). */
    public void animateXY(int durationX, int durationY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Both durations collapse into the longer one, and only the count of points drawn grows
        // with the phase, so there is no separate vertical animation as in MPAndroidChart's
        // animateXY.
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private boolean hasPoints() {
        return data != null && data.getDataSetCount() > 0 && data.getXMax() >= data.getXMin();
    }

    private float left() {
        return offsets != null ? offsets[0] : axisLeft.isEnabled() ? 90 : 10;
    }

    private float top() {
        return offsets != null ? offsets[1] : 10;
    }

    private float right() {
        return getWidth() - (offsets != null ? offsets[2] : axisRight.isEnabled() ? 90 : 10);
    }

    private float bottom() {
        return getHeight() - (offsets != null ? offsets[3] : xAxis.isEnabled() ? 40 : 10);
    }

    private float px(float x) {
        float range = data.getXMax() - data.getXMin();
        return left() + (range == 0 ? 0.5f : (x - data.getXMin()) / range) * (right() - left());
    }

    private float py(float y) {
        float range = data.getYMax() - data.getYMin();
        return bottom() - (range == 0 ? 0.5f : (y - data.getYMin()) / range) * (bottom() - top());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing at all is drawn, whereas MPAndroidChart draws its no-data text.
        if (!hasPoints()) return;
        float l = left(), t = top(), r = right(), b = bottom();
        paint.setTextSize(24);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(l, t, r, b, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.GRAY);
        if (drawBorders) canvas.drawRect(l, t, r, b, paint);
        for (int i = 1; i < 4; i++) {
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled())
                canvas.drawLine(l, t + (b - t) * i / 4, r, t + (b - t) * i / 4, paint);
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled())
                canvas.drawLine(l + (r - l) * i / 4, t, l + (r - l) * i / 4, b, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(l, t, l, b, paint);
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) canvas.drawLine(r, t, r, b, paint);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) canvas.drawLine(l, b, r, b, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        if (axisLeft.isEnabled()) {
            canvas.drawText(axisLeft.format(data.getYMax()), 2, t + 24, paint);
            canvas.drawText(axisLeft.format(data.getYMin()), 2, b, paint);
        }
        if (xAxis.isEnabled()) {
            canvas.drawText(xAxis.format(data.getXMin()), l, b + 30, paint);
            String last = xAxis.format(data.getXMax());
            canvas.drawText(last, r - paint.measureText(last), b + 30, paint);
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            List<Entry> values = set.getValues();
            int count = Math.round(values.size() * phase);
            if (count == 0) continue;
            int color = COLORS[s % COLORS.length];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = values.get(i);
                if (i == 0) line.moveTo(px(e.getX()), py(e.getY()));
                else line.lineTo(px(e.getX()), py(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px(values.get(count - 1).getX()), b);
                fill.lineTo(px(values.get(0).getX()), b);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color & 0x40FFFFFF);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                Entry e = values.get(i);
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(px(e.getX()), py(e.getY()), 4, paint);
                if (set.isDrawValuesEnabled()) canvas.drawText(String.valueOf(e.getY()), px(e.getX()), py(e.getY()) - 8, paint);
            }
            if (legend.isEnabled() && set.getLabel() != null)
                canvas.drawText(set.getLabel(), l + 4 + 200 * s, getHeight() - 4, paint);
        }
        if (marker != null && highlighted != null) {
            float x = px(highlighted.getX()), y = py(highlighted.getY());
            canvas.drawCircle(x, y, 6, paint);
            canvas.save();
            canvas.translate(Math.max(0, Math.min(x - marker.getWidth() / 2f, getWidth() - marker.getWidth())),
                    Math.max(0, y - marker.getHeight() - 8));
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** Highlights the point of the first data set nearest to the touch, and fills the marker. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasPoints()) return false;
        List<Entry> values = data.getDataSetByIndex(0).getValues();
        Entry nearest = null;
        for (Entry e : values) {
            if (nearest == null || Math.abs(px(e.getX()) - event.getX()) < Math.abs(px(nearest.getX()) - event.getX()))
                nearest = e;
        }
        highlighted = nearest;
        if (marker != null && nearest != null) marker.refreshContent(nearest);
        invalidate();
        return true;
    }
}
