/*
 * Represents one discount promotion parsed by Gson. Its per-product discounts sit in
 * productDiscounts, and for the frequent-refill kind it also carries fill counts and week periods.
 * isDone compares completed against required fills, and getPromptLabel picks its message and date
 * from that state. Equality rests on uid alone. cardIndex and generatedProductViews are public
 * mutable fields without Gson annotations, kept on the instance for callers.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.MutableDateTime;

/**
 * Collection of discounts.
 */
public class DiscountGroup extends AbstractMessage {
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("expiry_date")
    private String expiryDate;

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("value_cpl")
    private Double valueCpl;

    @Expose
    @SerializedName("duration_days")
    private Integer durationDays;

    @Expose
    @SerializedName("volume_limit")
    private Double volumeLimit;

    @Expose
    @SerializedName("discount_criteria_met_at")
    private String discountCriteriaMetAt;


    @Expose
    @SerializedName("kind")
    private String kind;

    @Expose
    @SerializedName("required_fills")
    private Integer requiredFills;

    @Expose
    @SerializedName("completed_fills")
    private Integer completedFills;

    @Expose
    @SerializedName("eligibility_weeks")
    private Integer eligibilityWeeks;

    @Expose
    @SerializedName("activation_period_weeks")
    private Integer activationPeriodWeeks;

    @Expose
    @SerializedName("discounts")
    private ArrayList<DiscountGroupProduct> productDiscounts;

    /**
     * Both Expose directions are disabled. When Gson honours Expose, this flag is neither read
     * from nor written to JSON, and it changes only through setPrompt.
     */
    @Expose(serialize = false, deserialize = false)
    private boolean isPrompt = false;

    /**
     * kind is compared against these strings. DiscountCategory.reformatPlainWithTitles puts
     * frequent_refill groups in its featured list and every other kind, standard included, in
     * active.
     */
    public static final String DISCOUNT_KIND_STANDARD = "standard";
    public static final String DISCOUNT_KIND_FREQ_REFILL = "frequent_refill";

    public int cardIndex = 0;
    public boolean generatedProductViews = false;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public Double getValueCpl() {
        return valueCpl;
    }

    public boolean isPrompt() {
        return isPrompt;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPrompt(boolean prompt) {
        isPrompt = prompt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setValueCpl(Double valueCpl) {
        this.valueCpl = valueCpl;
    }

    public Integer getDurationDays() {
        return durationDays;
    }
    public Double getVolumeLimit() {
        return volumeLimit;
    }

    public String getDiscountCriteriaMetAt() {
        return discountCriteriaMetAt;
    }

    public String getKind() {
        return kind;
    }

    public Integer getRequiredFills() {
        return requiredFills;
    }

    public Integer getCompletedFills() {
        return completedFills;
    }

    public Integer getEligibilityWeeks() {
        return eligibilityWeeks;
    }

    public Integer getActivationPeriodWeeks() {
        return activationPeriodWeeks;
    }

    public ArrayList<DiscountGroupProduct> getProductDiscounts() {
        return productDiscounts;
    }

    /**
     * Adds a week offset to today's date. Once isDone is true, it uses activationPeriodWeeks as
     * the deadline for the unlocked discounts; otherwise it uses eligibilityWeeks as the deadline
     * for finishing the fills. For example, 3 required, 1 completed and eligibilityWeeks 2 gives a
     * label to fill 3 times before the date two weeks from now. A null week count adds nothing, so
     * the date is today, and a null requiredFills prints as the text null.
     */
    public String getPromptLabel() {
        // A new SimpleDateFormat is created on each call, using the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        MutableDateTime date = new MutableDateTime(new Date());
        if (isDone()) {
            date.addWeeks(activationPeriodWeeks != null ? activationPeriodWeeks : 0);
            return "Enjoy the following discounts before " + dateFormat.format(date.toDate());
        }

        date.addWeeks(eligibilityWeeks != null ? eligibilityWeeks : 0);
        Date expDate = date.toDate();

        return "Fill your tank " + requiredFills + " times before " + dateFormat.format(expDate) + " to unlock savings!";
    }

    public void setProductDiscounts(ArrayList<DiscountGroupProduct> productDiscounts) {
        this.productDiscounts = productDiscounts;
    }

    public boolean isAchievement() {
        return DISCOUNT_KIND_FREQ_REFILL.equals(getKind());
    }
    public boolean isDone() {
        // Both counts must be present, and equal counts count as done. So 3 of 3 returns true, and
        // a null on either side returns false.
        return requiredFills != null && completedFills != null && requiredFills <= completedFills;
    }

    /**
     * Compares only uid. A group with a null uid equals no object, itself included.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DiscountGroup) {
            if (uid == null) {
                return false;
            }

            return uid.equals(((DiscountGroup) o).getUid());
        }

        return false;
    }
}
