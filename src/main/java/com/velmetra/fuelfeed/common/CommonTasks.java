/*
 * Groups reusable background jobs that call the Dataplicity service, copy the results into the
 * activity's preference storage, and report back through a listener. Most jobs follow the same
 * order: onPreExecute notifies the listener, doInBackground makes the service calls and writes the
 * preferences, and onPostExecute hands the listener a result. In dev mode, failed responses
 * carrying an error are shown as a dark toast; otherwise they are dropped. The card-changing tasks
 * start a GetCardsTask when they finish, so the stored card list is reloaded and the loading state
 * set at their start is cleared.
 */
package com.velmetra.fuelfeed.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.velmetra.dataplicity.core.common.BitmapUtils;
import com.velmetra.dataplicity.core.common.MimetypedBitmap;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.receivers.ActivityReceiverCoreDef;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.dataplicity.core.threading.FastAsyncTask;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.FuelApp;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.services.UpdateIntentService;
import com.velmetra.fuelfeed.ui.ActivitySignupStart;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DriverBillingAddress;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tasks used in multiple activities
 */
public class CommonTasks
{
    /**
     * Callback for tasks that only report busy state, with no result value.
     */
    public interface SimpleTaskListener
    {
        /**
         * The delete and set-default card tasks pass true before their request, and the
         * GetCardsTask they start afterwards passes false, so one true is followed by one false.
         */
        void setLoading(boolean loading);
    }
    /**
     * Callback for tasks that hand back a result; the type of the object passed to onPostExecute
     * depends on the task, and it can be null.
     */
    public interface CommonTaskListener
    {
        void onPreExecute();
        void onPostExecute(Object response);
    }

    /**
     * Fetches an image over a plain URLConnection, decodes it, and saves it in the image store
     * under fileName, tagged as "image/png". It returns the decoded bitmap, or null if any
     * IOException occurs while connecting, reading or saving. It blocks, so it must run off the
     * main thread. LoadSiteImage calls it from its background step.
     */
    public static Bitmap downloadAndStoreImage(String urlText, String fileName)
    {
        Bitmap imageBitmap = null;
        try {
            URL url = new URL(urlText);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            // The raw stream is buffered before decoding, and both streams are closed after the
            // bitmap has been saved.
            InputStream is = ucon.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);

            imageBitmap = BitmapFactory.decodeStream(bis);
            BitmapUtils.saveBitmapInImageStore(FuelApp.getCoreAppInstance(), new MimetypedBitmap(imageBitmap, "image/png"), fileName);
            bis.close();
            is.close();

        } catch (IOException e) {
            Log.e("CommonTasks", "Error loading bitmap", e);
        }
        return imageBitmap;
    }


    /**
     * Sends one billing address with its default flag set, then updates the stored address list to
     * match the server's answer.
     */
    public static class SetDefaultAddress extends AsyncTaskEx<Void, Void, Void>
    {
        DriverBillingAddress address;
        /**
         * Read from the address in the constructor and sent as the id to update. It stays null if
         * the address was null.
         */
        String addressUID;
        boolean setDefault;
        AbstractActivity activity;
        WsHTTPResponse<DriverBillingAddress> response;
        CommonTaskListener listener;

        public SetDefaultAddress(AbstractActivity activity, CommonTaskListener listener, DriverBillingAddress address, boolean setDefault)
        {
            this.address = address;
            if(this.address != null) {
                this.addressUID = address.getUid();
            }
            this.setDefault = setDefault;
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onPreExecute();
            }
            // The flag is set on the caller's address object before it is sent, so the caller sees
            // the change even if the request fails.
            address.setDefaultAddress(setDefault);
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = DataplicityServiceImpl.getInstance(activity).updateAddress(address, addressUID);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Prefs and the listener are not touched once the activity is finishing.
            if(!activity.isFinishing())
            {
                if (response.isValid())
                {
                    DriverBillingAddress responseAddr = response.getExpectedResponse();
                    List<DriverBillingAddress> addresses = activity.getPrefs().getBillingAddresses();
                    // Only the address returned by the server keeps a default flag, taken from the
                    // response, and every other stored address is cleared. For example, with
                    // stored A, B and C and a response for B with default true, B becomes true and
                    // A and C become false.
                    for (DriverBillingAddress address : addresses) {
                        if(address.getUid().equals(responseAddr.getUid()))
                        {
                            address.setDefaultAddress(responseAddr.getDefaultAddress());
                        } else {
                            address.setDefaultAddress(false);
                        }
                    }
                    activity.getPrefs().setBillingAddresses(addresses);

                    if (listener != null) {
                        // The listener gets the server's copy of the address. On failure the
                        // listener's onPostExecute is not called at all.
                        listener.onPostExecute(response.getExpectedResponse());
                    }
                } else if (response.getError() != null)
                {
                    if (activity.getPrefs().getDevMode()) {
                        ViewUtils.showToastDark(activity, response.getError().getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
    /**
     * Loads the fuel sites for the current build, drops sites without a uid, stores them, and
     * passes the list to the listener.
     */
    public static class GetSitesTask extends AsyncTaskEx<Void, Void, Void>
    {
        DriverProfile profile;
        AbstractActivity activity;
        CommonTaskListener listener;
        WsHTTPResponse<List<FuelSite>> result;
        /**
         * Stays null when the request is invalid, so the listener then receives null instead of a
         * list.
         */
        List<FuelSite> siteData;

        public GetSitesTask(AbstractActivity activity, CommonTaskListener listener, DriverProfile profile)
        {
            this.profile = profile;
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String networkId = FlavourResourceProvider.getInstance().getNetworkId(activity);
            // A build whose flavor is "productFuelCharge" asks by region and filters by the
            // profile's vehicle types when a profile was given. Other builds ask by network id
            // with no filter.
            if("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                result = DataplicityServiceImpl.getInstance(activity).getSitesForRegion(FlavourResourceProvider.getInstance().getFCRegion(), profile !=null ? profile.getVehicleTypes() : null);
            } else {
                result  = DataplicityServiceImpl.getInstance(activity).getSitesForNetwork(networkId, null);
            }
            if(result.isValid())
            {
                siteData = result.getExpectedResponse();
                List<FuelSite> filteredSiteData = new ArrayList<>();
                // For example, five sites where one has a null uid leave four sites to store and
                // report.
                for (FuelSite site : siteData) {
                    if(site.getUid()!=null)
                    {
                        filteredSiteData.add(site);
                    }
                }
                this.siteData = filteredSiteData;
                // Both prefs are given the filtered list, so the stored lists hold no site without
                // a uid either.
                activity.getPrefs().setSites(siteData);
                activity.getPrefs().setCachedMainPageSites(siteData);
            } else if(result.getError()!=null)
            {
                if (activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, result.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(listener != null) {
                listener.onPostExecute(siteData);
            }
        }
    }

    /**
     * Refreshes the stored network info in the background. It has no listener, so callers only see
     * the effect through the prefs.
     */
    public static class UpdateNetworkInfoTask extends AsyncTaskEx<Void, Void, Void>
    {
        AbstractActivity activity;

        public UpdateNetworkInfoTask(AbstractActivity activity)
        {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            WsHTTPResponse<NetworkInfoResponse> infoResult;
            // Uses the same flavor rule as GetSitesTask: the region for "productFuelCharge", and
            // the network id for other builds.
            if("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                infoResult = DataplicityServiceImpl.getInstance(activity).getNetworkInfoFuelcharge(FlavourResourceProvider.getInstance().getFCRegion());
            } else {
                infoResult = DataplicityServiceImpl.getInstance(activity).getNetworkInfo(FlavourResourceProvider.getInstance().getNetworkId(activity));
            }

            // A valid but empty response leaves the stored network info unchanged, and so does a
            // failure.
            if(infoResult.isValid() && infoResult.getExpectedResponse()!=null)
            {
                activity.getPrefs().setNetworkInfo(infoResult.getExpectedResponse());
            } else if(infoResult.getError()!=null)
            {
                if (activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, infoResult.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }
    }

    /**
     * Loads a site image from a file cache keyed by its URL, or downloads it, and passes the
     * bitmap or null to the listener.
     */
    public static class LoadSiteImage extends FastAsyncTask<Void, Void, Void>
    {
        Bitmap bitmap = null;
        String url;
        String path;
        boolean forceDownload;
        CommonTaskListener listener;

        public LoadSiteImage(String url, CommonTaskListener listener, boolean forceDownload)
        {
            this.listener = listener;
            this.forceDownload = forceDownload;
            if(url!=null) {
                this.url = url.replace("http:/", "https:/");
                this.path = this.url.replace("/", "");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With a null URL nothing is loaded, and the listener still receives null.
                if(this.url!=null) {
                    // The cached file is used only when it exists and no forced download was asked
                    // for. Otherwise the image is fetched again and the cached file is written
                    // again.
                    if (BitmapUtils.doesFileExist(FuelApp.getCoreAppInstance(), this.path) && !forceDownload) {
                        bitmap = BitmapUtils.getTempBitmap(FuelApp.getCoreAppInstance(), this.path);
                    } else {
                        bitmap = downloadAndStoreImage(this.url, this.path);
                    }
                }
            } catch (Exception e)
            {
                Log.e(getClass().getName(), "Error loading site logo", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(listener != null) {
                listener.onPostExecute(bitmap);
            }
        }
    }

    /**
     * Refreshes the profile, cards and billing addresses one after another and stores each result
     * that comes back valid.
     */
    public static class LoadProfileAndCardsTask extends AsyncTaskEx<Void, Void, Void>
    {
        AbstractActivity activity;
        CommonTaskListener listener;

        public LoadProfileAndCardsTask(AbstractActivity activity, CommonTaskListener listener)
        {
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            WsHTTPResponse<DriverProfile> profileResponse;
            // Without an auth token no request is made. The listener is still called in
            // onPostExecute, as on success.
            if(activity.getPrefs().getAuthToken() == null)
            {
                return null;
            }
            profileResponse = DataplicityServiceImpl.getInstance(activity).getProfile();

            // The three requests are independent: a failed profile request does not stop the cards
            // or address requests.
            if(profileResponse.isValid())
            {
                DriverProfile profile = profileResponse.getExpectedResponse();
                activity.getPrefs().setDriverProfile(profile);
            } else if(profileResponse.getError() != null)
            {
                if(activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, profileResponse.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            WsHTTPResponse<List<DriverCard>> cardsResult;
            cardsResult = DataplicityServiceImpl.getInstance(activity).getCards();

            if(cardsResult.isValid())
            {
                List<DriverCard> cards = cardsResult.getExpectedResponse();
                // A valid response without a list is treated as no cards, so the Google Pay
                // handler always receives a non-null list.
                if(cards == null)
                {
                    cards = new ArrayList<>();
                }
                activity.getPrefs().setCards(GooglePayHandler.fillWithGooglePay(cards));
            } else if(cardsResult.getError()!=null)
            {
                if(activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, cardsResult.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            WsHTTPResponse<List<DriverBillingAddress>> addressResponse;
            addressResponse = DataplicityServiceImpl.getInstance(activity).getProfileAddresses();

            if(addressResponse.isValid())
            {
                List<DriverBillingAddress> addresses = addressResponse.getExpectedResponse();
                activity.getPrefs().setBillingAddresses(addresses);
            } else if(addressResponse.getError() != null)
            {
                if(activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, addressResponse.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!activity.isFinishing()) {
                if (listener != null) {
                    // The listener gets null. It must read the refreshed data from the prefs.
                    listener.onPostExecute(null);
                }
            }
        }
    }

    /**
     * Same card refresh as in LoadProfileAndCardsTask, without the profile and address requests.
     * It also skips all requests when there is no auth token.
     */
    public static class LoadCardsTask extends AsyncTaskEx<Void, Void, Void>
    {
        AbstractActivity activity;
        CommonTaskListener listener;

        public LoadCardsTask(AbstractActivity activity, CommonTaskListener listener)
        {
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            WsHTTPResponse<List<DriverCard>> cardsResult;
            if(activity.getPrefs().getAuthToken() == null)
            {
                return null;
            }
            cardsResult = DataplicityServiceImpl.getInstance(activity).getCards();

            if(cardsResult.isValid())
            {
                List<DriverCard> cards = cardsResult.getExpectedResponse();
                if(cards == null)
                {
                    cards = new ArrayList<>();
                }
                activity.getPrefs().setCards(GooglePayHandler.fillWithGooglePay(cards));
            } else if(cardsResult.getError()!=null)
            {
                if(activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, cardsResult.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!activity.isFinishing()) {
                if (listener != null) {
                    listener.onPostExecute(null);
                }
            }
        }
    }

    /**
     * Reloads the cards and then clears the listener's loading state. The delete and set-default
     * card tasks start it from their onPostExecute.
     */
    public static class GetCardsTask extends AsyncTaskEx<Void, Void, Void>
    {
        /**
         * Written in doInBackground and read in onPostExecute, which runs after it.
         */
        WsHTTPResponse<List<DriverCard>> response;
        AbstractActivity activity;
        SimpleTaskListener listener;

        public GetCardsTask(SimpleTaskListener listener, AbstractActivity activity)
        {
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = DataplicityServiceImpl.getInstance(activity).getCards();
            return null;
        }

        /**
         * The response is handled here, not in doInBackground. There is no isFinishing check, so
         * the prefs are written even if the activity is closing.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(response.isValid())
            {
                List<DriverCard> cards = response.getExpectedResponse();
                if(cards == null)
                {
                    cards = new ArrayList<>();
                }
                activity.getPrefs().setCards(GooglePayHandler.fillWithGooglePay(cards));
            } else if(response.getError() != null)
            {
                if(activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, response.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            // On failure the listener stops loading too, and keeps the cards stored before
            if(listener!=null) {
                listener.setLoading(false);
            }
        }
    }
    /**
     * Deletes a card, then starts GetCardsTask to reload the list, whether or not the delete
     * succeeded.
     */
    public static class DeleteCardTask extends AsyncTaskEx<Void, Void, Void>
    {
        DriverCard card;
        AbstractActivity activity;
        SimpleTaskListener listener;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener!=null) {
                // Turns loading on. It is turned off only when the chained GetCardsTask finishes.
                listener.setLoading(true);
            }
        }

        public DeleteCardTask(DriverCard card, SimpleTaskListener listener, AbstractActivity activity)
        {
            this.card = card;
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            WsHTTPResponse<String> response = DataplicityServiceImpl.getInstance(activity).deleteCard(card);
            if(!response.isValid())
            {
                if(response.getError()!=null)
                {
                    if(activity.getPrefs().getDevMode()) {
                        ViewUtils.showToastDark(activity, response.getError().getMessage(), Toast.LENGTH_LONG);
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The same listener is passed on, so the loading true set here is matched by the false
            // set there.
            new GetCardsTask(listener, activity).execute();
        }
    }

    /**
     * Makes a card the default on the server, then reloads the cards through GetCardsTask in the
     * same way as DeleteCardTask.
     */
    public static class SetDefaultCardTask extends AsyncTaskEx<Void, Void, Void>
    {
        DriverCard card;
        AbstractActivity activity;
        SimpleTaskListener listener;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener!=null) {
                listener.setLoading(true);
            }
        }

        public SetDefaultCardTask(DriverCard card, SimpleTaskListener listener, AbstractActivity activity)
        {
            this.card = card;
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            WsHTTPResponse<DriverCard> response = DataplicityServiceImpl.getInstance(activity).setDefaultCard(card);
            if(response.isValid())
            {
                // Once a card is the default, the stored Google Pay default flag is cleared, so
                // that two defaults are never recorded.
                activity.getPrefs().setDefaultGooglePay(false);
            } else if(response.getError()!=null)
            {
                if(activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, response.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new GetCardsTask(listener, activity).execute();
        }
    }

    /**
     * Logs the user out, shows a progress dialog for at least LOGOUT_MILLISECONDS, clears user
     * data while keeping the mode flags, and returns to the signup screen.
     */
    public static class SignoutTask extends AsyncTaskEx<Void, Void, Void>
    {
        ProgressDialog progress;
        AbstractActivity activity;
        /**
         * Taken before anything else in onPreExecute, so the minimum display time also counts the
         * time spent showing the dialog.
         */
        Date timeStarted;

        public SignoutTask(AbstractActivity activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            timeStarted = new Date();
            super.onPreExecute();
            activity.hideKeyboard();
            if(!activity.isFinishing()) {
                // The dialog is only created if the activity is still active, which is why
                // onPostExecute checks it for null.
                progress = ViewUtils.showIndeterminateProgressDialog(activity, activity.getString(R.string.profile_logging_out), false);
            }
        }

        /**
         * clearUserData would also reset the dev, service and showcase flags. They are read first
         * and written back afterwards, so they survive sign-out.
         */
        void clearDefaults()
        {
            boolean devMode = activity.getPrefs().getDevMode();
            boolean serviceMode = activity.getPrefs().getServiceMode();
            boolean showcaseMode = activity.getPrefs().getShowcaseMode();
            activity.getPrefs().clearUserData();
            activity.getPrefs().setDevMode(devMode);
            activity.getPrefs().setServiceMode(serviceMode);
            activity.getPrefs().setShowcaseMode(showcaseMode);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The logout result is not acted on, and sign-out goes ahead whatever the server
            // answers.
            activity.getService().logout().isValid();

            //Refresh network info after logout
            WsHTTPResponse<NetworkInfoResponse> infoResult = activity.getService().getNetworkInfoFuelcharge(FlavourResourceProvider.getInstance().getFCRegion());
            if(infoResult.isValid())
            {
                SharedPrefsStorage.getInstance(activity).setNetworkInfo(infoResult.getExpectedResponse());
            } else if(infoResult.getError()!=null)
            {
                if (activity.getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(activity, infoResult.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }

            Date currTime = new Date();
            // Sleeps for whatever remains of the minimum. For example, if the calls took 1200 ms
            // the task sleeps 800 ms, and if they took 2500 ms it does not sleep.
            long timeDifference = LOGOUT_MILLISECONDS - (currTime.getTime() - timeStarted.getTime());
            if (timeDifference > 0)
            {
                try
                {
                    Thread.sleep(timeDifference);
                }
                catch (InterruptedException e)
                {
                    Log.e(getClass().getName(), e.toString());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if(!activity.isFinishing()) {
                if (progress != null) {
                    progress.dismiss();
                }
            }
            // The dialog is dismissed first. The Wear OS ping, data clearing, update work,
            // broadcast and screen change then run even if the activity is finishing.
            WearOsPinger.getInstance().pingRefreshData();
            clearDefaults();
            Intent updateIntent = new Intent(activity, UpdateIntentService.class);
            updateIntent.setAction(UpdateIntentService.ACTION_UPDATE);
            // The update service is queued only after clearDefaults, so it runs against the
            // signed-out state.
            UpdateIntentService.enqueueWork(activity, updateIntent);

            // Let anybody listening for basic activity events know that we've signed out.
            final Intent broadcastIntent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
            // EVENT_SIGNOUT is the value listeners of ActivityReceiver.ACTION_ACTIVITY receive for
            // sign-out; keep it in step with the receiver side.
            broadcastIntent.putExtra("eventType", ActivityReceiverCoreDef.EVENT_SIGNOUT);
            activity.sendBroadcast(broadcastIntent);

            Intent intent = new Intent(activity, ActivitySignupStart.class);
            activity.startActivity(intent);
            // The signup screen is started before this activity finishes, so the user is never
            // left on an empty task.
            activity.finish();
        }
    }

    /**
     * Sends an edited profile, stores the server's copy if the request is valid, and passes the
     * whole response to the listener.
     */
    public static class UpdateProfileTask extends AsyncTaskEx<Void, Void, Void>
    {
        DriverProfile profile;
        AbstractActivity activity;
        CommonTaskListener listener;
        /**
         * When true, profile.clearToSend() is called on the profile before it is sent.
         */
        boolean clearToSend;
        WsHTTPResponse<DriverProfile> response;

        public UpdateProfileTask(DriverProfile profile, AbstractActivity activity, CommonTaskListener listener, boolean clearToSend)
        {
            this.profile = profile;
            this.activity = activity;
            this.listener = listener;
            this.clearToSend = clearToSend;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            activity.hideKeyboard();
            // The listener is called without a null check, here and in onPostExecute, so this task
            // needs a non-null listener.
            listener.onPreExecute();
            if(clearToSend)
                profile.clearToSend();
        }

        @Override
        protected Void doInBackground(Void... params) {

            response = activity.getService().updateProfile(profile, false);
            if(response.isValid())
            {
                // Only a valid response replaces the stored profile. The listener must check the
                // response itself for success.
                activity.getPrefs().setDriverProfile(response.getExpectedResponse());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            listener.onPostExecute(response);
        }
    }
    /**
     * The shortest time, in milliseconds, that SignoutTask keeps its progress dialog on screen.
     */
    private static final int LOGOUT_MILLISECONDS = 2000;
}
