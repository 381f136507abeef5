/*
 * Turns a product's colour into an Android colour int. resolveColor tries the given string, a hex
 * value or a colour word, and on null, unknown or malformed input falls back to getColorForCode,
 * which reads the colour for the product code from stored network info, else a fixed default.
 */
package com.velmetra.hydip.wear.shared.common;

import android.graphics.Color;
import android.util.Log;

import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.hydip.wear.shared.network.messages.FuelType;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

public class ColorUtils {

    /**
     * Uses the first fuel type whose code matches; a null code, no stored info or no fuel list
     * leaves the default.
     */
    private static int getColorForCode(Integer productCode) {
        NetworkInfoResponse response = SharedPrefsStorage.getInstance(CoreApplication.getCoreAppInstance()).getNetworkInfo();
        String productColor = null;
        if (productCode != null && response != null && response.getFuelTypes() != null) {
            for (FuelType fuelType : response.getFuelTypes()) {
                if (fuelType.getProductCode().intValue() == productCode.intValue()) {
                    productColor = fuelType.getProductColor();
                    break;
                }
            }
        }
        // Only colour words survive here; any other stored value, a hex string included, becomes
        // null and takes the default.
        if (productColor != null) {
            productColor = extractWordColor(productColor);

        }
        if (productColor == null) {
            productColor = "#0052a2";
        }
        Log.e("color", "parsing color " + productColor);
        return Color.parseColor(productColor);
    }

    /**
     * Compares ignoring case, so "Red" and "RED" match; unknown words and null give null.
     */
    private static String extractWordColor(String productColor) {
        if (productColor != null) {
            if (productColor.toLowerCase().equals("white")) {
                productColor = "#ffffff";
            } else if (productColor.toLowerCase().equals("black")) {
                productColor = "#000000";
            } else if (productColor.toLowerCase().equals("blue")) {
                productColor = "#014e9a";
            } else if (productColor.toLowerCase().equals("red")) {
                productColor = "#bd0909";
            } else if (productColor.toLowerCase().equals("yellow")) {
                productColor = "#e3be02";
            } else if (productColor.toLowerCase().equals("pantone")) {
                productColor = "#004EA8";
            } else {
                productColor = null;
            }
        }

        return productColor;
    }

    /**
     * Gives null for an unknown word so the caller can fall back; a malformed string starting with
     * '#' makes parseColor throw IllegalArgumentException instead.
     */
    private static Integer getModernColorValue(String productColor) {
        if (productColor != null) {
            if (productColor.startsWith("#")) {
                return Color.parseColor(productColor);
            } else {
                productColor = extractWordColor(productColor);
                if (productColor != null) {
                    return Color.parseColor(productColor);
                }
            }
        }
        return null;
    }

    /**
     * Example: (5, "Red") returns the red entry; (5, "green") and (5, "#12") both end with the
     * colour stored for code 5, the second by way of the caught exception.
     */
    public static int resolveColor(Integer productCode, String productColor) {
        // Result is unused
        Color.parseColor("#004c97");

        if (productColor != null) {

            try {
                Log.e("color", "parsing modern color " + productColor);
                Integer modernColorValue = getModernColorValue(productColor);
                if (modernColorValue == null) {
                    return getColorForCode(productCode);
                } else {
                    return modernColorValue;
                }
            } catch (IllegalArgumentException e) {
                return getColorForCode(productCode);
            }
        } else {
            return getColorForCode(productCode);
        }
    }
}
