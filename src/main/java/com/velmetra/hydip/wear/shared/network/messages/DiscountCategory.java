package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Consistent way to store discount groups.
 * Frequent refill promotions are parsed into "featured" category.
 * Other promotions are split into groups with one product each in the "active" category.
 */
public class DiscountCategory {

    private ArrayList<DiscountGroup> sourceDiscounts;
    @Expose
    @SerializedName("featured")
    private ArrayList<DiscountGroup> featured = new ArrayList<>();
    @Expose
    @SerializedName("active")
    private ArrayList<DiscountGroup> active = new ArrayList<>();

    public DiscountCategory() {
        this.sourceDiscounts = new ArrayList<>();
    }

    public ArrayList<DiscountGroup> getSourceDiscounts() {
        return sourceDiscounts;
    }

    public void setSourceDiscounts(ArrayList<DiscountGroup> sourceDiscounts) {
        this.sourceDiscounts = sourceDiscounts;
    }

    /**
     * Reformats data.
     * First iterates source discounts and puts them into the corresponding category.
     * Then active category is recombined into single product groups.
     * Featured and "active" category are attached sequentially into result set.
     * @return array with title groups
     */
    public ArrayList<Object> reformatPlainWithTitles() {
        // The lists are cleared so that repeated calls do not accumulate groups from earlier runs.
        featured.clear();
        active.clear();

        ArrayList<Object> result = new ArrayList<>();
        for (DiscountGroup group:sourceDiscounts) {
            if (DiscountGroup.DISCOUNT_KIND_FREQ_REFILL.equals(group.getKind()))
                featured.add(group);
            else
                active.add(group);

            // sanitise discounts with 0 value
            if (group.getProductDiscounts() != null) {
                // A product is kept only if its value is non-null and non-zero. The source groups
                // are modified in place, so the filtered list persists after this call returns.
                ArrayList<DiscountGroupProduct> filtered = new ArrayList<>();

                for (DiscountGroupProduct product : group.getProductDiscounts())
                    if (product.getValueCpl() != null && product.getValueCpl() != 0)
                        filtered.add(product);

                group.setProductDiscounts(filtered);
            }
        }


        // Each product in an active group becomes its own group, copying name, expiry and value. A
        // group with three products yields three entries. The uid, kind and fill counts are not
        // copied, so these generated groups have null uids and never compare equal.
        ArrayList<DiscountGroup> generated = new ArrayList<>();
        for (DiscountGroup srcGroup:active) {
            // A group with a null product list contributes nothing to the active category.
            if (srcGroup.getProductDiscounts() == null)
                continue;

            for (DiscountGroupProduct disc:srcGroup.getProductDiscounts()) {
                DiscountGroup generatedGroup = new DiscountGroup();
                ArrayList<DiscountGroupProduct> generatedDiscounts = new ArrayList<DiscountGroupProduct>();
                generatedDiscounts.add(disc);

                generatedGroup.setProductDiscounts(generatedDiscounts);
                generatedGroup.setName(srcGroup.getName());
                generatedGroup.setExpiryDate(srcGroup.getExpiryDate());
                generatedGroup.setValueCpl(srcGroup.getValueCpl());

                generated.add(generatedGroup);
            }
        }

        active = generated;

        // A title string is added only when its category is non-empty. The result therefore mixes
        // String headers and DiscountGroup entries.
        if (featured.isEmpty() != true) {
            result.add("Featured Promotions");
            result.addAll(featured);

        }

        if (active.isEmpty() != true) {
            result.add("Active");
            result.addAll(active);
        }

        return result;
    }
}
