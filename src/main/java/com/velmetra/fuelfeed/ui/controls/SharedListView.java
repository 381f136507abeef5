/*
 * Lets a ListView send scroll events to several listeners. Every setOnScrollListener() call adds
 * to a list and registers one shared listener with ListView, which forwards each event to the
 * listeners in the order they were added.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SharedListView extends ListView {

    public SharedListView(Context context) {
        super(context);
    }

    public SharedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listeners are never removed, and null is not added. Setting the same listener twice adds
     * it twice, so it gets each event twice.
     */
    List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();

    /**
     * Passing null still registers the shared listener and leaves earlier listeners in place, so
     * it cannot clear them.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        if (l != null) scrollListeners.add(l);
        super.setOnScrollListener(commonListener);
    }

    /**
     * Installed as the only real listener on ListView; each callback loops over the list, so every
     * registered listener gets the same arguments.
     */
    AbsListView.OnScrollListener commonListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (AbsListView.OnScrollListener listener : scrollListeners) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (AbsListView.OnScrollListener listener : scrollListeners) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };
}
