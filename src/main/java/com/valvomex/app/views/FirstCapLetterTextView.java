/*
 * Overrides the setText overload that setText(CharSequence) and the resource-id setText reach, so
 * text set from code or from resources is capitalised the same way.
 */
package com.valvomex.app.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView that shows its text with the first letter capitalised ("pending" shows "Pending").
 */
public class FirstCapLetterTextView extends AppCompatTextView {

    public FirstCapLetterTextView(Context context) {
        super(context);
    }

    public FirstCapLetterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstCapLetterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only a leading lowercase letter changes; "9am", "Done", empty and null text pass through
        // unchanged. Rebuilding the text as a String drops any spans the original carried.
        if (text != null && text.length() > 0 && Character.isLowerCase(text.charAt(0))) {
            text = Character.toUpperCase(text.charAt(0)) + text.subSequence(1, text.length()).toString();
        }
        super.setText(text, type);
    }
}
