/*
 * Persists app settings and cached server data in the SharedPreferences inherited from
 * SharedPrefsBase, all through one instance returned by getInstance. Flags and counters are stored
 * as primitives. Messages and lists are stored as JSON strings written by serialize and read back
 * through AbstractMessage.fromJsonString, with a TypeToken supplying the element type for lists.
 * Every object or list setter removes its key when passed null. Every getter maps a missing or
 * empty string to null or, for most lists, to a new empty list. clearUserData clears through the
 * base class but keeps the first-launch flag.
 */
package com.velmetra.hydip.wear.shared.storage;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.network.ws.messages.AndroidVersionData;
import com.velmetra.dataplicity.core.storage.shared.SharedPrefsBase;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverBillingAddress;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelMerchant;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransaction;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransactionFilterResult;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentResponse;
import com.velmetra.hydip.wear.shared.network.messages.ReportForMonthFC;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPrefsStorage extends SharedPrefsBase {

    /**
     * These are the key names under which values sit in the preferences file. Renaming one orphans
     * data already saved under the old name, and the matching getter then falls back to its
     * default.
     */
    static final String CONFIG_NETWORK_INFO = "network_info";
    static final String CONFIG_COMPANY_SELECTED_NETWORK_INFO = "company_selected_network_info";
    static final String CONFIG_COMPANY_NETWORKS = "company_networks";
    static final String CONFIG_SERVICE_MODE = "service_mode";
    static final String CONFIG_SHOWCASE_MODE = "showcase_mode";
    static final String CONFIG_DEV_MODE = "dev_mode";
    static final String CONFIG_IN_UI_TESTING = "in_ui_testing";
    static final String CONFIG_INSTALLATION_EVENT_SENT = "install_event_sent";
    static final String CONFIG_REQUIRED_VERSION = "requiredVersion";

    static final String CONFIG_DEV_API_DOMAIN = "dev_api_domain";
    static final String CONFIG_DRIVER_PROFILE = "driver_profile";
    static final String CONFIG_SECRET_SIGNATURE = "secret_signature";
    static final String CONFIG_SIGNED_TELEPHONE = "signed_telephone";

    static final String CONFIG_REPORTS = "reports";
    static final String CONFIG_DISCOUNT_GROUPS = "discount_groups";
    static final String CONFIG_FILTERED_TRANSACTIONS = "filteredTransactions";
    static final String CONFIG_DRIVER_CARDS = "driver_cards";
    static final String CONFIG_PRICE_TIERS = "price_tiers";
    static final String CONFIG_MERCHANTS = "fuel_merchants";
    static final String CONFIG_FUEL_TRANSACTIONS = "fuel_transactions";
    static final String CONFIG_TRANSACTION_IN_PROCESS = "transaction_in_process";
    static final String CONFIG_FULL_TRANSACTION_IN_PROCESS = "full_transaction_in_process";
    static final String CONFIG_BILLING_ADDRESSES = "billing_addresses";
    static final String CONFIG_FUEL_SITES = "fuel_sites";
    static final String CONFIG_FUEL_SITES_MAIN_PAGE = "fuel_sites_main_page";
    static final String CONFIG_WIDGET_SITE = "widget_site";

    static final String SETTING_SHOWN_FUELCHARGE_NOTICE = "shown_fc_notice";
    static final String SETTING_OPEN_COUNTER = "open_counter";
    static final String SETTING_FIRST_LAUNCH = "first_app_launch";
    static final String SETTING_APP_UID = "app_uid";
    static final String SETTING_SELECTED_PAYMENT_PROFILE = "selected_payment_profile";
    static final String SETTING_WIDGET_SERVICE_ON = "widget_service_on";
    static final String SETTING_DEFAULT_GOOGLE_PAY = "default_google_pay";

    /**
     * Built on the first getInstance call from that call's Context. Later calls return the same
     * instance and ignore their argument.
     */
    static SharedPrefsStorage _instance;

    public static SharedPrefsStorage getInstance(Context context) {
        if(_instance == null) {
            _instance = new SharedPrefsStorage(context);
        }

        return _instance;
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private SharedPrefsStorage(Context context) {
        super(context);
    }


    /**
     * Defaults to true, so an install with no stored value counts as a first launch until
     * setFirstLaunch(false) is called.
     */
    public boolean getFirstLaunch() {
        return prefs.getBoolean(SETTING_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        prefs.edit().putBoolean(SETTING_FIRST_LAUNCH, isFirstLaunch).apply();
    }

    public boolean getInUITesting() {
        return prefs.getBoolean(CONFIG_IN_UI_TESTING, false);
    }

    public void setInUITesting(boolean state) {
        prefs.edit().putBoolean(CONFIG_IN_UI_TESTING, state).apply();
    }

    public boolean getInstallSent() {
        return prefs.getBoolean(CONFIG_INSTALLATION_EVENT_SENT, false);
    }

    public void setInstallSent(boolean state) {
        prefs.edit().putBoolean(CONFIG_INSTALLATION_EVENT_SENT, state).apply();
    }

    public boolean getShownFcNotice() {
        return prefs.getBoolean(SETTING_SHOWN_FUELCHARGE_NOTICE, false);
    }

    public void setShownFcNotice(boolean state) {
        prefs.edit().putBoolean(SETTING_SHOWN_FUELCHARGE_NOTICE, state).apply();
    }

    /**
     * A null or empty stored value falls back to DataplicityServiceImpl.API_DOMAIN_DEV_DEFAULT, so
     * saving an empty string through setDevDomain also brings back the default.
     */
    public String getDevDomain() {
        String devDomain = prefs.getString(CONFIG_DEV_API_DOMAIN, null);
        if (Strings.isNullOrEmpty(devDomain)) {
            return DataplicityServiceImpl.API_DOMAIN_DEV_DEFAULT;
        }
        return devDomain;
    }

    /**
     * commit writes to disk synchronously before returning, unlike the apply calls elsewhere,
     * which write in the background. Its boolean success result is discarded.
     */
    public void setDevDomain(String domain) {
        prefs.edit().putString(CONFIG_DEV_API_DOMAIN, domain).commit();
    }

    /**
     * The single-object getters below share this pattern: a missing or empty string yields null,
     * otherwise the JSON is parsed into the given class.
     */
    public AndroidVersionData getRequiredVersion() {
        final String jsonInfo = prefs.getString(CONFIG_REQUIRED_VERSION, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<AndroidVersionData>fromJsonString(jsonInfo, AndroidVersionData.class);
        }
        return null;
    }
    /**
     * Every setter for an object or list shares this pattern. Null removes the key so the matching
     * getter returns its default; any other value is serialized to JSON and saved with apply,
     * which updates memory at once and writes to disk in the background.
     */
    public void setRequiredVersion(AndroidVersionData info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_REQUIRED_VERSION).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_REQUIRED_VERSION, json).apply();
    }

    public DriverProfile getDriverProfile() {
        final String jsonInfo = prefs.getString(CONFIG_DRIVER_PROFILE, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<DriverProfile>fromJsonString(jsonInfo, DriverProfile.class);
        }
        return null;
    }
    public void setDriverProfile(DriverProfile info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_DRIVER_PROFILE).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_DRIVER_PROFILE, json).apply();
    }

    public FuelSite getWidgetSite() {
        final String jsonInfo = prefs.getString(CONFIG_WIDGET_SITE, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<FuelSite>fromJsonString(jsonInfo, FuelSite.class);
        }
        return null;
    }

    public void setWidgetSite(FuelSite info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_WIDGET_SITE).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_WIDGET_SITE, json).apply();
    }

    public FuelTransactionFilterResult getFilteredTransactionLastResult() {
        final String jsonInfo = prefs.getString(CONFIG_FILTERED_TRANSACTIONS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<FuelTransactionFilterResult>fromJsonString(jsonInfo, FuelTransactionFilterResult.class);
        }
        return null;
    }
    public void setFilteredTransactionLastResult(FuelTransactionFilterResult info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_FILTERED_TRANSACTIONS).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_FILTERED_TRANSACTIONS, json).apply();
    }

    /**
     * Unlike the other list getters, this one returns null rather than an empty list when nothing
     * is stored, so callers must check for null. The anonymous TypeToken subclass keeps the
     * List<ReportForMonthFC> type, which erasure would otherwise lose, so the parser builds
     * ReportForMonthFC elements.
     */
    public List<ReportForMonthFC> getReportsLastResult() {
        final String jsonInfo = prefs.getString(CONFIG_REPORTS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<ReportForMonthFC>>(){}.getType();
            return AbstractMessage.<List<ReportForMonthFC>>fromJsonString(jsonInfo, type);
        }
        return null;
    }
    public void setReportsLastResult(List<ReportForMonthFC> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_REPORTS).apply();
            return;
        }
        // A List has no serialize method of its own, so the static AbstractMessage.serialize
        // converts it, as in every list setter here.
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_REPORTS, json).apply();
    }

    /**
     * Returns a new empty ArrayList when nothing is stored, so callers can iterate without a null
     * check. The TypeToken names ArrayList so that the parsed value matches the declared return
     * type.
     */
    public ArrayList<DiscountGroup> getDiscountGroups() {
        final String jsonInfo = prefs.getString(CONFIG_DISCOUNT_GROUPS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<ArrayList<DiscountGroup>>(){}.getType();
            return AbstractMessage.<ArrayList<DiscountGroup>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    /**
     * Accepts any List, but getDiscountGroups reads the saved JSON back as an ArrayList.
     */
    public void setDiscountGroups(List<DiscountGroup> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_DISCOUNT_GROUPS).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_DISCOUNT_GROUPS, json).apply();
    }

    public NetworkInfoResponse getNetworkInfo() {
        final String jsonInfo = prefs.getString(CONFIG_NETWORK_INFO, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<NetworkInfoResponse>fromJsonString(jsonInfo, NetworkInfoResponse.class);
        }
        return null;
    }
    public void setNetworkInfo(NetworkInfoResponse info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_NETWORK_INFO).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_NETWORK_INFO, json).apply();
    }

    /**
     * Uses its own key, separate from getNetworkInfo's, so a general network info and a
     * company-selected one can both be held at the same time.
     */
    public NetworkInfoResponse getCompanySelectedNetworkInfo() {
        final String jsonInfo = prefs.getString(CONFIG_COMPANY_SELECTED_NETWORK_INFO, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<NetworkInfoResponse>fromJsonString(jsonInfo, NetworkInfoResponse.class);
        }
        return null;
    }
    public void setCompanySelectedNetworkInfo(NetworkInfoResponse info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_COMPANY_SELECTED_NETWORK_INFO).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_COMPANY_SELECTED_NETWORK_INFO, json).apply();
    }

    /**
     * Returns an empty list rather than null when the key is missing or empty.
     */
    public List<NetworkInfoResponse> getCompanyNetworks() {
        final String jsonInfo = prefs.getString(CONFIG_COMPANY_NETWORKS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<NetworkInfoResponse>>(){}.getType();
            return AbstractMessage.<List<NetworkInfoResponse>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    public void setCompanyNetworks(List<NetworkInfoResponse> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_COMPANY_NETWORKS).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_COMPANY_NETWORKS, json).apply();
    }


    /**
     * Kept in preferences, so the value remains after the process ends until
     * setTransactionInProcess(null) removes it.
     */
    public PaymentResponse getTransactionInProcess() {
        final String jsonInfo = prefs.getString(CONFIG_TRANSACTION_IN_PROCESS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<PaymentResponse>fromJsonString(jsonInfo, PaymentResponse.class);
        }
        return null;
    }
    public void setTransactionInProcess(PaymentResponse info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_TRANSACTION_IN_PROCESS).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_TRANSACTION_IN_PROCESS, json).apply();
    }

    /**
     * Uses a different key from getTransactionInProcess, and the two are independent: clearing one
     * leaves the other in place.
     */
    public FuelTransaction getFullTransactionInProcess() {
        final String jsonInfo = prefs.getString(CONFIG_FULL_TRANSACTION_IN_PROCESS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            return AbstractMessage.<FuelTransaction>fromJsonString(jsonInfo, FuelTransaction.class);
        }
        return null;
    }
    public void setFullTransactionInProcess(FuelTransaction info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_FULL_TRANSACTION_IN_PROCESS).apply();
            return;
        }
        String json = info.serialize();
        prefs.edit().putString(CONFIG_FULL_TRANSACTION_IN_PROCESS, json).apply();
    }

    /**
     * Main-page sites and the full site list from getSites use separate keys, so replacing one
     * cache leaves the other untouched.
     */
    public List<FuelSite> getCachedMainPageSites() {
        final String jsonInfo = prefs.getString(CONFIG_FUEL_SITES_MAIN_PAGE, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<FuelSite>>(){}.getType();
            return AbstractMessage.<List<FuelSite>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    public void setCachedMainPageSites(List<FuelSite> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_FUEL_SITES_MAIN_PAGE).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_FUEL_SITES_MAIN_PAGE, json).apply();
    }

    public List<FuelSite> getSites() {
        final String jsonInfo = prefs.getString(CONFIG_FUEL_SITES, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<FuelSite>>(){}.getType();
            return AbstractMessage.<List<FuelSite>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    public void setSites(List<FuelSite> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_FUEL_SITES).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_FUEL_SITES, json).apply();
    }

    /**
     * Like the other list getters except reports, returns an empty list when nothing is stored.
     */
    public List<DriverBillingAddress> getBillingAddresses() {
        final String jsonInfo = prefs.getString(CONFIG_BILLING_ADDRESSES, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<DriverBillingAddress>>(){}.getType();
            return AbstractMessage.<List<DriverBillingAddress>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    public void setBillingAddresses(List<DriverBillingAddress> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_BILLING_ADDRESSES).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_BILLING_ADDRESSES, json).apply();
    }

    /**
     * Each call parses the stored JSON anew, so changes to the returned list are not saved until
     * passed back to setCards.
     */
    public List<DriverCard> getCards() {
        final String jsonInfo = prefs.getString(CONFIG_DRIVER_CARDS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<DriverCard>>(){}.getType();
            return AbstractMessage.<List<DriverCard>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    public void setCards(List<DriverCard> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_DRIVER_CARDS).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_DRIVER_CARDS, json).apply();
    }

    /**
     * Like getCards, each call returns a newly parsed list, and edits to it take effect in storage
     * only through setMerchants.
     */
    public List<FuelMerchant> getMerchants() {
        final String jsonInfo = prefs.getString(CONFIG_MERCHANTS, null);
        if (!Strings.isNullOrEmpty(jsonInfo)) {
            Type type = new TypeToken<List<FuelMerchant>>(){}.getType();
            return AbstractMessage.<List<FuelMerchant>>fromJsonString(jsonInfo, type);
        }
        return new ArrayList<>();
    }
    public void setMerchants(List<FuelMerchant> info) {
        if (info == null) {
            prefs.edit().remove(CONFIG_MERCHANTS).apply();
            return;
        }
        String json = AbstractMessage.serialize(info);
        prefs.edit().putString(CONFIG_MERCHANTS, json).apply();
    }

    /**
     * Stored as a raw string, not JSON, and null when absent. Passing null to setSignedPhone
     * removes the key, because Editor.putString treats a null value as a removal.
     */
    public String getSignedPhone() {
        return prefs.getString(CONFIG_SIGNED_TELEPHONE, null);
    }
    public void setSignedPhone(String value) {
        prefs.edit().putString(CONFIG_SIGNED_TELEPHONE, value).apply();
    }

    /**
     * Same handling as the signed phone: a plain string, null when absent, and removed when set to
     * null.
     */
    public String getSecretSignature() {
        return prefs.getString(CONFIG_SECRET_SIGNATURE, null);
    }
    public void setSecretSignature(String value) {
        prefs.edit().putString(CONFIG_SECRET_SIGNATURE, value).apply();
    }

    /**
     * Overrides the base accessor so dev mode is read from this class's own key, defaulting to
     * false.
     */
    @Override
    public boolean getDevMode() {
        return prefs.getBoolean(CONFIG_DEV_MODE, false);
    }
    @Override
    public void setDevMode(boolean state) {
        prefs.edit().putBoolean(CONFIG_DEV_MODE, state).apply();
    }
    public boolean getServiceMode() {
        return prefs.getBoolean(CONFIG_SERVICE_MODE, false);
    }
    public void setServiceMode(boolean state) {
        prefs.edit().putBoolean(CONFIG_SERVICE_MODE, state).apply();
    }
    public boolean getShowcaseMode() {
        return prefs.getBoolean(CONFIG_SHOWCASE_MODE, false);
    }
    public void setShowcaseMode(boolean state) {
        prefs.edit().putBoolean(CONFIG_SHOWCASE_MODE, state).apply();
    }
    /**
     * Stores the value exactly as given and does no counting itself. To advance the counter, a
     * caller reads getOpenCounter, adds to it and writes the result back, for example reading 4
     * and writing 5.
     */
    public void setOpenCounter(long value) {
        prefs.edit().putLong(SETTING_OPEN_COUNTER, value).apply();
    }

    public boolean getWidgetServiceOn() {
        return prefs.getBoolean(SETTING_WIDGET_SERVICE_ON, false);
    }

    public void setWidgetServiceOn(boolean state) {
        prefs.edit().putBoolean(SETTING_WIDGET_SERVICE_ON, state).apply();
    }

    /**
     * Starts at 0 when nothing has been stored.
     */
    public long getOpenCounter() {
        return prefs.getLong(SETTING_OPEN_COUNTER, 0);
    }

    /**
     * Defaults to false until setDefaultGooglePay stores a value.
     */
    public boolean getDefaultGooglePay() {
        return prefs.getBoolean(SETTING_DEFAULT_GOOGLE_PAY, false);
    }
    public void setDefaultGooglePay(boolean value) {
        prefs.edit().putBoolean(SETTING_DEFAULT_GOOGLE_PAY, value).apply();
    }


    /**
     * The order of steps matters. The flag is read before super.clearUserData runs, because that
     * call may remove it, and is written back afterwards. For example, a user whose flag is false
     * keeps false instead of reverting to the default true.
     */
    @Override
    public void clearUserData() {
        boolean wasFirstLaunch = getFirstLaunch();
        super.clearUserData();
        setFirstLaunch(wasFirstLaunch);
    }
}
