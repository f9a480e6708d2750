/*
 * Maps animation progress to a damped cosine, 1 - e^(-t/amp)·cos(freq·t), which starts at 0,
 * swings past 1 and settles toward 1.
 */
package com.valvomex.app.utils;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    /**
     * Both arguments replace the field defaults; a larger amp slows the decay, so the bounce lasts
     * longer.
     */
    public MyBounceInterpolator(double amp, double freq) {
        mAmplitude = amp;
        mFrequency = freq;
    }

    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
