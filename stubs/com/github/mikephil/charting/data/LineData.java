/*
 * Stand-in for MPAndroidChart's LineData (not served here): the data sets of one chart and the
 * bounds of their entries.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private float xMin, xMax, yMin, yMax;

    public LineData() {
        this(new ArrayList<ILineDataSet>());
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Recomputes the bounds after the entries of a data set were replaced. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
