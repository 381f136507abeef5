/*
 * Holds one product's discount inside a DiscountGroup: the product code, label and colour, the
 * per-litre amount and an optional litre cap. resolveProductColor passes both the code and the
 * colour string to ColorUtils. getDescription renders the amounts into a short sentence with b
 * tags.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;

public class DiscountGroupProduct extends AbstractMessage {
    @Expose
    @SerializedName("product_code")
    private Integer productCode;

    @Expose
    @SerializedName("product_label")
    private String productLabel;

    @Expose
    @SerializedName("product_color")
    private String productColor;

    /**
     * DiscountCategory.reformatPlainWithTitles drops products whose value here is null or exactly
     * 0 before the groups are shown.
     */
    @Expose
    @SerializedName("value_cpl")
    private Double valueCpl;

    @Expose
    @SerializedName("volume_limit")
    private Double volumeLimit;


    /**
     *
     * @return Resolved product color according to product mapping
     */
    public Integer resolveProductColor() {
        return ColorUtils.resolveColor(productCode, productColor);
    }


    /**
     * @return Parametrized product description
     */
    public String getDescription() {
        // Formats the per-litre amount with the no-digit format from Formats and adds the c off
        // per litre text. The litre cap is appended only when it is present and above 0, so a null
        // or 0 limit leaves just the per-litre part.
        String result = "<b>" + Formats.getDefaultAUNoDigitCurrencyFormat().format(valueCpl) + "c off</b> per litre";
        if (volumeLimit != null && volumeLimit > 0) {
            result += " up to <b>" + Formats.getDefaultAUNoDigitCurrencyFormat().format(volumeLimit) + " litres</b>";
        }
        return result;
    }

    public Integer getProductCode() {
        return productCode;
    }

    public void setProductCode(Integer productCode) {
        this.productCode = productCode;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public void setProductLabel(String productLabel) {
        this.productLabel = productLabel;
    }

    public Double getValueCpl() {
        return valueCpl;
    }

    public void setValueCpl(Double valueCpl) {
        this.valueCpl = valueCpl;
    }

    public Double getVolumeLimit() {
        return volumeLimit;
    }

    public void setVolumeLimit(Double volumeLimit) {
        this.volumeLimit = volumeLimit;
    }
}
