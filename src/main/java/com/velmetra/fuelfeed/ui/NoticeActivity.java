/*
 * Shows a notice inside a modal activity, marks in prefs that the notice has been shown as soon as
 * it is created, and closes when OK is tapped.
 */
package com.velmetra.fuelfeed.ui;

import android.os.Bundle;
import android.view.View;

import com.velmetra.fuelfeed.R;

public class NoticeActivity extends ModalActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_notice);

        prefs.setShownFcNotice(true);

        //init controls
        View buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener((v) -> finish());
    }

}
