package com.valvomex.app;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Vertical LinearLayoutManager for the chat list, whose data may change while a layout pass runs:
 * predictive animations are off and a layout that meets a list changed under it is skipped instead
 * of crashing (the next notify lays it out again).
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.d("MIINE", "layout skipped: " + e);
        }
    }
}
