/*
 * Supplies placeholder rows while real content loads. Each row is a plain inflation of the layout
 * id given at construction. Item contents are never bound to the views: the items list only sets
 * how many rows appear. A recycled row that carries this adapter's ViewHolder tag is returned as
 * it is.
 */
package com.velmetra.fuelfeed.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShimmerAdapter extends BaseAdapter {

    /**
     * Only its size matters to the list; setItems replaces it and triggers a redraw.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater inflater;
    private int itemResourceId;
    private Activity activity;

    public ShimmerAdapter(Activity activity, int resource) {
        this.inflater = LayoutInflater.from(activity);
        this.itemResourceId = resource;
        this.activity = activity;
    }

    public void setItems(List<Object> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // All placeholders share id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View rowView = null;

        ViewHolder holder = null;
        // A recycled view whose tag is not this adapter's holder is not reused but replaced by a
        // fresh inflation.
        if (v == null || !(v.getTag() instanceof ViewHolder)) {
            // Inflated with no parent, so the root's layout_ attributes are not resolved against
            // the list.
            rowView = inflater.inflate(itemResourceId, null, false);
            holder = new ViewHolder();
            holder.parent = rowView;
            rowView.setTag(holder);
        } else {
            // Reuse the view held by the existing holder
            return ((ViewHolder) v.getTag()).parent;
        }
        // Generate the view
        return rowView;
    }


    /**
     * Holds only the row itself, so that reuse can return it.
     */
    public class ViewHolder {
        public View parent;
    }


}
