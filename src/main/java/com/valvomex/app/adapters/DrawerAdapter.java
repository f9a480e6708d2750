/*
 * Feeds a list of drawer entries into a ListView, turning each entry into either a divider row or
 * an icon-and-name row, and marks divider rows as disabled so they ignore taps. Each call to
 * getView inflates a new row and does not reuse the view passed in.
 */
package com.valvomex.app.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvomex.app.R;
import com.valvomex.app.models.DrawerItem;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so adapter positions index straight into the caller's list
     * and later changes to it show on the next redraw.
     */
    private List<DrawerItem> data;
    private LayoutInflater inflater;
    private int colorNew;

    public DrawerAdapter(List<DrawerItem> data, Context context) {
        this.data = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.colorNew = ContextCompat.getColor(context, R.color.colorNew);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        DrawerItem currentItem = data.get(pos);
        if (currentItem.getType() == DrawerItem.TYPE.DIVIDER) {
            view = inflater.inflate(R.layout.item_divider, null);
        } else {
            view = inflater.inflate(R.layout.item_drawer, null);
            TextView name = (TextView) view.findViewById(R.id.tvName);
            ImageView icon = (ImageView) view.findViewById(R.id.ivIcon);
            name.setText(currentItem.getName());
            icon.setImageResource(currentItem.getIcon());
            // the last two items are shown dimmed
            if (pos == data.size() - 1 || pos == data.size() - 2) {
                name.setAlpha(0.4f);
                icon.setAlpha(0.4f);
            } else {
                name.setAlpha(1.0f);
                icon.setAlpha(1.0f);

            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only divider rows are disabled; rows of every other type stay clickable.
        return data.get(position).getType() != DrawerItem.TYPE.DIVIDER;
    }
}
