/*
 * Formats chart x-axis values as dates: each value is an offset added to a fixed reference
 * timestamp, then printed as day.month for daily charts or hours:minutes otherwise.
 */
package com.valvomex.app.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DayAxisFormatter implements IAxisValueFormatter {
    private DateFormat mDateFormat;
    private Date mDate;
    private long referenceTimestamp;

    public DayAxisFormatter(long referenceTimestamp, boolean isDaily) {
        this.referenceTimestamp = referenceTimestamp;
        // The pattern is chosen once here; SimpleDateFormat uses the default locale and time zone.
        this.mDateFormat = isDaily ? new SimpleDateFormat("dd.MM") : new SimpleDateFormat("HH:mm");
        this.mDate = new Date();
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        long convertedValue = referenceTimestamp + (long) value;
        return getDate(convertedValue);
    }

    private String getDate(long timestamp) {

        try {
            // One Date is reused for every label; any formatting failure yields "xx" instead of
            // throwing into the chart.
            mDate.setTime(timestamp * 1000000L);
            return mDateFormat.format(mDate);
        } catch (Exception ex) {
            return "xx";
        }
    }

}
