/*
 * Each item view registers its holder as its context-menu builder. The menu then offers three
 * fixed actions, mention, quote and copy, under an empty header.
 */
package com.valvomex.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.valvomex.app.R;

public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenu.setHeaderTitle("");
        // All three items share group 0 and order 0, so they appear in the order they are added.
        contextMenu.add(0, R.id.act_mention, 0, R.string.actMention);
        contextMenu.add(0, R.id.act_quote, 0, R.string.actQuote);
        contextMenu.add(0, R.id.act_copy, 0, R.string.actCopy);

    }
}
