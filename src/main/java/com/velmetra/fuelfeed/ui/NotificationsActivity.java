/*
 * Shows and edits the push-notification setting of the driver profile cached in prefs. onResume
 * first shows the cached value without animation, then reloads the profile and cards from the
 * server and shows the result again. Flipping the toggle sends an update built from the cached
 * profile with the new flag, behind a loading overlay, and then refreshes the views with
 * animation. The icons, disclaimer and accessibility description follow the toggle's checked state
 * whenever updateViews runs.
 */
package com.velmetra.fuelfeed.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.fuelfeed.ui.controls.SwitchView;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;

public class NotificationsActivity extends AbstractActivity {
    View loadingOverlay;
    SwitchView notificationToggle;
    ImageView notificationIconOn;
    ImageView notificationIconOff;
    View disclaimerLabel;
    View backButton;
    MenuBarControl menuBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        //init controls
        loadingOverlay = findViewById(R.id.loadingOverlay);
        notificationToggle = findViewById(R.id.notificationToggle);
        notificationIconOn = findViewById(R.id.notificationIconOn);
        notificationIconOff = findViewById(R.id.notificationIconOff);
        disclaimerLabel = findViewById(R.id.disclaimerLabel);
        backButton = findViewById(R.id.backButton);
        menuBar = findViewById(R.id.menuBar);

        //set listeners
        backButton.setOnClickListener((v -> {
            finish();
        }));
        //watch notificationToggle change
        notificationToggle.setOnCheckedChangeListener((view, isChecked) -> {
            // Every change sends an update at once; the views are redrawn only after it completes.
            requestUpdate();
        });
    }

    private void setLoading(boolean isLoading) {
        loadingOverlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void requestUpdate() {
        // The request is built from the cached profile after nullify, and the only value set here
        // is the push flag, taken from the toggle.
        DriverProfile driverProfile = prefs.getDriverProfile();
        driverProfile.nullify();
        driverProfile.setPushNotificationsEnabled(notificationToggle.isChecked());

        CommonTasks.UpdateProfileTask task = new CommonTasks.UpdateProfileTask(driverProfile, this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {
                setLoading(true);
            }

            @Override
            public void onPostExecute(Object result) {
                setLoading(false);
                // Animated, since this follows a change the user made.
                updateViews(true);
            }
        }, false);
        task.execute();
    }

    /**
     * Brings the toggle in line with the cached profile, then fades the icons and disclaimer to
     * match; with animated false the fades take 0 ms, otherwise 300 ms.
     */
    private void updateViews(boolean animated) {

        // Fill values from prefs cache of driver profile.
        DriverProfile driverProfile = prefs.getDriverProfile();

        // A null flag leaves the toggle as it is and makes no announcement, but the icons still
        // follow the toggle below.
        if (driverProfile.getPushNotificationsEnabled() != null) {
            boolean isNotificationsEnabled = driverProfile.getPushNotificationsEnabled();

            // update device notificationToggle if we must.
            if (notificationToggle.isChecked() != isNotificationsEnabled) {
                notificationToggle.setChecked(isNotificationsEnabled);
            }

            notificationToggle.announceForAccessibility("Push notifications are " + (isNotificationsEnabled ? "enabled" : "disabled"));
        }

        updateCheckChanged(notificationToggle.isChecked(), !animated);
    }

    /**
     * The on icon shows when checked; the off icon and the disclaimer show when unchecked.
     */
    private void updateCheckChanged(boolean isChecked, boolean skipAnimations) {

        ViewUtils.applyFadeAnimation(!isChecked, disclaimerLabel, skipAnimations ? 0 : 300);
        ViewUtils.applyFadeAnimation(isChecked, notificationIconOn, skipAnimations ? 0 : 300);
        ViewUtils.applyFadeAnimation(!isChecked, notificationIconOff, skipAnimations ? 0 : 300);

        notificationToggle.setContentDescription("Switch, " + (isChecked ? "Enabled" : "Disabled") + ", double-tap to change");
    }

    @Override
    public void onMenuBarSelectedItem(int selectedTab) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        menuBar.markProfile();
        // Cached values appear at once, without animation, before the network load replaces them.
        updateViews(false);

        // Load profile w/ cards.
        CommonTasks.LoadProfileAndCardsTask loadTask = new CommonTasks.LoadProfileAndCardsTask(this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object result) {
                updateViews(false);
            }
        });
        loadTask.execute();
    }
}
