/*
 * Declares the calls a client makes to the remote service for driver profiles, phone and email
 * verification, vehicles, cards, billing addresses, payments, fuel sites, discount groups, surveys
 * and push tokens. Most methods return a WsHTTPResponse that wraps a message type from the
 * messages package, a list of them, a String or a bare AbstractMessage. computeGravatarHash,
 * getImageUrl, getVersionRequirements and getStringContentForUrl return plain values with no
 * response wrapper. Several calls have a Fuelcharge variant beside the plain one. A getter and
 * setter pair reads and changes an AbstractService.TargetService selector.
 */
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

public interface DataplicityService {

    public WsHTTPResponse<DriverProfile> getProfile();

    /**
     * getNetworkInfo is keyed by a network code and its Fuelcharge variant by a region.
     * getCompanyNetworks returns a list of the same NetworkInfoResponse type for one company id.
     */
    public WsHTTPResponse<NetworkInfoResponse> getNetworkInfo(String networkCode);
    public WsHTTPResponse<NetworkInfoResponse> getNetworkInfoFuelcharge(String region);
    public WsHTTPResponse<List<NetworkInfoResponse>> getCompanyNetworks(String companyId);

    public WsHTTPResponse<List<DriverVehicle>> getVehicles();
    /**
     * Returns a concrete ArrayList rather than a List. That matches the ArrayList<DiscountGroup>
     * that DiscountCategory.setSourceDiscounts accepts, so the result can be handed to it without
     * copying. getAllDiscountGroups returns the same type without the product code and site uid
     * arguments.
     */
    public WsHTTPResponse<ArrayList<DiscountGroup>> getDiscountGroups(Integer productCode, String fuelChargeSiteUid);
    /**
     * The report query takes one boxed vehicle type, Float amounts and a single merchant code.
     * getFCTransactions below takes lists of vehicle types and merchant uids and Double amounts.
     * In both, the time bounds are plain Strings, so the caller supplies their format.
     */
    public WsHTTPResponse<List<ReportForMonthFC>> getFCReports(Integer vehicleType, Float amountFrom, Float amountTo, String timeFrom, String timeTo, String merchantCode);
    public WsHTTPResponse<FuelTransactionFilterResult> getFCTransactions(List<Integer> vehicleTypes,
                                                                         Double amountFrom,
                                                                         Double amountTo,
                                                                         String timeFrom,
                                                                         String timeTo,
                                                                         List<String> merchantUids);

    public WsHTTPResponse<List<DriverBillingAddress>> getProfileAddresses();
    public WsHTTPResponse<List<DriverCard>> getCards();
    public WsHTTPResponse<RegisterPhoneResult> registerPhone(String phone, String network, String appHash);
    /**
     * This is the Fuelcharge variant of registerPhone: it takes a region where registerPhone takes
     * the network.
     */
    public WsHTTPResponse<RegisterPhoneResult> registerPhoneFuelcharge(String phone, String region, String appHash);
    public WsHTTPResponse<DeleteAccountRequestResult> deleteAccountRequest();
    /**
     * Takes the signature and secret exactly as DeleteAccountRequestResult returned them from the
     * no-argument call.
     */
    public WsHTTPResponse<AbstractMessage> deleteAccountRequest(String signature, String secret);

    public void setTargetService(AbstractService.TargetService serviceSelector);
    public AbstractService.TargetService getTargetService();

    public String computeGravatarHash(String email);

    public String getImageUrl();


    public AndroidVersionData getVersionRequirements(String url);

    public String getStringContentForUrl(String url);

    /**
     * Registration takes the Firebase token and returns a PushNotificationResponse. Removal is
     * keyed by a device id instead of the token and returns only an AbstractMessage.
     */
    public WsHTTPResponse<PushNotificationResponse> addPushNotificationToken(String firebaseToken);
    public WsHTTPResponse<AbstractMessage> destroyPushNotificationToken(String deviceId);

    /**
     * The VerifyCodeResult returned here carries the code application result and the campaign flag
     * that ApplyCodeResponse.resolveLoginResponse turns into a DISCOUNT_CODE_RESULT status.
     */
    public WsHTTPResponse<VerifyCodeResult> verifyCode(String phone, String code, String signature, String network);
    /**
     * Unlike verifyCode, this variant carries a region in place of the network, and a campaign
     * code. It is paired with registerPhoneFuelcharge.
     */
    public WsHTTPResponse<VerifyCodeResult> verifyCodeFuelcharge(String phone, String code, String signature, String region, String campaignCode);


    /**
     * Add and update return the DriverVehicle message, while deleteVehicle returns only a String
     * body.
     */
    public WsHTTPResponse<DriverVehicle> addVehicle(DriverVehicle vehicle);
    public WsHTTPResponse<DriverVehicle> updateVehicle(DriverVehicle vehicle);
    public WsHTTPResponse<String> deleteVehicle(DriverVehicle vehicle);

    /**
     * cardType is a boxed Integer. DriverCard defines CARD_TYPE_PERSONAL as 0 and
     * CARD_TYPE_BUSINESS as 1, and its isBusiness compares the parsed card_type against the
     * latter.
     */
    public WsHTTPResponse<DriverCard> addCard(String cardToken, Integer cardType);

    public WsHTTPResponse<String> getProfileOptions();



    public WsHTTPResponse<FuelTransaction> checkPayment(String paymentId);

    public WsHTTPResponse<PaymentResponse> pay(String hoseUid, String siteUid, Double amount, String source);
    /**
     * Same as pay, with the discount group uid added. Keep the argument order in step with pay.
     */
    public WsHTTPResponse<PaymentResponse> payFuelcharge(String hoseUid, String siteUid, Double amount, String source, String discountGroupUid);

    public WsHTTPResponse<String> requestReceipt(String transactionId);
    public WsHTTPResponse<String> rateTransaction(String transactionId, Integer rating);

    /**
     * The site lookups differ in shape: by code with a region, by region with a list of profiles,
     * and by network with a single profile String. All of them return a list of FuelSite.
     */
    public WsHTTPResponse<List<FuelSite>> getSiteForCode(String code, String region);
    public WsHTTPResponse<List<FuelSite>> getSitesForRegion(String region, List<String> profiles);
    public WsHTTPResponse<ArrayList<DiscountGroup>> getAllDiscountGroups();
    public WsHTTPResponse<List<FuelSite>> getSitesForNetwork(String network, String profile);
    public WsHTTPResponse<SurveyResponse> getSurveys();
    /**
     * Takes a primitive int id and returns a single Survey. getSurveys returns the whole
     * SurveyResponse.
     */
    public WsHTTPResponse<Survey> getSurvey(int surveyId);
    /**
     * The survey id is boxed here but a primitive int in getSurvey. A null Integer can be passed
     * here, but passing it on to getSurvey would throw NullPointerException on unboxing.
     */
    public WsHTTPResponse<SurveyAnswerResponse> sendSurveyAnswers(Integer surveyId, SurveyAnswers answers);

    public WsHTTPResponse<String> logout();

    public WsHTTPResponse<String> profileSetEmail(String email);
    public WsHTTPResponse<String> removeEmail();
    public WsHTTPResponse<String> verifyEmail(String email, String token);
    public WsHTTPResponse<String> setEmail(String email);
    /**
     * With the flag set, only the default payment profile is cleared and the given profile is not
     * sent.
     */
    public WsHTTPResponse<DriverProfile> updateProfile(DriverProfile profile, boolean clearDefaultPaymentProfile);
    public WsHTTPResponse<DriverProfile> setDefaultPriceTier(PriceTierFC priceTierFC);

    /**
     * DriverCard.equals matches cards by url. A card passed here or to setDefaultCard therefore
     * compares equal to a stored card with the same url, whatever its other fields hold.
     */
    public WsHTTPResponse<String> deleteCard(DriverCard card);
    public WsHTTPResponse<DriverCard> setDefaultCard(DriverCard card);

    public WsHTTPResponse<ApplyCodeResponse> applyDiscountCode(String discountCode);

    /**
     * The uid is passed separately from the address, whereas addProfileAddress and deleteAddress
     * take only the address object.
     */
    public WsHTTPResponse<DriverBillingAddress> updateAddress(DriverBillingAddress address, String uid);
    public WsHTTPResponse<DriverBillingAddress> addProfileAddress(DriverBillingAddress address);

    public WsHTTPResponse<AbstractMessage> deleteAddress(DriverBillingAddress address);
}
