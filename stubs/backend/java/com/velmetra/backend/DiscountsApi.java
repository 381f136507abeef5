// Stand-in for the app's REST backend: discount groups. A driver gets a group from a campaign code
// (sent with sign-up as campaign_code); applyCampaign holds the rule, for any route that applies
// codes. GET profile/discount-groups/ lists the driver's groups not yet expired (expiry_date is
// the last UTC day); with product_code, only groups with a discount for that product, at that
// product's cpl; with site_uid, only groups that hold there (a group's "site_uids", when there).
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DiscountsApi {
    /** Campaign codes: the last day a code may be applied, and the group it gives. */
    static final JsonObject CAMPAIGNS = JsonParser.parseString("""
            {"WELCOME4": {"valid_until": "2099-12-31", "group": {"name": "Welcome offer", "kind": "standard",
               "value_cpl": 4.0, "duration_days": 30, "volume_limit": 100.0, "discounts": [
                 {"product_code": 2, "product_label": "Diesel", "product_color": "black", "value_cpl": 4.0, "volume_limit": 100.0},
                 {"product_code": 4, "product_label": "ULP", "product_color": "red", "value_cpl": 4.0, "volume_limit": 100.0}]}},
             "SUMMER8": {"valid_until": "2021-02-28", "group": {"name": "Summer diesel", "kind": "standard",
               "value_cpl": 8.0, "duration_days": 14, "volume_limit": 60.0, "discounts": [
                 {"product_code": 2, "product_label": "Diesel", "product_color": "black", "value_cpl": 8.0, "volume_limit": 60.0}]}}}
            """).getAsJsonObject();

    static void register(Backend backend) {
        backend.route("GET", "profile/discount-groups/", true,
                call -> Backend.Reply.json(200, groups(call.driver, call.query("product_code"), call.query("site_uid"))));
    }

    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    /**
     * Applies a campaign code for the driver and answers what the client reads: an unknown code is
     * "invalid", one past its last day "expired", one the driver used "already_applied"; otherwise
     * the driver gets the campaign's group, expiring duration_days from today.
     */
    static Map<String, Object> applyCampaign(Store store, Store.Driver driver, String code) {
        Map<String, Object> result = new HashMap<>();
        result.put("campaign_code_applied", false);
        String key = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        JsonObject campaign = CAMPAIGNS.getAsJsonObject(key);
        if (campaign == null) {
            result.put("code_application_result", "invalid");
        } else if (today().isAfter(LocalDate.parse(campaign.get("valid_until").getAsString()))) {
            result.put("code_application_result", "expired");
        } else if (!driver.campaignCodes.add(key)) {
            result.put("code_application_result", "already_applied");
        } else {
            JsonObject group = campaign.getAsJsonObject("group").deepCopy();
            group.addProperty("uid", "dg-" + Long.toHexString(store.random.nextLong()));
            group.addProperty("expiry_date", today().plusDays(group.get("duration_days").getAsInt()).toString());
            synchronized (driver) {
                driver.discountGroups.add(group);
            }
            result.put("campaign_code_applied", true);
        }
        return result;
    }

    /** The driver's unexpired groups; for a product, those that discount it, each with that product's cpl and volume limit. */
    static JsonArray groups(Store.Driver driver, String productCode, String siteUid) {
        JsonArray found = new JsonArray();
        synchronized (driver) {
            for (JsonElement element : driver.discountGroups) {
                JsonObject group = element.getAsJsonObject().deepCopy();
                JsonElement sites = group.remove("site_uids");
                JsonObject product = PurchaseApi.find(group.getAsJsonArray("discounts"), "product_code", productCode);
                if (group.has("expiry_date") && LocalDate.parse(group.get("expiry_date").getAsString()).isBefore(today())
                        || siteUid != null && sites != null && !sites.getAsJsonArray().contains(new JsonPrimitive(siteUid))
                        || productCode != null && (product == null || product.get("value_cpl").getAsDouble() == 0)) {
                    continue;
                }
                if (product != null) {
                    group.add("value_cpl", product.get("value_cpl"));
                    group.add("volume_limit", product.get("volume_limit"));
                }
                found.add(group);
            }
        }
        return found;
    }
}
