// Stand-in for the app's REST backend: discount groups. A driver gets a group from a campaign code
// (sent with sign-up as campaign_code); applyCampaign holds the rule, for any route that applies
// codes. GET profile/discount-groups/ lists the driver's groups not yet expired (expiry_date is
// the last UTC day); with product_code, only groups with a discount for that product, at that
// product's cpl; with site_uid, only groups that hold there (a group's "site_uids", when there).
// profile/apply-campaign-code/ applies a code by that rule. profile/discount-groups/available/
// lists the featured frequent-refill promotion (its fills counted from the driver's transactions
// of the last eligibility_weeks; once met, its discounts hold for activation_period_weeks from the
// fill that met it, and purchases may use them) and the driver's unexpired groups.
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

    /** The featured promotion every driver sees: fill up required_fills times within eligibility_weeks to unlock its discounts. */
    static final String FREQUENT_REFILL = """
            {"uid": "dg-frequent", "name": "Frequent filler", "kind": "frequent_refill", "required_fills": 3,
             "eligibility_weeks": 4, "activation_period_weeks": 2, "value_cpl": 6.0, "volume_limit": 80.0, "discounts": [
               {"product_code": 2, "product_label": "Diesel", "product_color": "black", "value_cpl": 6.0, "volume_limit": 80.0},
               {"product_code": 4, "product_label": "ULP", "product_color": "red", "value_cpl": 6.0, "volume_limit": 80.0}]}
            """;

    static void register(Backend backend) {
        backend.route("GET", "profile/discount-groups/", true,
                call -> Backend.Reply.json(200, groups(call.driver, call.query("product_code"), call.query("site_uid"))));
        backend.route("POST", "profile/apply-campaign-code/", true,
                call -> Backend.Reply.json(200, applyCampaign(backend.store, call.driver, call.string("campaign_code"))));
        backend.route("GET", "profile/discount-groups/available/", true, call -> {
            JsonArray list = groups(call.driver, null, null);
            JsonObject featured = frequentRefill(call.driver);
            if (!featured.has("expiry_date")) {
                list.add(featured); // not met yet: listed with its progress
            }
            return Backend.Reply.json(200, list);
        });
    }

    /**
     * The frequent-refill promotion with the driver's fills of the last eligibility_weeks; once
     * they reach required_fills, the fill that did it sets discount_criteria_met_at and the
     * expiry_date, activation_period_weeks later.
     */
    static JsonObject frequentRefill(Store.Driver driver) {
        JsonObject group = JsonParser.parseString(FREQUENT_REFILL).getAsJsonObject();
        LocalDateTime since = LocalDateTime.now(ZoneOffset.UTC).minusWeeks(group.get("eligibility_weeks").getAsInt());
        List<String> fills = new ArrayList<>();
        synchronized (driver) {
            for (JsonElement t : driver.transactions) {
                String at = t.getAsJsonObject().get("timestamp").getAsString();
                if (LocalDateTime.parse(at).isAfter(since)) {
                    fills.add(at);
                }
            }
        }
        Collections.sort(fills);
        int required = group.get("required_fills").getAsInt();
        group.addProperty("completed_fills", fills.size());
        if (fills.size() >= required) {
            String metAt = fills.get(required - 1);
            group.addProperty("discount_criteria_met_at", metAt);
            group.addProperty("expiry_date", LocalDateTime.parse(metAt).toLocalDate()
                    .plusWeeks(group.get("activation_period_weeks").getAsInt()).toString());
        }
        return group;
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

    /** The driver's unexpired groups (the frequent-refill one once met); for a product, those that discount it, each with that product's cpl and volume limit. */
    static JsonArray groups(Store.Driver driver, String productCode, String siteUid) {
        JsonArray found = new JsonArray();
        JsonObject featured = frequentRefill(driver);
        synchronized (driver) {
            JsonArray held = driver.discountGroups.deepCopy();
            if (featured.has("expiry_date")) {
                held.add(featured);
            }
            for (JsonElement element : held) {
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
