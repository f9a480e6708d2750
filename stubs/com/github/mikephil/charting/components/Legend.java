/*
 * Stand-in for MPAndroidChart's Legend (not served here): when enabled the stand-in LineChart
 * writes the data sets' labels.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
