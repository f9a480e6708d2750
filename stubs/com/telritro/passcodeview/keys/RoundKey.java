/*
 * Stands in for com.telritro.passcodeview.keys.RoundKey (the PIN pad library is not served): the
 * look of the pad's round keys, built from resource ids.
 */
package com.telritro.passcodeview.keys;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.telritro.passcodeview.PinView;

public class RoundKey {

    private final int padding;
    private final int strokeColor;
    private final int strokeWidth;
    private final int textColor;
    private final float textSize;

    public RoundKey(int padding, int strokeColor, int strokeWidth, int textColor, float textSize) {
        this.padding = padding;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.textColor = textColor;
        this.textSize = textSize;
    }

    /** Draws the key as a circle, its label centred. */
    public void apply(TextView key) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.TRANSPARENT);
        circle.setStroke(strokeWidth, strokeColor);
        key.setBackground(circle);
        key.setTextColor(textColor);
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        key.setGravity(Gravity.CENTER);
    }

    public int getPadding() {
        return padding;
    }

    public static class Builder {
        private final PinView pinView;
        private final Resources res;
        private int padding;
        private int strokeColor = Color.GRAY;
        private int strokeWidth;
        private int textColor = Color.BLACK;
        private float textSize;

        public Builder(PinView pinView) {
            this.pinView = pinView;
            this.res = pinView.getResources();
            float density = res.getDisplayMetrics().density;
            padding = Math.round(8 * density);
            strokeWidth = Math.round(density);
            textSize = 24 * res.getDisplayMetrics().scaledDensity;
        }

        public Builder setKeyPadding(int dimenId) {
            padding = res.getDimensionPixelSize(dimenId);
            return this;
        }

        public Builder setKeyStrokeColorResource(int colorId) {
            strokeColor = ContextCompat.getColor(pinView.getContext(), colorId);
            return this;
        }

        public Builder setKeyStrokeWidth(int dimenId) {
            strokeWidth = res.getDimensionPixelSize(dimenId);
            return this;
        }

        public Builder setKeyTextColorResource(int colorId) {
            textColor = ContextCompat.getColor(pinView.getContext(), colorId);
            return this;
        }

        public Builder setKeyTextSize(int dimenId) {
            textSize = res.getDimension(dimenId);
            return this;
        }

        public RoundKey build() {
            return new RoundKey(padding, strokeColor, strokeWidth, textColor, textSize);
        }
    }
}
