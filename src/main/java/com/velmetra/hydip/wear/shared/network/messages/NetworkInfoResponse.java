/*
 * Holds network-wide settings from the server: policies, currency, minimum charge, payment
 * profiles, decimal places, volume unit, fuel types, merchants and tax regime. Only decimalPlaces
 * and fuelTypes have setters, so other code can replace them after parsing. getCurrencySymbol
 * turns the currency code into a display symbol and falls back to the raw code.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

public class NetworkInfoResponse extends AbstractMessage {

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("privacy_policy")
    private String privacyPolicy;

    @Expose
    @SerializedName("terms_of_business")
    private String termsOfBusiness;

    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("minimum_charge")
    private Double minimumCharge;

    /**
     * The Stripe publishable key, which payment screens pass to the Stripe client.
     */
    @Expose
    @SerializedName("stripe_public_key")
    private String stripePublicKey;

    @Expose
    @SerializedName("payment_profiles")
    private List<PaymentProfile> paymentProfiles;

    /**
     * Integer rather than int, so it is null when the key is missing. Callers that unbox it need a
     * fallback.
     */
    @Expose
    @SerializedName("decimal_places")
    private Integer decimalPlaces;

    @Expose
    @SerializedName("volume_unit")
    private VolumeUnit volumeUnit;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("fuel_types")
    private List<FuelType> fuelTypes;

    @Expose
    @SerializedName("merchants")
    private List<FuelMerchant> merchants;

    @Expose
    @SerializedName("tax_regime")
    private TaxRegime taxRegime;

    public String getUid() {
        return uid;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getTermsOfBusiness() {
        return termsOfBusiness;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getMinimumCharge() {
        return minimumCharge;
    }

    public String getStripePublicKey() {
        return stripePublicKey;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public List<PaymentProfile> getPaymentProfiles() {
        return paymentProfiles;
    }

    public VolumeUnit getVolumeUnit() {
        return volumeUnit;
    }

    public String getName() {
        return name;
    }

    public List<FuelType> getFuelTypes() {
        return fuelTypes;
    }

    public void setFuelTypes(List<FuelType> fuelTypes) {
        this.fuelTypes = fuelTypes;
    }

    public List<FuelMerchant> getMerchants() {
        return merchants;
    }

    public TaxRegime getTaxRegime() {
        return taxRegime;
    }

    /**
     * Matches the currency code without regard to case against six codes: "USD", "usd" and "Usd"
     * all give "$", as do CAD and AUD. GBP gives "£", EUR gives "€" and PLN gives "zł". Null or
     * empty gives "". Any other code is returned unchanged, so "chf" gives "chf".
     */
    public String getCurrencySymbol() {
        if(Strings.isNullOrEmpty(currency)) {
            return "";
        } else {
            if("usd".equals(currency.toLowerCase())) {
                return "$";
            } else if("cad".equals(currency.toLowerCase())) {
                return "$";
            } else if("gbp".equals(currency.toLowerCase())) {
                return "£";
            } else if("aud".equals(currency.toLowerCase())) {
                return "$";
            } else if("eur".equals(currency.toLowerCase())) {
                return "€";
            } else if("pln".equals(currency.toLowerCase())) {
                return "zł";
            }
        }
        return currency;
    }
}
