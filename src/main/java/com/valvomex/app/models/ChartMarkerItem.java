package com.valvomex.app.models;

/**
 * What a chart point carries for its marker: the point's time as the history gives it (seconds)
 * and the quote currency of its price.
 */
public class ChartMarkerItem {
    private long time;
    private String currency;

    public ChartMarkerItem(long time, String currency) {
        this.time = time;
        this.currency = currency;
    }

    public long getTime() {
        return time;
    }

    public String getCurrency() {
        return currency;
    }
}
