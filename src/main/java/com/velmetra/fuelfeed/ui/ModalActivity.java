package com.velmetra.fuelfeed.ui;

import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;

/**
 * Base of the screens shown as a dialog over the current one: the window floats over the screen
 * underneath instead of replacing it.
 */
public class ModalActivity extends AbstractActivity {
    @Override
    protected void onBeforeCreate() {
        setTheme(R.style.Theme_AppCompat_Light_Dialog);
    }
}
