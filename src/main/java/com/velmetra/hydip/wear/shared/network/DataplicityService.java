package com.velmetra.hydip.wear.shared.network;

import com.velmetra.dataplicity.core.network.ws.AbstractService;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.network.ws.messages.AndroidVersionData;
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
import com.velmetra.hydip.wear.shared.network.messages.PushNotificationResponse;
import com.velmetra.hydip.wear.shared.network.messages.RegisterPhoneResult;
import com.velmetra.hydip.wear.shared.network.messages.ReportForMonthFC;
import com.velmetra.hydip.wear.shared.network.messages.Survey;
import com.velmetra.hydip.wear.shared.network.messages.SurveyAnswerResponse;
import com.velmetra.hydip.wear.shared.network.messages.SurveyAnswers;
import com.velmetra.hydip.wear.shared.network.messages.SurveyResponse;
import com.velmetra.hydip.wear.shared.network.messages.VerifyCodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for the backend calls. Each network call returns a WsHTTPResponse typed to the message
 * it carries, and the target service selector decides which backend is addressed.
 */
public interface DataplicityService {

    public WsHTTPResponse<DriverProfile> getProfile();

    public WsHTTPResponse<NetworkInfoResponse> getNetworkInfo(String networkCode);
    public WsHTTPResponse<NetworkInfoResponse> getNetworkInfoFuelcharge(String code);
    public WsHTTPResponse<List<NetworkInfoResponse>> getCompanyNetworks(String companyId);

    public WsHTTPResponse<List<DriverVehicle>> getVehicles();
    /**
     * The list type is ArrayList rather than List because DiscountCategory.setSourceDiscounts
     * takes an ArrayList.
     */
    public WsHTTPResponse<ArrayList<DiscountGroup>> getDiscountGroups(Integer vehicleId, String kind);
    public WsHTTPResponse<List<ReportForMonthFC>> getFCReports(Integer year, Float startLat, Float startLong, String period, String startAt, String endAt);
    /**
     * Every filter argument is a boxed type or a list, so a caller can pass null for a filter it
     * does not use.
     */
    public WsHTTPResponse<FuelTransactionFilterResult> getFCTransactions(List<Integer> vehicleIds,
                                                                         Double costCpLStart,
                                                                         Double costCpLEnd,
                                                                         String startAt,
                                                                         String endAt,
                                                                         List<String> states);

    public WsHTTPResponse<List<DriverBillingAddress>> getProfileAddresses();
    public WsHTTPResponse<List<DriverCard>> getCards();
    public WsHTTPResponse<RegisterPhoneResult> registerPhone(String mobileNumber, String imei, String countryCode);
    /**
     * This is the Fuelcharge variant of registerPhone and takes the same arguments. The network
     * code is only supplied later, in verifyCodeFuelcharge.
     */
    public WsHTTPResponse<RegisterPhoneResult> registerPhoneFuelcharge(String mobileNumber, String imei, String countryCode);
    /**
     * This first call returns a secret and a signature. Pass both, unchanged, into the
     * two-argument overload to confirm the deletion.
     */
    public WsHTTPResponse<DeleteAccountRequestResult> deleteAccountRequest();
    /**
     * Takes the secret and signature exactly as DeleteAccountRequestResult returned them from the
     * no-argument call.
     */
    public WsHTTPResponse<AbstractMessage> deleteAccountRequest(String secret, String signature);

    /**
     * Changing the selector affects every later call made through this service instance.
     */
    public void setTargetService(AbstractService.TargetService serviceSelector);
    public AbstractService.TargetService getTargetService();

    public String computeGravatarHash(String email);

    public String getImageUrl();


    public AndroidVersionData getVersionRequirements(String url);

    public String getStringContentForUrl(String url);

    public WsHTTPResponse<PushNotificationResponse> addPushNotificationToken(String firebaseToken);
    public WsHTTPResponse<AbstractMessage> destroyPushNotificationToken(String firebaseToken);

    public WsHTTPResponse<VerifyCodeResult> verifyCode(String mobileNumber, String code, String countryCode, String imei);
    /**
     * Unlike verifyCode, this variant also carries the network code. It is paired with
     * registerPhoneFuelcharge.
     */
    public WsHTTPResponse<VerifyCodeResult> verifyCodeFuelcharge(String mobileNumber, String code, String countryCode, String imei, String networkCode);


    public WsHTTPResponse<DriverVehicle> addVehicle(DriverVehicle vehicleNumber);
    public WsHTTPResponse<DriverVehicle> updateVehicle(DriverVehicle vehicle);
    public WsHTTPResponse<String> deleteVehicle(DriverVehicle vehicle);

    public WsHTTPResponse<DriverCard> addCard(String token, Integer type);

    public WsHTTPResponse<String> getProfileOptions();



    public WsHTTPResponse<FuelTransaction> checkPayment(String paymentId);

    public WsHTTPResponse<PaymentResponse> pay(String transactionId, String token, Double amount, String currencyCode);
    /**
     * Same as pay, with the network code added. Keep the argument order in step with pay.
     */
    public WsHTTPResponse<PaymentResponse> payFuelcharge(String transactionId, String token, Double amount, String currencyCode, String networkCode);

    public WsHTTPResponse<String> requestReceipt(String transactionId);
    public WsHTTPResponse<String> rateTransaction(String transactionId, Integer rating);

    public WsHTTPResponse<List<FuelSite>> getSiteForCode(String networkCode, String code);
    public WsHTTPResponse<List<FuelSite>> getSitesForRegion(String networkCode, List<String> code);
    public WsHTTPResponse<ArrayList<DiscountGroup>> getAllDiscountGroups();
    public WsHTTPResponse<List<FuelSite>> getSitesForNetwork(String networkCode, String formattedText);
    public WsHTTPResponse<SurveyResponse> getSurveys();
    /**
     * This overload takes a primitive int id and returns a single Survey. The no-argument form
     * returns the whole SurveyResponse.
     */
    public WsHTTPResponse<Survey> getSurveys(int surveyId);
    public WsHTTPResponse<SurveyAnswerResponse> sendSurveyAnswers(Integer surveyId, SurveyAnswers answers);

    public WsHTTPResponse<String> logout();

    public WsHTTPResponse<String> profileSetEmail(String email);
    public WsHTTPResponse<String> removeEmail();
    public WsHTTPResponse<String> verifyEmail(String email, String token);
    public WsHTTPResponse<String> setEmail(String email);
    /**
     * The flag is forwarded with the profile and controls whether designations are synced as part
     * of the update.
     */
    public WsHTTPResponse<DriverProfile> updateProfile(DriverProfile profile, boolean syncDesignations);
    public WsHTTPResponse<DriverProfile> setDefaultPriceTier(PriceTierFC priceTierFC);

    public WsHTTPResponse<String> deleteCard(DriverCard card);
    public WsHTTPResponse<DriverCard> setDefaultCard(DriverCard card);

    public WsHTTPResponse<ApplyCodeResponse> applyDiscountCode(String discountCode);

    public WsHTTPResponse<DriverBillingAddress> updateAddress(DriverBillingAddress address, String code);
    public WsHTTPResponse<DriverBillingAddress> addProfileAddress(DriverBillingAddress address);

    public WsHTTPResponse<AbstractMessage> deleteAddress(DriverBillingAddress object);
}
