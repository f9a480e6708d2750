/*
 * Pairs a View with a name in public mutable fields set by the constructor.
 */
package com.valvomex.app.models;

import android.view.View;

public class TooltipResult {
    public View view;
    public String name;

    public TooltipResult(View view, String name) {
        this.view = view;
        this.name = name;
    }
}
