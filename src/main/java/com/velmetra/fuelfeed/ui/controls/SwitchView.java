package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The on/off toggle of the settings screens. setChecked fires the OnCheckedChangeListener, as a
 * tap does.
 */
public class SwitchView extends SwitchCompat {
    /**
     * Only the inflation constructor exists, so the view comes from layout XML.
     */
    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
