/*
 * Client for the app's REST backend. Each public method builds a GenericRESTMessage of form
 * parameters or a query string. It passes that message, a relative path, an HTTP method and a Gson
 * TypeToken for the reply type to the inherited performRESTNetworkOperation, and returns the
 * filled WsHTTPResponse. Methods read response.isValid() right after that call returns, so they
 * rely on the call having filled the response by then. Shared state is prefsStorage, which picks
 * the API domain and keeps the secret signature, signed phone, auth token and network info from
 * successful replies, and TARGET_SERVICE, which every relative-path call passes. Phone sign-up
 * runs in order: a register-telephone call stores a signature, then a register call sends that
 * signature with the code and stores the auth token.
 */
package com.velmetra.hydip.wear.shared.network;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.dataplicity.core.common.Logging;
import com.velmetra.dataplicity.core.network.ws.AbstractService;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.network.ws.messages.AndroidVersionData;
import com.velmetra.dataplicity.core.network.ws.messages.GenericMessage;
import com.velmetra.dataplicity.core.network.ws.messages.GenericRESTMessage;
import com.velmetra.dataplicity.core.network.ws.messages.GenericResult;
import com.velmetra.hydip.wear.shared.network.messages.ApplyCodeResponse;
import com.velmetra.hydip.wear.shared.network.messages.DeleteAccountRequestResult;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverBillingAddress;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.DriverVehicle;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransaction;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransactionFilterResult;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentResponse;
import com.velmetra.hydip.wear.shared.network.messages.PriceTierFC;
import com.velmetra.hydip.wear.shared.network.messages.PushNotificationMessage;
import com.velmetra.hydip.wear.shared.network.messages.PushNotificationResponse;
import com.velmetra.hydip.wear.shared.network.messages.RegisterPhoneResult;
import com.velmetra.hydip.wear.shared.network.messages.ReportForMonthFC;
import com.velmetra.hydip.wear.shared.network.messages.Survey;
import com.velmetra.hydip.wear.shared.network.messages.SurveyAnswerResponse;
import com.velmetra.hydip.wear.shared.network.messages.SurveyAnswers;
import com.velmetra.hydip.wear.shared.network.messages.SurveyResponse;
import com.velmetra.hydip.wear.shared.network.messages.VerifyCodeResult;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds app-specific behaviour to AbstractService: domain choice, extra request headers and one
 * method per endpoint. Every endpoint method creates its own response object, so no reply state is
 * kept between calls apart from what is written to prefsStorage.
 */
public class DataplicityServiceImpl extends AbstractService implements DataplicityService {


    /**
     * Single shared instance handed out by getInstance; it stays null until the first getInstance
     * call.
     */
    private static DataplicityServiceImpl _instance = null;
    /**
     * Preferences store read for dev mode, the dev domain and service mode, and written after
     * successful registration and verification calls.
     */
    SharedPrefsStorage prefsStorage;

    /**
     * Builds the instance on the first call using the application context rather than the caller's
     * context. Later calls return that same object and ignore their context argument.
     */
    public static DataplicityServiceImpl getInstance(Context context) {

        if (_instance == null) {
            _instance = new DataplicityServiceImpl(context.getApplicationContext());
        }
        return _instance;
    }


    public static String API_DOMAIN_DEV_DEFAULT = "api.dev-server.example";
    public static String API_DOMAIN_PROD = "api.service.example";


    /**
     * Reads preferences each time it is called, so this class keeps no cached domain. With dev
     * mode on it returns whatever dev domain is stored; otherwise it returns API_DOMAIN_PROD.
     */
    @Override
    public String getApiDomain() {
        if (prefsStorage.getDevMode()) {
            return prefsStorage.getDevDomain();
        }
        return API_DOMAIN_PROD;
    }


    /**
     * Empty override, so this hook adds no behaviour in this class.
     */
    @Override
    protected void onUnauthorized(Request currentRequest, Response response) {

    }

    /**
     * Empty override, so no keep-alive action is taken here for any target service, message or
     * result.
     */
    @Override
    protected <T extends GenericResult> void performSessionKeepAlivePolicyAction(TargetService targetService, GenericMessage message, WsHTTPResponse<T> result, Type responseType) {

    }

    /**
     * Adds three headers to each request builder passed in: a fixed api-version of 2.5, the device
     * language and the app's user agent.
     */
    @Override
    protected void processRequestBuilderBeforeDispatch(Request.Builder requestBuilder) {
        requestBuilder.addHeader("api-version", "2.5");
        // Locale.getLanguage gives the language part only, for example "en" for an English locale,
        // with no region suffix.
        requestBuilder.addHeader("Accept-Language", Locale.getDefault().getLanguage());
        requestBuilder.addHeader("User-Agent", CoreApplication.getCoreAppInstance().getAppUseragent());
    }

    /**
     * Sets the static Logging.LOG_API_CALLS flag from the stored service mode. Because the flag is
     * static, each construction overwrites it for all code that reads it.
     */
    public DataplicityServiceImpl(Context context) {
        super(context);
        prefsStorage = SharedPrefsStorage.getInstance(context);
        // Service mode on turns API-call logging on; off turns it off.
        if (prefsStorage.getServiceMode()) {
            Logging.LOG_API_CALLS = true;
        } else {
            Logging.LOG_API_CALLS = false;
        }
        // Starts every new instance on TargetService.EMPTY. Callers change it through
        // setTargetService, and all relative-path calls below use whatever value is set when they
        // run.
        TARGET_SERVICE = TargetService.EMPTY;
    }

    @Override
    public TargetService getTargetService() {
        return TARGET_SERVICE;
    }

    /**
     * Replaces the target used by every later relative-path call on this instance.
     */
    @Override
    public void setTargetService(TargetService targetService) {
        this.TARGET_SERVICE = targetService;
    }


    /**
     * First step of phone sign-up on the register-telephone/ endpoint. The reply's secret
     * signature and signed telephone are saved only when the response is valid. The same response
     * object is returned in both branches, so callers must check validity themselves.
     */
    @Override
    public WsHTTPResponse<RegisterPhoneResult> registerPhone(String phone, String network, String appHash) {
        WsHTTPResponse<RegisterPhoneResult> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("telephone", phone);
        requestMessage.addParam("network", network);
        // The hash parameter is left out entirely when appHash is null or empty.
        if (!Strings.isNullOrEmpty(appHash)) {
            requestMessage.addParam("hash", appHash);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "register-telephone/", RequestMethod.POST, requestMessage, response, new TypeToken<RegisterPhoneResult>() {
        }.getType(), null);

        // Storing the signature here lets a later verifyCode call send it back as
        // secret_signature.
        if (response.isValid()) {

            prefsStorage.setSecretSignature(response.getExpectedResponse().getSecretSignature());
            prefsStorage.setSignedPhone(response.getExpectedResponse().getSignedTelephone());
            return response;

        } else {
            return response;
        }
    }

    /**
     * Same flow as registerPhone, but on the fuelcharge/ path and with a region parameter in place
     * of network. Valid replies overwrite the same stored signature and signed phone.
     */
    @Override
    public WsHTTPResponse<RegisterPhoneResult> registerPhoneFuelcharge(String phone, String region, String appHash) {
        WsHTTPResponse<RegisterPhoneResult> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("telephone", phone);
        requestMessage.addParam("region", region);
        if (!Strings.isNullOrEmpty(appHash)) {
            requestMessage.addParam("hash", appHash);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "fuelcharge/register-telephone/", RequestMethod.POST, requestMessage, response, new TypeToken<RegisterPhoneResult>() {
        }.getType(), null);

        if (response.isValid()) {
            prefsStorage.setSecretSignature(response.getExpectedResponse().getSecretSignature());
            prefsStorage.setSignedPhone(response.getExpectedResponse().getSignedTelephone());
        }

        return response;
    }

    /**
     * Second step of phone sign-up: sends the phone, network, entered code as secret and the
     * signature as secret_signature to register/. A valid reply's auth token is saved to
     * preferences; an invalid reply leaves the stored token unchanged.
     */
    @Override
    public WsHTTPResponse<VerifyCodeResult> verifyCode(String phone, String code, String signature, String network) {
        WsHTTPResponse<VerifyCodeResult> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("telephone", phone);
        requestMessage.addParam("network", network);
        requestMessage.addParam("secret", code);
        requestMessage.addParam("secret_signature", signature);

        performRESTNetworkOperation(null, TARGET_SERVICE, "register/", RequestMethod.POST, requestMessage, response, new TypeToken<VerifyCodeResult>() {
        }.getType(), null);

        if (response.isValid()) {
            prefsStorage.setAuthToken(response.getExpectedResponse().getAuthToken());
        }

        return response;
    }

    /**
     * Fuelcharge counterpart of verifyCode, using region instead of network and saving the auth
     * token on a valid reply.
     */
    @Override
    public WsHTTPResponse<VerifyCodeResult> verifyCodeFuelcharge(String phone, String code, String signature, String region, String campaignCode) {
        WsHTTPResponse<VerifyCodeResult> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("telephone", phone);
        requestMessage.addParam("region", region);
        requestMessage.addParam("secret", code);
        requestMessage.addParam("secret_signature", signature);

        // Only a null check is made here, so an empty campaign code is still sent. The appHash
        // checks above use isNullOrEmpty instead.
        if (campaignCode != null) {
            requestMessage.addParam("campaign_code", campaignCode);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "fuelcharge/register/", RequestMethod.POST, requestMessage, response, new TypeToken<VerifyCodeResult>() {
        }.getType(), null);

        if (response.isValid()) {
            prefsStorage.setAuthToken(response.getExpectedResponse().getAuthToken());
        }

        return response;
    }



    /**
     * Registers a push token with fuelcharge/devices/. The token is wrapped in a
     * PushNotificationMessage and sent as its parameters. Both branches of the final check return
     * the same response.
     */
    @Override
    public WsHTTPResponse<PushNotificationResponse> addPushNotificationToken(String registrationToken) {

        WsHTTPResponse<PushNotificationResponse> response = new WsHTTPResponse<PushNotificationResponse>();

        PushNotificationMessage message = new PushNotificationMessage();
        message.setRegistrationToken(registrationToken);

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.setMessageAsParams(message);

        performRESTNetworkOperation(null, TARGET_SERVICE, "fuelcharge/devices/", RequestMethod.POST, requestMessage, response, new TypeToken<PushNotificationResponse>() {
        }.getType(), null);

        if (response.isValid()) {
            return response;
        } else {
            return response;
        }
    }

    @Override
    public WsHTTPResponse<AbstractMessage> destroyPushNotificationToken(String deviceId) {
        WsHTTPResponse<AbstractMessage> response = new WsHTTPResponse<>();
        GenericRESTMessage requestMessage = new GenericRESTMessage();

        // deviceId is concatenated into the path as given. A null id yields the segment "null"
        // through Java string concatenation, giving fuelcharge/devices/null/.
        performRESTNetworkOperation(null, TARGET_SERVICE, "fuelcharge/devices/" + deviceId + "/", RequestMethod.DELETE, requestMessage, response, new TypeToken<AbstractMessage>() {
        }.getType(), null);

        if (response.isValid()) {
            return response;
        } else {
            return response;
        }
    }

    /**
     * Sends a GET with a null message instead of an empty GenericRESTMessage, and puts uid into
     * the query string as given. For uid "c1" the path is mobile-payment-networks?company_uid=c1.
     */
    @Override
    public WsHTTPResponse<List<NetworkInfoResponse>> getCompanyNetworks(String uid) {
        WsHTTPResponse<List<NetworkInfoResponse>> response = new WsHTTPResponse<>();

        performRESTNetworkOperation(null, TARGET_SERVICE, "mobile-payment-networks?company_uid=" + uid, RequestMethod.GET, null, response, new TypeToken<List<NetworkInfoResponse>>() {
        }.getType(), null);

        return response;
    }


    /**
     * Fetches the billing addresses list as a List of DriverBillingAddress.
     */
    @Override
    public WsHTTPResponse<List<DriverBillingAddress>> getProfileAddresses() {
        WsHTTPResponse<List<DriverBillingAddress>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/billing-addresses/", RequestMethod.GET, requestMessage, response, new TypeToken<List<DriverBillingAddress>>() {
        }.getType(), null);

        return response;
    }

    /**
     * Posts the code as campaign_code to profile/apply-campaign-code/ and returns the server's
     * ApplyCodeResponse unchanged.
     */
    @Override
    public WsHTTPResponse<ApplyCodeResponse> applyDiscountCode(String code) {
        WsHTTPResponse<ApplyCodeResponse> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("campaign_code", code);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/apply-campaign-code/", RequestMethod.POST, requestMessage, response, new TypeToken<ApplyCodeResponse>() {
        }.getType(), null);

        return response;
    }


    /**
     * Unfiltered counterpart of getDiscountGroups, using the available/ path.
     */
    @Override
    public WsHTTPResponse<ArrayList<DiscountGroup>> getAllDiscountGroups() {
        WsHTTPResponse<ArrayList<DiscountGroup>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/discount-groups/available/", RequestMethod.GET, requestMessage, response, new TypeToken<ArrayList<DiscountGroup>>() {
        }.getType(), null);

        return response;
    }

    /**
     * Each filter is added only when non-null. Tracing: product 3 and site "s1" gives
     * profile/discount-groups/?product_code=3&site_uid=s1. Site "s1" alone gives
     * profile/discount-groups/?site_uid=s1. Neither gives the bare path with no query.
     */
    @Override
    public WsHTTPResponse<ArrayList<DiscountGroup>> getDiscountGroups(Integer productCode, String fuelChargeSiteUid) {
        WsHTTPResponse<ArrayList<DiscountGroup>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        String actionUrl = "profile/discount-groups/";
        // The delimiter switches from "?" to "&" after the first filter so the second one is
        // joined correctly.
        String delimiter = "?";

        if (productCode != null) {
            actionUrl += delimiter + "product_code=" + productCode;
            delimiter = "&";
        }

        if (fuelChargeSiteUid != null) {
            actionUrl += delimiter + "site_uid=" + fuelChargeSiteUid;
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, actionUrl, RequestMethod.GET, requestMessage, response, new TypeToken<ArrayList<DiscountGroup>>() {
        }.getType(), null);

        return response;
    }

    /**
     * Sends the address through setDirectMessageAsParams, the same call updateAddress uses, and
     * returns the saved address.
     */
    @Override
    public WsHTTPResponse<DriverBillingAddress> addProfileAddress(DriverBillingAddress address) {
        WsHTTPResponse<DriverBillingAddress> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.setDirectMessageAsParams(address);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/billing-addresses/", RequestMethod.POST, requestMessage, response, new TypeToken<DriverBillingAddress>() {
        }.getType(), null);

        return response;
    }

    /**
     * PATCHes the address at the given uid. The uid is taken from the separate argument, not from
     * the address object.
     */
    @Override
    public WsHTTPResponse<DriverBillingAddress> updateAddress(DriverBillingAddress address, String uid) {
        WsHTTPResponse<DriverBillingAddress> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.setDirectMessageAsParams(address);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/billing-addresses/" + uid + "/", RequestMethod.PATCH, requestMessage, response, new TypeToken<DriverBillingAddress>() {
        }.getType(), null);

        return response;
    }

    @Override
    public WsHTTPResponse<AbstractMessage> deleteAddress(DriverBillingAddress address) {
        WsHTTPResponse<AbstractMessage> response = new WsHTTPResponse<>();

        // address must be non-null, because its uid is read before any request is made; a null uid
        // becomes the path segment "null".
        String uid = address.getUid();
        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/billing-addresses/" + uid + "/", RequestMethod.DELETE, requestMessage, response, new TypeToken<AbstractMessage>() {
        }.getType(), null);

        return response;
    }


    /**
     * Reads the current profile as a DriverProfile.
     */
    @Override
    public WsHTTPResponse<DriverProfile> getProfile() {
        WsHTTPResponse<DriverProfile> response = new WsHTTPResponse<DriverProfile>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/", RequestMethod.GET, requestMessage, response, new TypeToken<DriverProfile>() {
        }.getType(), null);

        return response;
    }

    /**
     * Posts an empty message to profile/logout/. Nothing stored in prefsStorage, such as the auth
     * token, is cleared by this method.
     */
    @Override
    public WsHTTPResponse<String> logout() {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/logout/", RequestMethod.POST, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * PATCHes profile/ with one of two bodies, depending on the flag.
     */
    @Override
    public WsHTTPResponse<DriverProfile> updateProfile(DriverProfile profile, boolean clearDefaultPaymentProfile) {
        WsHTTPResponse<DriverProfile> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        // With the flag set, the profile argument is ignored and only default_payment_profile with
        // an empty string is sent. Without it, the whole profile is sent through
        // setMessageAsParams.
        if (clearDefaultPaymentProfile) {
            requestMessage.addParam("default_payment_profile", "");
        } else {
            requestMessage.setMessageAsParams(profile);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/", RequestMethod.PATCH, requestMessage, response, new TypeToken<DriverProfile>() {
        }.getType(), null);

        return response;
    }


    /**
     * Sends a DELETE to profile/ with an empty message and returns the server's
     * DeleteAccountRequestResult. No secret is sent here; the two-argument overload sends one.
     */
    @Override
    public WsHTTPResponse<DeleteAccountRequestResult> deleteAccountRequest() {
        WsHTTPResponse<DeleteAccountRequestResult> response = new WsHTTPResponse<DeleteAccountRequestResult>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/", RequestMethod.DELETE, requestMessage, response, new TypeToken<DeleteAccountRequestResult>() {
        }.getType(), null);

        return response;
    }


    /**
     * Confirms deletion with the signature and secret pair, the same secret and secret_signature
     * names used for phone verification.
     */
    @Override
    public WsHTTPResponse<AbstractMessage> deleteAccountRequest(String signature, String secret) {
        WsHTTPResponse<AbstractMessage> response = new WsHTTPResponse<AbstractMessage>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("secret", secret);
        requestMessage.addParam("secret_signature", signature);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/verify-delete/", RequestMethod.POST, requestMessage, response, new TypeToken<AbstractMessage>() {
        }.getType(), null);

        return response;
    }


    /**
     * Lists the profile's vehicles.
     */
    @Override
    public WsHTTPResponse<List<DriverVehicle>> getVehicles() {
        WsHTTPResponse<List<DriverVehicle>> response = new WsHTTPResponse<List<DriverVehicle>>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/vehicles/", RequestMethod.GET, requestMessage, response, new TypeToken<List<DriverVehicle>>() {
        }.getType(), null);

        return response;
    }

    /**
     * Sends exactly four vehicle fields. Any other fields on the DriverVehicle are not included in
     * the request.
     */
    @Override
    public WsHTTPResponse<DriverVehicle> addVehicle(DriverVehicle vehicle) {
        WsHTTPResponse<DriverVehicle> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("registration_number", vehicle.getRegistrationNumber());
        requestMessage.addParam("fuel_type", vehicle.getFuelType());
        requestMessage.addParam("type", vehicle.getVehicleType());
        requestMessage.addParam("name", vehicle.getVehicleName());

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/vehicles/", RequestMethod.POST, requestMessage, response, new TypeToken<DriverVehicle>() {
        }.getType(), null);

        return response;
    }

    /**
     * Sends the same four fields as addVehicle, but as a PATCH to the vehicle's own uid path.
     * vehicle must be non-null.
     */
    @Override
    public WsHTTPResponse<DriverVehicle> updateVehicle(DriverVehicle vehicle) {
        WsHTTPResponse<DriverVehicle> response = new WsHTTPResponse<>();

        String vehicleUid = vehicle.getVehicleUid();
        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("registration_number", vehicle.getRegistrationNumber());
        requestMessage.addParam("fuel_type", vehicle.getFuelType());
        requestMessage.addParam("type", vehicle.getVehicleType());
        requestMessage.addParam("name", vehicle.getVehicleName());

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/vehicles/" + vehicleUid + "/", RequestMethod.PATCH, requestMessage, response, new TypeToken<DriverVehicle>() {
        }.getType(), null);

        return response;
    }

    /**
     * Deletes by the vehicle's uid in the path; the request body is an empty message.
     */
    @Override
    public WsHTTPResponse<String> deleteVehicle(DriverVehicle vehicle) {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/vehicles/" + vehicle.getVehicleUid() + "/", RequestMethod.DELETE, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Posts to the same endpoint as setEmail with fuelcharge true, but with email set to null. The
     * message's serializeNulls flag is set, which setEmail does not do.
     */
    @Override
    public WsHTTPResponse<String> removeEmail() {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("email", null);
        requestMessage.addParam("fuelcharge", true);
        requestMessage.serializeNulls = true;

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/set-email/", RequestMethod.POST, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Posts a new email to profile/set-email/ with fuelcharge true. verifyEmail then sends the
     * same email together with a code to the verify/ path below it.
     */
    @Override
    public WsHTTPResponse<String> setEmail(String email) {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("email", email);
        requestMessage.addParam("fuelcharge", true);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/set-email/", RequestMethod.POST, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Sends the email and the code it was issued for to profile/set-email/verify/.
     */
    @Override
    public WsHTTPResponse<String> verifyEmail(String email, String code) {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("email", email);
        requestMessage.addParam("code", code);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/set-email/verify/", RequestMethod.POST, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Lists the saved cards as DriverCard objects.
     */
    @Override
    public WsHTTPResponse<List<DriverCard>> getCards() {
        WsHTTPResponse<List<DriverCard>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "cards/", RequestMethod.GET, requestMessage, response, new TypeToken<List<DriverCard>>() {
        }.getType(), null);

        return response;
    }

    /**
     * network is added only when non-null and non-empty, but profile only needs to be non-null.
     * For network "n" and profile "p" the path is sites/?network=n&profile=p; for profile "p"
     * alone it is sites/?profile=p.
     */
    @Override
    public WsHTTPResponse<List<FuelSite>> getSitesForNetwork(String network, String profile) {
        WsHTTPResponse<List<FuelSite>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        String actionUrl = "sites/";
        String delimiter = "?";

        if (!Strings.isNullOrEmpty(network)) {
            actionUrl += delimiter + "network=" + network;
            delimiter = "&";
        }

        if (profile != null) {
            actionUrl += delimiter + "profile=" + profile;
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, actionUrl, RequestMethod.GET, requestMessage, response, new TypeToken<List<FuelSite>>() {
        }.getType(), null);

        return response;
    }

    @Override
    public WsHTTPResponse<List<FuelSite>> getSitesForRegion(String region, List<String> profiles) {
        WsHTTPResponse<List<FuelSite>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        // The query starts with "?" and every filter adds "&name=value", so two profiles "a" and
        // "b" with region "r" give fuelcharge/sites/?&profile=a&profile=b&region=r; with no
        // filters the URL ends in a bare "?".
        String actionUrl = "fuelcharge/sites/?";

        // A null list skips the loop, and an empty list adds nothing, so both leave only the "?".
        if(profiles!=null)
        for (String profile: profiles) {
            actionUrl += "&profile=" + profile;
        }

        // An empty region string is skipped just like null.
        if (!Strings.isNullOrEmpty(region)) {
            actionUrl += "&region=" + region;
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, actionUrl, RequestMethod.GET, requestMessage, response, new TypeToken<List<FuelSite>>() {
        }.getType(), null);

        return response;
    }

    /**
     * Builds the query the same way as getSitesForRegion. Code "abc" with region "r" gives
     * fuelcharge/sites/?&code=abc&region=r. The reply is a list even though a single code is
     * given.
     */
    @Override
    public WsHTTPResponse<List<FuelSite>> getSiteForCode(String code, String region) {
        WsHTTPResponse<List<FuelSite>> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        String actionUrl = "fuelcharge/sites/?";

        if (!Strings.isNullOrEmpty(code)) {
            actionUrl += "&code=" + code;
        }

        if (!Strings.isNullOrEmpty(region)) {
            actionUrl += "&region=" + region;
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, actionUrl, RequestMethod.GET, requestMessage, response, new TypeToken<List<FuelSite>>() {
        }.getType(), null);

        return response;
    }

    /**
     * Issues an HTTP OPTIONS request on profile/ and asks for the reply as a String.
     */
    @Override
    public WsHTTPResponse<String> getProfileOptions() {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/", RequestMethod.OPTIONS, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Unlike setEmail, this posts to profile/set-email with no trailing slash and sends no
     * fuelcharge parameter.
     */
    @Override
    public WsHTTPResponse<String> profileSetEmail(String email) {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("email", email);

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/set-email", RequestMethod.POST, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * PUTs profile/ with only value_limit, taken from the tier's value; no other profile fields
     * are sent.
     */
    @Override
    public WsHTTPResponse<DriverProfile> setDefaultPriceTier(PriceTierFC tier) {

        WsHTTPResponse<DriverProfile> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("value_limit", tier.getValue());

        performRESTNetworkOperation(null, TARGET_SERVICE, "profile/", RequestMethod.PUT, requestMessage, response, new TypeToken<DriverProfile>() {
        }.getType(), null);

        return response;
    }

    @Override
    public WsHTTPResponse<DriverCard> setDefaultCard(DriverCard card) {
        WsHTTPResponse<DriverCard> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(card.getUrl().replace("http:", "https:"), null, null, RequestMethod.PUT, requestMessage, response, new TypeToken<DriverCard>() {
        }.getType(), null);

        return response;
    }

    /**
     * Uses the same card-URL addressing and scheme rewrite as setDefaultCard, but with DELETE.
     */
    @Override
    public WsHTTPResponse<String> deleteCard(DriverCard card) {
        WsHTTPResponse<String> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(card.getUrl().replace("http:", "https:"), null, null, RequestMethod.DELETE, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Reads one payment as a FuelTransaction from payments/<uid>/.
     */
    @Override
    public WsHTTPResponse<FuelTransaction> checkPayment(String paymentUid) {

        WsHTTPResponse<FuelTransaction> response = new WsHTTPResponse<FuelTransaction>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "payments/" + paymentUid + "/", RequestMethod.GET, requestMessage, response, new TypeToken<FuelTransaction>() {
        }.getType(), null);

        return response;
    }


    /**
     * Every given filter is appended after the fixed "?" as "&name=value", and list filters repeat
     * their name once per element. Tracing vehicle types [1, 2] with amountFrom 10.0 gives
     * profile/transactions/list/?&vehicle_type=1&vehicle_type=2&transaction_amount_gte=10.0. The
     * parameter names pair a gte lower bound with an lt upper bound. The time strings are sent as
     * given, with no formatting here.
     */
    @Override
    public WsHTTPResponse<FuelTransactionFilterResult> getFCTransactions(List<Integer> vehicleTypes, Double amountFrom, Double amountTo, String timeFrom, String timeTo, List<String> merchantUids) {
        WsHTTPResponse<FuelTransactionFilterResult> response = new WsHTTPResponse<FuelTransactionFilterResult>();


        String actionUrl = "profile/transactions/list/?";

        // A null list adds nothing; the same holds for merchantUids below.
        if(vehicleTypes!=null)
            for (Integer t: vehicleTypes) {
                actionUrl += "&vehicle_type=" + t;
            }

        if(amountFrom !=null) {
            actionUrl += "&transaction_amount_gte=" + amountFrom;
        }

        if(amountTo !=null) {
            actionUrl += "&transaction_amount_lt=" + amountTo;
        }

        if(timeFrom !=null) {
            actionUrl += "&time_period_gte=" + timeFrom;
        }


        if(timeTo !=null) {
            actionUrl += "&time_period_lt=" + timeTo;
        }


        if(merchantUids!=null)
            for (String t: merchantUids) {
                actionUrl += "&merchant=" + t;
            }

        // Writes both time bounds at error level on every call, including when they are null.
        Log.e(getClass().getName(),"Using dates up "+ timeTo +" bottom "+ timeFrom) ;


        performRESTNetworkOperation(null, TARGET_SERVICE, actionUrl, RequestMethod.GET, null, response, new TypeToken<FuelTransactionFilterResult>() {
        }.getType(), null);

        return response;
    }

    /**
     * Same query scheme as getFCTransactions, but with a single vehicle type, Float amounts and
     * one merchant code. A Float prints like 5.5 for 5.5f.
     */
    @Override
    public WsHTTPResponse<List<ReportForMonthFC>> getFCReports(Integer vehicleType, Float amountFrom, Float amountTo, String timeFrom, String timeTo, String merchantCode) {
        WsHTTPResponse<List<ReportForMonthFC>> response = new WsHTTPResponse<List<ReportForMonthFC>>();


        String actionUrl = "profile/transactions/stats/?";

        // This assigns the whole URL rather than appending to it. Because it is the first filter,
        // the result matches appending, for example profile/transactions/stats/?&vehicle_type=2.
        if(vehicleType != null) {
            actionUrl = "profile/transactions/stats/?" + "&vehicle_type=" + vehicleType;
        }

        if(amountFrom !=null) {
            actionUrl += "&transaction_amount_gte=" + amountFrom;
        }

        if(amountTo !=null) {
            actionUrl += "&transaction_amount_lt=" + amountTo;
        }

        if(timeFrom !=null) {
            actionUrl += "&time_period_gte=" + timeFrom;
        }


        if(timeTo !=null) {
            actionUrl += "&time_period_lt=" + timeTo;
        }


        if(merchantCode!=null) {
            actionUrl += "&merchant=" + merchantCode;
        }


        performRESTNetworkOperation(null, TARGET_SERVICE, actionUrl, RequestMethod.GET, null, response, new TypeToken<List<ReportForMonthFC>>() {
        }.getType(), null);

        return response;
    }


    /**
     * Always sends site and hose. value and source are sent only when non-null, and the amount is
     * sent unscaled, unlike in payFuelcharge.
     */
    @Override
    public WsHTTPResponse<PaymentResponse> pay(String hoseUid, String siteUid, Double amount, String source) {

        WsHTTPResponse<PaymentResponse> response = new WsHTTPResponse<PaymentResponse>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("site", siteUid);
        requestMessage.addParam("hose", hoseUid);

        if (amount != null) {
            requestMessage.addParam("value", amount);
        }

        if(source!=null) {
            requestMessage.addParam("source", source);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "payments/", RequestMethod.POST, requestMessage, response, new TypeToken<PaymentResponse>() {
        }.getType(), null);

        return response;
    }

    @Override
    public WsHTTPResponse<PaymentResponse> payFuelcharge(String hoseUid, String siteUid, Double amount, String source, String discountGroupUid) {

        WsHTTPResponse<PaymentResponse> response = new WsHTTPResponse<PaymentResponse>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("site", siteUid);
        requestMessage.addParam("hose", hoseUid);

        // For example, an amount of 12.5 is sent as the Double 12500.0; a null amount sends no
        // value at all.
        if (amount != null) {
            requestMessage.addParam("value", (amount*1000)); // the value is sent multiplied by 1000
        }

        // The uid argument is sent under the key discount_group_id.
        if(discountGroupUid!=null) {
            requestMessage.addParam("discount_group_id", discountGroupUid);
        }

        if(source!=null) {
            requestMessage.addParam("source", source);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "fuelcharge/payments/", RequestMethod.POST, requestMessage, response, new TypeToken<PaymentResponse>() {
        }.getType(), null);

        return response;
    }



    /**
     * Posts an empty message to payments/<uid>/send-receipt/ and asks for the reply as a String.
     */
    @Override
    public WsHTTPResponse<String> requestReceipt(String paymentUid) {
        WsHTTPResponse<String> response = new WsHTTPResponse<String>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "payments/" + paymentUid + "/send-receipt/", RequestMethod.POST, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * card_token is always added, even when the token is null.
     */
    @Override
    public WsHTTPResponse<DriverCard> addCard(String cardToken, Integer cardType) {
        WsHTTPResponse<DriverCard> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("card_token", cardToken);

        // card_type is sent only when a card type is given.
        if (cardType != null) {
            requestMessage.addParam("card_type", cardType);
        }

        performRESTNetworkOperation(null, TARGET_SERVICE, "cards/", RequestMethod.POST, requestMessage, response, new TypeToken<DriverCard>() {
        }.getType(), null);

        return response;
    }

    /**
     * Delegates directly to the inherited getVersionForApp with the given URL.
     */
    @Override
    public AndroidVersionData getVersionRequirements(String url) {

        return getVersionForApp(url);

    }

    /**
     * Posts the network name and, on a valid reply, stores the NetworkInfoResponse in preferences.
     */
    @Override
    public WsHTTPResponse<NetworkInfoResponse> getNetworkInfo(String network) {
        WsHTTPResponse<NetworkInfoResponse> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("network", network);

        performRESTNetworkOperation(null, TARGET_SERVICE, "network-info/", RequestMethod.POST, requestMessage, response, new TypeToken<NetworkInfoResponse>() {
        }.getType(), null);

        // Fetches the preferences store through the core application instance rather than the
        // prefsStorage field.
        if (response.isValid()) {
            SharedPrefsStorage.getInstance(CoreApplication.getCoreAppInstance()).setNetworkInfo(response.getExpectedResponse());
        }

        return response;
    }


    /**
     * Same as getNetworkInfo but keyed by region. Both methods call the same setNetworkInfo, so
     * the last valid reply from either one is the one stored.
     */
    @Override
    public WsHTTPResponse<NetworkInfoResponse> getNetworkInfoFuelcharge(String region) {
        WsHTTPResponse<NetworkInfoResponse> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        requestMessage.addParam("region", region);

        performRESTNetworkOperation(null, TARGET_SERVICE, "fuelcharge/network-info/", RequestMethod.POST, requestMessage, response, new TypeToken<NetworkInfoResponse>() {
        }.getType(), null);

        if (response.isValid()) {
            SharedPrefsStorage.getInstance(CoreApplication.getCoreAppInstance()).setNetworkInfo(response.getExpectedResponse());
        }

        return response;
    }



    /**
     * PATCHes payments/<uid>/rate/ with the rating.
     */
    @Override
    public WsHTTPResponse<String> rateTransaction(String paymentUid, Integer rating) {
        WsHTTPResponse<String> response = new WsHTTPResponse<String>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.addParam("rating", rating);
        performRESTNetworkOperation(null, TARGET_SERVICE, "payments/" + paymentUid + "/rate/", RequestMethod.PATCH, requestMessage, response, new TypeToken<String>() {
        }.getType(), null);

        return response;
    }

    /**
     * Lists surveys as a single SurveyResponse.
     */
    @Override
    public WsHTTPResponse<SurveyResponse> getSurveys() {
        WsHTTPResponse<SurveyResponse> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "surveys/", RequestMethod.GET, requestMessage, response, new TypeToken<SurveyResponse>() {
        }.getType(), null);

        return response;
    }

    /**
     * Fetches one survey; surveyId is an int, so the path always holds a number.
     */
    @Override
    public WsHTTPResponse<Survey> getSurvey(int surveyId) {
        WsHTTPResponse<Survey> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();

        performRESTNetworkOperation(null, TARGET_SERVICE, "surveys/"+surveyId+"/", RequestMethod.GET, requestMessage, response, new TypeToken<Survey>() {
        }.getType(), null);

        return response;
    }

    /**
     * Sends the answers through setMessageAsParams. surveyId is an Integer here, so a null id
     * gives the path surveys/null/responses/.
     */
    @Override
    public WsHTTPResponse<SurveyAnswerResponse> sendSurveyAnswers(Integer surveyId, SurveyAnswers answers) {
        WsHTTPResponse<SurveyAnswerResponse> response = new WsHTTPResponse<>();

        GenericRESTMessage requestMessage = new GenericRESTMessage();
        requestMessage.setMessageAsParams(answers);

        performRESTNetworkOperation(null, TARGET_SERVICE, "surveys/"+surveyId+"/responses/", RequestMethod.POST, requestMessage, response, new TypeToken<SurveyAnswerResponse>() {
        }.getType(), null);

        return response;
    }

}
