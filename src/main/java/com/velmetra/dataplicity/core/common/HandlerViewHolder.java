/*
 * RecyclerView holder that keeps an item's position and an image view in public fields set by its
 * user. The constructor sets neither, so they start as 0 and null until assigned.
 */
package com.velmetra.dataplicity.core.common;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class HandlerViewHolder extends RecyclerView.ViewHolder {


    public HandlerViewHolder(View itemView) {
        super(itemView);


    }

    public int position;

    public ImageView imageview;

    public ImageView getImageview() {
        return imageview;
    }

    public void setImageview(final ImageView view) {
        imageview = view;
    }
}
