/*
 * Configuration screen shown when a home-screen widget is placed: a switch stores whether the
 * widget service should run, and Save returns the widget id to the host. The result defaults to
 * cancelled, so leaving without saving aborts placement. updateWidgets runs on save and again from
 * the overridden finish(). It starts or stops WidgetService according to the stored flag, then
 * queues an update through UpdateIntentService.
 */
package com.velmetra.fuelfeed.ui;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.services.UpdateIntentService;
import com.velmetra.fuelfeed.services.WidgetService;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

public class WidgetConfigActivity extends AbstractActivity
{
    View saveButton;
    SwitchCompat serviceSwitchButton;
    int appWidgetId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);


        saveButton = findViewById(R.id.saveButton);
        serviceSwitchButton = (SwitchCompat)findViewById(R.id.serviceSwitchButton);



        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        saveButton.setOnClickListener(v -> {

            appWidgetId = 0;
            // Save does nothing when the intent carries no extras; with extras but no widget id,
            // it closes and leaves the result cancelled.
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);


                // If they gave us an intent without the widget id, just bail.
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    finish();
                    return;
                }

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);

                updateWidgets();
                finish();
            }



        });


        serviceSwitchButton.setOnCheckedChangeListener((v, checked) -> {
            prefs.setWidgetServiceOn(checked);
        });




    }

    @Override
    protected void onStart() {
        super.onStart();
        // The switch shows the stored flag each time the screen starts; if this changes the
        // switch, the listener set in onCreate writes the value back.
        serviceSwitchButton.setChecked(prefs.getWidgetServiceOn());


    }

    @Override
    protected String getPageName() {
        return "WidgetConfig";
    }


    /**
     * Every exit path, including back, refreshes the service and the widgets before closing, so
     * saving runs updateWidgets twice.
     */
    @Override
    public void finish() {
        updateWidgets();

        super.finish();
    }

    private void updateWidgets() {

        Intent intent = new Intent(this, WidgetService.class);

        // Whether the service starts or stops depends only on the stored flag, so a switch toggle
        // takes effect when this method next runs.
        if (SharedPrefsStorage.getInstance(this).getWidgetServiceOn()) {
            startService(intent);
        } else {
            stopService(intent);
        }



        Intent updateIntent = new Intent(this, UpdateIntentService.class);
        updateIntent.setAction(UpdateIntentService.ACTION_UPDATE);

        UpdateIntentService.enqueueWork(this, updateIntent);
    }
}
