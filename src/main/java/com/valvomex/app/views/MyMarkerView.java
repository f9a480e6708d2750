/*
 * Fills the two text views of a chart marker each time a point is picked. The price comes from the
 * entry's y value, and the time and currency from a ChartMarkerItem attached as the entry's data.
 * Entries without one show only the value.
 */
package com.valvomex.app.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.valvomex.app.R;
import com.valvomex.app.models.ChartMarkerItem;
import com.valvomex.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The marker of the large price chart: the touched point's price with its currency, and its time.
 */
public class MyMarkerView extends MarkerView {
    private TextView tvContent;
    private TextView tvDate;
    /**
     * Day, month, hour and minute, with no year, in the device's default time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm");

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvDate = (TextView) findViewById(R.id.tvDate);
    }

    @Override
    public void refreshContent(Entry e) {
        String value = Utils.doubleToString(Double.valueOf(e.getY()), 1, 6);
        if (e.getData() instanceof ChartMarkerItem) {
            ChartMarkerItem item = (ChartMarkerItem) e.getData();
            tvContent.setText(value + " " + item.getCurrency());
            // The item holds seconds while Date wants milliseconds, hence the factor of 1000.
            tvDate.setText(format.format(new Date(item.getTime() * 1000L)));
        } else {
            tvContent.setText(value);
            // Cleared so that a time from an earlier point is not left showing.
            tvDate.setText("");
        }
        // Called last so the parent lays out the marker with the new text.
        super.refreshContent(e);
    }
}
