/*
 * Describes a saved payment card as exchanged with the service, mapped field by field with Gson,
 * together with helpers for display and classification. isBusiness parses the card_type string
 * into an int and compares it with CARD_TYPE_BUSINESS. The static resolveCardResource maps a brand
 * name to a Stripe card drawable. Identity rests on url alone, so a card can serve as a hash key
 * through its url.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.stripe.android.R;
import com.stripe.android.model.CardBrand;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.Objects;

public class DriverCard extends AbstractMessage {
    @Expose
    @SerializedName("brand")
    private String brand;
    @Expose
    @SerializedName("default")
    private Boolean defaultCard;
    @Expose
    @SerializedName("last_four")
    private String lastFourDigits;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("exp_month")
    private String expMonth;
    @Expose
    @SerializedName("exp_year")
    private String expYear;
    @Expose
    @SerializedName("card_type")
    private String cardType;
    /**
     * A primitive, so a missing is_google_pay key leaves it false rather than null.
     */
    @Expose
    @SerializedName("is_google_pay")
    private boolean isGooglePay;

    /**
     * card_type arrives as a String and is parsed before it is compared with these int values, so
     * "1" counts as business and "0" as personal.
     */
    public static int CARD_TYPE_PERSONAL = 0;
    public static int CARD_TYPE_BUSINESS = 1;

    private boolean isBusiness;

    public String ccvForTesting;
    public String cardNumberForTesting;

    /**
     * Returns null when card_type is absent. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException, which reaches callers of isBusiness.
     */
    private Integer getCardTypeInt() {
        if (cardType != null)
            return Integer.parseInt(cardType);

        return null;
    }

    public void setGooglePay(boolean googlePay) {
        isGooglePay = googlePay;
    }


    public String getBrand() {
        return brand;
    }

    public Boolean getDefaultCard() {
        return defaultCard;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }
    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setDefaultCard(Boolean defaultCard) {
        this.defaultCard = defaultCard;
    }

    public boolean isBusiness() {
        // A null type gives false. The int comparison unboxes only after the null check passes,
        // and card_type is parsed twice per call.
        return getCardTypeInt() != null && getCardTypeInt() == CARD_TYPE_BUSINESS;
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * Compares the brand, ignoring case, with each Stripe CardBrand display name in turn and
     * returns the matching template drawable. For example, a brand equal to CardBrand.Visa's
     * display name in any case yields the Visa template. A null or unrecognised brand keeps the
     * bank-error icon, because equalsIgnoreCase(null) is false.
     */
    public static int resolveCardResource(String brand) {
        int cardResource = R.drawable.stripe_ic_bank_error;
        if (CardBrand.AmericanExpress.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_amex_template_32;
        }
        else if (CardBrand.MasterCard.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_mastercard_template_32;
        }
        else if (CardBrand.DinersClub.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_diners_template_32;
        }
        else if (CardBrand.Discover.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_discover_template_32;
        }
        else if (CardBrand.JCB.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_jcb_template_32;
        }
        else if (CardBrand.Visa.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_visa_template_32;
        }
        else if (CardBrand.UnionPay.getDisplayName().equalsIgnoreCase(brand)) {
            cardResource = R.drawable.stripe_ic_unionpay_template_32;
        }
        return cardResource;
    }

    public boolean isGooglePay() {
        return isGooglePay;
    }

    /**
     * Cards are identified by their url, and hashCode follows it.
     */
    @Override
    public boolean equals(Object o) {
        // Another DriverCard matches when the urls are equal, and two null urls also match. Any
        // other object goes to the superclass equals.
        if (o instanceof DriverCard) {
            return Objects.equals(((DriverCard)o).getUrl(), this.url);
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null url, which stays consistent with equals treating two
        // null urls as equal.
        return Objects.hashCode(url);
    }
}
