/*
 * Shows the driver's saved billing addresses and lets the user add one, edit one, set one as
 * default, or delete one with a two-tap bin icon. On resume the list is drawn at once from the
 * addresses cached in prefs, then a background fetch stores the server's list in prefs and redraws
 * it. Delete and set-default requests also run as tasks that show the loading overlay and redraw
 * from prefs when they finish. A static counting idling resource is incremented before each
 * request and decremented when it completes, so instrumented tests can wait for the screen to
 * settle.
 */
package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.espresso.idling.CountingIdlingResource;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.hydip.wear.shared.network.messages.DriverBillingAddress;

import java.util.ArrayList;
import java.util.List;

public class AccountBillingActivity extends AbstractActivity {
    /**
     * Static, so every instance of this screen shares one counter; it is created lazily by
     * getIdlingResource.
     */
    private static CountingIdlingResource idlingResource;
    MenuBarControl menuBar;
    View backButton;
    LinearLayout addressesHolder;
    View addAddressView, loadingOverlay;
    boolean isDeleting = false;

    /**
     * Creates the resource on first use, with debug counting enabled by the second constructor
     * argument.
     */
    public static CountingIdlingResource getIdlingResource() {
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(AccountBillingActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrements only while the counter is above zero, because CountingIdlingResource throws
     * IllegalStateException if its counter would go negative.
     */
    private void calmIdlingResources() {
        if (!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }


    @Override
    protected String getPageName() {
        return "AccountBillingPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_billing);
        menuBar = (MenuBarControl) findViewById(R.id.menuBar);
        backButton = findViewById(R.id.backButton);
        addressesHolder = (LinearLayout) findViewById(R.id.addressesHolder);
        addAddressView = findViewById(R.id.addAddressView);
        loadingOverlay = findViewById(R.id.loadingOverlay);

        // Opens the address editor with no extra, whereas the edit button on each row passes the
        // address being edited.
        addAddressView.setOnClickListener(v ->
            startActivity(new Intent(this, AccountBillingAddressActivity.class))
        );

        backButton.setOnClickListener(v -> finish());
    }

    @Override
    public void onMenuBarSelectedItem(int tabIndex) {
        // Selecting any menu-bar tab just closes this screen.
        finish();
    }

    private void setLoading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    private void fillAddressList() {
        // Clears old rows first, because this runs on every resume and after every task; without
        // it rows would be duplicated.
        addressesHolder.removeAllViews();

        List<DriverBillingAddress> addresses = prefs.getBillingAddresses();
        for (DriverBillingAddress billingAddress : addresses) {
            LinearLayout holder = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.control_address, null);
            // The row's tag carries its address so the pick and delete handlers can recover it
            // from the view.
            holder.setTag(billingAddress);
            holder.setOnClickListener(v -> onPickRequested(holder));

            // An absent apartment number leaves a leading space, which the trim when setting the
            // text removes; a null city drops the city and its comma, giving just state, a space
            // and the postcode.
            String addressLine1 = (billingAddress.getApartmentNo() != null ? billingAddress.getApartmentNo() : "") + " " + billingAddress.getStreetAddress();
            String addressLine2 = (billingAddress.getCity() != null ? billingAddress.getCity() + ", " : "") + billingAddress.getState() + " " + billingAddress.getPostcode();

            // The default flag is a nullable Boolean, so null counts as not default, and the
            // spoken text says whether the row is the default or how to make it one.
            holder.setContentDescription(addressLine1 + addressLine2 + ((billingAddress.getDefaultAddress() != null && billingAddress.getDefaultAddress()) ? ",this is a default address" : ", double-tap to set default address"));

            ImageView addressTypeImage = (ImageView) holder.findViewById(R.id.addressTypeImage);
            TextView address1View = (TextView) holder.findViewById(R.id.address1View);
            TextView address2View = (TextView) holder.findViewById(R.id.address2View);
            View defaultView = holder.findViewById(R.id.defaultView);
            View binHolder = holder.findViewById(R.id.binHolder);
            View binClosedView = holder.findViewById(R.id.binViewClosed);
            View binOpenView = holder.findViewById(R.id.binViewOpen);
            View editButton = holder.findViewById(R.id.editView);
            binClosedView.setContentDescription("Delete card button, inactive");
            binOpenView.setContentDescription("Delete card button, active");
            // Each redraw starts with the bin closed, whatever state the previous row views were
            // in.
            binClosedView.setVisibility(View.VISIBLE);
            binOpenView.setVisibility(View.GONE);

            defaultView.setVisibility((billingAddress.getDefaultAddress() != null && billingAddress.getDefaultAddress()) ? View.VISIBLE : View.GONE);
            addressTypeImage.setImageResource(billingAddress.isBusiness() ? R.drawable.fc_card_type_business : R.drawable.fc_card_type_personal);
            address1View.setText(addressLine1.trim());
            address2View.setText(addressLine2.trim());
            // A false tag means the bin is not armed; onDeleteRequested reads and flips this flag.
            binHolder.setTag(false);
            binHolder.setOnClickListener(v -> onDeleteRequested(holder, binHolder, binOpenView, binClosedView));

            editButton.setContentDescription("Edit address button");
            editButton.setOnClickListener((View v) -> {
                Intent intent = new Intent(this, AccountBillingAddressActivity.class);
                // The editor receives the address in serialized form under its EXTRA_ADDRESS key.
                intent.putExtra(AccountBillingAddressActivity.EXTRA_ADDRESS,  billingAddress.serialize());
                startActivity(intent);
            });

            addressesHolder.addView(holder);

            // In UI-testing mode, the row whose address equals the list's last entry gets fixed
            // content descriptions that tests can look up.
            if (prefs.getInUITesting() && billingAddress.equals(addresses.get(addresses.size() - 1))) {
                editButton.setContentDescription("lastAddressViewEdit");
                address1View.setContentDescription("lastAddressViewLine1Label");
                address2View.setContentDescription("lastAddressViewLine2Label");
                holder.setContentDescription("lastAddressClickWrapper");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        menuBar.markProfile();
        // Draws the cached list at once so the screen is not empty while the fetch below runs.
        fillAddressList();
        // Balanced by calmIdlingResources in GetAddressesTask.onPostExecute.
        getIdlingResource().increment();
        new GetAddressesTask()
            .execute();
    }



    // The first tap arms the bin icon, a second tap deletes the address.
    public void onDeleteRequested(View addressHolder, View binHolderView, View binOpenView, View binClosedView) {
        // Reads the Boolean set on the bin holder when the row was built: true means the first tap
        // already armed it.
        if ((Boolean)binHolderView.getTag()) {
            isDeleting = true;
            getIdlingResource().increment();
            menuBar.announceForAccessibility("Deleting address, please wait");

            Log.e(getClass().getName(), "delete intent clicked");
            final DriverBillingAddress addressToDelete = (DriverBillingAddress) addressHolder.getTag();
            // The bin is put back to closed straight away; the row is rebuilt from prefs once the
            // task finishes.
            new DeleteAddressTask(addressToDelete).execute();
            binHolderView.setTag(false);
            binClosedView.setVisibility(View.VISIBLE);
            binOpenView.setVisibility(View.GONE);
        } else {
            binHolderView.setTag(true);
            // Fades the closed icon out over 150 ms, then swaps in the open icon and fades it in
            // over another 150 ms.
            ViewUtils.applyFadeAnimation(false, binClosedView, 150, () -> {
                binClosedView.setVisibility(View.GONE);
                binOpenView.setVisibility(View.VISIBLE);
                binOpenView.announceForAccessibility("Delete address button activated. Tap again to remove the address.");
                ViewUtils.applyFadeAnimation(true, binOpenView, 150);
            }, 0.10f);
        }

    }

    public void onPickRequested(View addressView) {
        // Balanced by calmIdlingResources in the listener's onPostExecute.
        getIdlingResource().increment();

        final DriverBillingAddress address = (DriverBillingAddress) addressView.getTag();
        Log.e(getClass().getName(), "default intent clicked");

        // The listener shows the overlay before the request and, when it completes, redraws the
        // rows from prefs and hides the overlay.
        new CommonTasks.SetDefaultAddress(this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {
                setLoading(true);
            }

            @Override
            public void onPostExecute(Object result) {
                calmIdlingResources();
                fillAddressList();
                setLoading(false);
            }
        }, address, true).execute();

    }








    /**
     * Fetches the profile's addresses; on success they replace the cached list in prefs, and on
     * failure the error message is shown as a toast only in dev mode.
     */
    private class GetAddressesTask extends AsyncTaskEx<Void, Void, Void> {

        WsHTTPResponse<List<DriverBillingAddress>> response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Kept in a field, though only this method reads it.
            response = service.getProfileAddresses();

            if (response.isValid()) {
                prefs.setBillingAddresses(response.getExpectedResponse());
            } else {
                if (response.getError() != null && getPrefs().getDevMode()){
                    ViewUtils.showToastDark(AccountBillingActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the activity is finishing, the overlay, counter and rows are left alone.
            if (isFinishing())
                return;
            calmIdlingResources();
            setLoading(false);
            fillAddressList();
        }
    }

    /**
     * Deletes one address on the server and, on success, removes it from the cached list in prefs
     * before redrawing.
     */
    private class DeleteAddressTask extends AsyncTaskEx<Void, Void, Void> {

        WsHTTPResponse<AbstractMessage> response;
        DriverBillingAddress address;

        public DeleteAddressTask(DriverBillingAddress address) {
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = service.deleteAddress(address);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The cached list is updated before the finishing check, so prefs reflect the deletion
            // even if the screen is closing.
            if (response.ok()) {
                List<DriverBillingAddress> prefAddresses = prefs.getBillingAddresses();
                List<DriverBillingAddress> newList = new ArrayList<DriverBillingAddress>();
                for (DriverBillingAddress prefAddress: prefAddresses) {
                    // Matches by uid and keeps the order of the others; for cached addresses A, B,
                    // C with B deleted, the new list is A, C, and any entry sharing B's uid is
                    // dropped too.
                    if (!prefAddress.getUid().equals(address.getUid()))
                        newList.add(prefAddress);
                }
                menuBar.announceForAccessibility("Address deleted");
                prefs.setBillingAddresses(newList);
            }

            if (isFinishing())
                return;
            // Unlike GetAddressesTask, this hides the overlay before decrementing the counter;
            // both happen before the list is rebuilt.
            setLoading(false);
            calmIdlingResources();
            fillAddressList();
        }
    }
}
