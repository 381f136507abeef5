package com.velmetra.fuelfeed.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its host, when the host implements MapFragmentListener, once its view
 * exists and of every touch on the map.
 */
public class ExtendedMapFragment extends SupportMapFragment {
    public interface MapFragmentListener {
        void onViewCreated();

        void onFragmentViewTouched(MotionEvent motionEvent);
    }

    private MapFragmentListener listener;

    /** A fragment whose map starts with these options, as SupportMapFragment.newInstance makes one. */
    public static ExtendedMapFragment newInstance(GoogleMapOptions options) {
        ExtendedMapFragment fragment = new ExtendedMapFragment();
        // Reuses the arguments bundle SupportMapFragment builds from the options, so the map reads
        // them as it would for its own instance.
        fragment.setArguments(SupportMapFragment.newInstance(options).getArguments());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the listener gets no callbacks, and nothing fails.
        if (context instanceof MapFragmentListener) {
            listener = (MapFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity that has gone.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View map = super.onCreateView(inflater, container, savedInstanceState);
        // The map's own view takes the touches, so a wrapper around it sees them first
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Every event of a gesture, from down to up, is reported before the map sees it.
                // Reporting never consumes it.
                if (listener != null) {
                    listener.onFragmentViewTouched(event);
                }
                return super.dispatchTouchEvent(event);
            }
        };
        wrapper.addView(map);
        // The view Android gets back, and later passes to onViewCreated, is this wrapper, not the
        // map's own view.
        return wrapper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            listener.onViewCreated();
        }
    }
}
