/*
 * Stand-in for MPAndroidChart's ILineDataSet (not served here): what the stand-in LineChart reads
 * from a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getValues();

    String getLabel();

    float getLineWidth();

    boolean isDrawValuesEnabled();

    boolean isDrawFilledEnabled();

    boolean isDrawCirclesEnabled();
}
