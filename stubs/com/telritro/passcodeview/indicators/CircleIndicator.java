/*
 * Stands in for com.telritro.passcodeview.indicators.CircleIndicator (the PIN pad library is not
 * served): the dots that show how many digits are typed, filled for each typed one.
 */
package com.telritro.passcodeview.indicators;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.telritro.passcodeview.PinView;

public class CircleIndicator {

    private final int radius;
    private final int filledColor;
    private final int strokeColor;
    private final int strokeWidth;

    public CircleIndicator(int radius, int filledColor, int strokeColor, int strokeWidth) {
        this.radius = radius;
        this.filledColor = filledColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    public int getDiameter() {
        return 2 * radius;
    }

    public void apply(View dot, boolean filled) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(filled ? filledColor : Color.TRANSPARENT);
        circle.setStroke(strokeWidth, strokeColor);
        dot.setBackground(circle);
    }

    public static class Builder {
        private final PinView pinView;
        private final Resources res;
        private int radius;
        private int filledColor = Color.DKGRAY;
        private int strokeColor = Color.DKGRAY;
        private int strokeWidth;

        public Builder(PinView pinView) {
            this.pinView = pinView;
            this.res = pinView.getResources();
            float density = res.getDisplayMetrics().density;
            radius = Math.round(6 * density);
            strokeWidth = Math.round(density);
        }

        public Builder setIndicatorRadius(int dimenId) {
            radius = res.getDimensionPixelSize(dimenId);
            return this;
        }

        public Builder setIndicatorFilledColorResource(int colorId) {
            filledColor = ContextCompat.getColor(pinView.getContext(), colorId);
            return this;
        }

        public Builder setIndicatorStrokeColorResource(int colorId) {
            strokeColor = ContextCompat.getColor(pinView.getContext(), colorId);
            return this;
        }

        public Builder setIndicatorStrokeWidth(int dimenId) {
            strokeWidth = res.getDimensionPixelSize(dimenId);
            return this;
        }

        public CircleIndicator build() {
            return new CircleIndicator(radius, filledColor, strokeColor, strokeWidth);
        }
    }
}
