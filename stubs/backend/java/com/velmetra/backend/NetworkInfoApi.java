// Stand-in for the app's REST backend: network info (fuelcharge/network-info/), open to anyone,
// answered from this small seed whatever the region; a company's networks
// (mobile-payment-networks?company_uid=), none for a company it doesn't know.
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.Map;

public final class NetworkInfoApi {
    static final String SEED = """
            {"uid": "net-1", "name": "Harbour Fuel Network", "currency": "aud", "minimum_charge": 5.0,
             "stripe_public_key": "pk_test_standin", "decimal_places": 2,
             "privacy_policy": "Privacy policy. We keep your phone number, name, email and purchases to run your account, and share them with no one.",
             "terms_of_business": "Terms of business. Each purchase is pre-authorised on your card and charged for the fuel you take.",
             "payment_profiles": [
               {"uuid": "pp-car", "name": "Car", "default": true, "icon": 0},
               {"uuid": "pp-boat", "name": "Boat", "default": false, "icon": 1},
               {"uuid": "pp-plane", "name": "Plane", "default": false, "icon": 2}],
             "volume_unit": {"unit": "L", "unit_label": "Litres"},
             "fuel_types": [
               {"product_code": 2, "product_name": "Diesel", "product_color": "black"},
               {"product_code": 4, "product_name": "ULP", "product_color": "red"}],
             "merchants": [
               {"uid": "m-1", "name": "Harbour Fuels"},
               {"uid": "m-2", "name": "Airfield Fuel"}],
             "tax_regime": {"tax_name": "GST", "tax_rate": 0.1, "tax_rate_display": "10%"}}
            """;

    /** The networks of each company, by company uid. */
    static final Map<String, String[]> COMPANIES = Map.of("co-harbour", new String[]{SEED});

    static void register(Backend backend) {
        backend.route("POST", "fuelcharge/network-info/", false, call -> Backend.Reply.json(200, JsonParser.parseString(SEED)));
        backend.route("GET", "mobile-payment-networks", false, call -> {
            JsonArray networks = new JsonArray();
            for (String network : COMPANIES.getOrDefault(call.query("company_uid"), new String[0])) {
                networks.add(JsonParser.parseString(network));
            }
            return Backend.Reply.json(200, networks);
        });
    }
}
