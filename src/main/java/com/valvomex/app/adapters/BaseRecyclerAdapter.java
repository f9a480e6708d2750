/*
 * Base adapter that records which row was last long-pressed so its subclasses can read it. The row
 * count is zero and no view holders are created, so it shows nothing on its own. Each bound row
 * gets a long-click listener, and onViewRecycled removes that listener again.
 */
package com.valvomex.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Holds -1 until the first long press; after that, the adapter position of the most recently
     * long-pressed row.
     */
    private int longClickItemPosition = -1;

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Returning false leaves the long press unconsumed, so the view still goes on to open its
        // context menu.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setLongClickItemPosition(holder.getAdapterPosition());
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public int getLongClickItemPosition() {
        return longClickItemPosition;
    }

    public void setLongClickItemPosition(int longClickItemPosition) {
        this.longClickItemPosition = longClickItemPosition;
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // The listener is removed here so a recycled view carries no listener from its old row
        // until it is bound again.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }
}
