/*
 * Four region names held as lowercase string constants, one per country.
 */
package com.velmetra.hydip.wear.shared.common;

public interface FCRegions {
    String REGION_FC_CANADA = "canada";
    String REGION_FC_USA = "usa";
    String REGION_FC_AUSTRALIA = "australia";
    String REGION_FC_NEW_ZEALAND = "new zealand";
}
