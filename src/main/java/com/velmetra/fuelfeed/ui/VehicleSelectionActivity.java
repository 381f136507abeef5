/*
 * Lets the driver choose which payment profiles apply as their vehicle types and saves that choice
 * to the server. onCreate builds one NewProfileControl per payment profile from the stored network
 * info and pre-selects those whose uuid is already in the driver profile's vehicle types. Every
 * toggle arrives in onProfileSelected, which edits selectedProfileUuids. Continue runs
 * UpdateDefaultProfileTask, which sends the list inside an updated driver profile, stores the
 * server's reply and closes the screen; skip and back just close.
 */
package com.velmetra.fuelfeed.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.controls.NewProfileControl;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;

import java.util.ArrayList;
import java.util.List;

public class VehicleSelectionActivity extends AbstractActivity implements NewProfileControl.NewProfileControlListener {

    DriverProfile driverProfile;
    /**
     * Uuids of the selected profiles. It starts as the driver profile's vehicle-types list, or an
     * empty list when that is null, and is the list go() uploads.
     */
    List<String> selectedProfileUuids;

    @Override
    protected String getPageName() {
        return "VehicleSelectionPage";
    }


    LinearLayout profileHolder;
    View continueCard;
    View skipView;
    View loadingOverlay;
    View backView;




     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_selection);

        NetworkInfoResponse networkInfoResponse = prefs.getNetworkInfo();


        driverProfile = prefs.getDriverProfile();

        // Calls getVehicleTypes on the stored driver profile without a null check, so a stored
        // profile is expected here.
        selectedProfileUuids = driverProfile.getVehicleTypes() != null ? driverProfile.getVehicleTypes() : new ArrayList<>();




        profileHolder = findViewById(R.id.profileHolder);
        continueCard = findViewById(R.id.continueCard);
        skipView = findViewById(R.id.skipView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        backView = findViewById(R.id.backView);



        if (networkInfoResponse != null && networkInfoResponse.getPaymentProfiles() != null) {
            for (PaymentProfile profile : networkInfoResponse.getPaymentProfiles()) {
                NewProfileControl control = new NewProfileControl(this);
                control.setPaymentProfile(profile);

                control.setListener(this);

                // A control starts selected when its uuid is already in the saved vehicle types.
                if (driverProfile.getVehicleTypes() != null) {
                    if (driverProfile.getVehicleTypes().contains(profile.getUuid())) {
                        control.markSelected(true);
                    }
                }


                // Top padding of 8dp, converted to pixels for this device, spaces the stacked
                // controls.
                control.setPadding(0, (int)ViewUtils.convertDpToPixel(8, this), 0,0);

                profileHolder.addView(control);
            }
        }

        continueCard.setOnClickListener(v -> {
            go();
        });

        skipView.setOnClickListener(v -> {
           skip();
        });

        // Back behaves like skip and closes without saving.
        backView.setOnClickListener(v -> {
            skip();
        });

    }


    private void go () {
        new UpdateDefaultProfileTask().execute();
    }


    private void skip () {
        this.finish();
    }




    private class UpdateDefaultProfileTask extends AsyncTaskEx<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Nothing is sent without an auth token, yet onPostExecute still closes the screen in
            // every case.
            if (prefs.getAuthToken() != null) {

                if (selectedProfileUuids == null)
                    return null;

                DriverProfile driverProfile = prefs.getDriverProfile();

                if (driverProfile == null)
                    return null;


                // nullify() is applied to the freshly loaded profile before the new vehicle types
                // are set, and that object is what updateProfile sends.
                driverProfile.nullify();
                driverProfile.setVehicleTypes(selectedProfileUuids);


                WsHTTPResponse<DriverProfile> profileWsHTTPResponse = service.updateProfile(driverProfile, false);

                // Only a valid response replaces the stored profile. On failure the old profile
                // stays, and the error text appears only in dev mode.
                if (profileWsHTTPResponse.isValid()) {
                    DriverProfile newProfile = profileWsHTTPResponse.getExpectedResponse();
                    prefs.setDriverProfile(newProfile);

                } else {
                    if (profileWsHTTPResponse.getError() != null && getPrefs().getDevMode())
                        ViewUtils.showToastDark(VehicleSelectionActivity.this, profileWsHTTPResponse.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            setLoading(false);

            VehicleSelectionActivity.this.finish();

        }
    }


    private void setLoading(boolean isLoading) {
        loadingOverlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }



    @Override
    public void onProfileSelected(PaymentProfile profile, boolean selected, NewProfileControl control) {
         // Selecting adds the uuid. Deselecting is ignored while one uuid or none is in the list,
         // so the last selection cannot be cleared this way and its control stays marked.
         if (selected) {
             selectedProfileUuids.add(profile.getUuid());
             control.markSelected(true);
         } else {
            if (selectedProfileUuids.size() > 1) {
                control.markSelected(false);
                selectedProfileUuids.remove(profile.getUuid());
            }

         }
    }
}
