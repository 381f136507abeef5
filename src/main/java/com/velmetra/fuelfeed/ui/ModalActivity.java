package com.velmetra.fuelfeed.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;

/**
 * Base of the screens shown as a dialog over the current one: the window floats over the screen
 * underneath, as wide as the screen allows, instead of replacing it.
 */
public class ModalActivity extends AbstractActivity {
    @Override
    protected void onBeforeCreate() {
        // The theme has to be in place before any view is inflated, or it does not take effect.
        setTheme(R.style.ModalTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A floating window would otherwise shrink to its content
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
