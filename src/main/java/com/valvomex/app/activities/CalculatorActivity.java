/*
 * Activity that only runs the base onCreate; it sets no layout, so its window stays empty.
 */
package com.valvomex.app.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class CalculatorActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
