// Stand-in for the app's REST backend: the fuel sites (fuelcharge/sites/), open to anyone. The
// query picks the sites: region=, repeated profile= (payment profile uuids) and code= (the site
// code a driver types). The seed is a few sites of its own around a harbour town, each with its
// payment profile (vehicle type), hoses with their states, products with prices in tenths of a
// cent per litre and daily limits in tenths of a cent; the Store keeps it, so hose states can change.
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public final class SitesApi {
    /** Each site names its payment profile by uuid; seed() puts the network's profile there. */
    static final String SEED = """
            [{"uid": "s-101", "region": "australia", "name": "Harbour St Fuel", "code": "482913", "public": true,
              "latitude": -33.8600, "longitude": 151.2000, "radius": 150.0, "payment_profile": "pp-car",
              "location": "12 Harbour St", "fuel_provider": "Harbour Fuels", "merchant_id": "m-1", "timezone": "Australia/Sydney",
              "hoses": [{"uid": "h-101-1", "name": "Pump 1", "index": 1, "product": "ULP", "product_code": 4, "status": "free", "product_colour": "red"},
                        {"uid": "h-101-2", "name": "Pump 2", "index": 2, "product": "Diesel", "product_code": 2, "status": "free", "product_colour": "black"},
                        {"uid": "h-101-3", "name": "Pump 3", "index": 3, "product": "ULP", "product_code": 4, "status": "busy", "product_colour": "red"}],
              "products": [{"product_name": "ULP", "product_code": 4, "price": 1899.0, "product_colour": "red"},
                           {"product_name": "Diesel", "product_code": 2, "price": 1959.0, "product_colour": "black"}]},
             {"uid": "s-102", "region": "australia", "name": "Bayside Service Centre", "code": "517204", "public": true,
              "latitude": -33.8800, "longitude": 151.2250, "radius": 200.0, "payment_profile": "pp-car",
              "location": "3 Bay Rd", "fuel_provider": "Harbour Fuels", "merchant_id": "m-1", "timezone": "Australia/Sydney",
              "hoses": [{"uid": "h-102-1", "name": "Pump 1", "index": 1, "product": "ULP", "product_code": 4, "status": "free", "product_colour": "red"},
                        {"uid": "h-102-2", "name": "Pump 2", "index": 2, "product": "ULP", "product_code": 4, "status": "offline", "product_colour": "red"}],
              "products": [{"product_name": "ULP", "product_code": 4, "price": 1859.0, "product_colour": "red"}]},
             {"uid": "s-103", "region": "australia", "name": "Depot Pump", "code": "905321", "public": false,
              "latitude": -33.8650, "longitude": 151.2100, "radius": 80.0, "payment_profile": "pp-car",
              "location": "Works depot, 40 Quarry Ln", "fuel_provider": "Harbour Fuels", "merchant_id": "m-1", "timezone": "Australia/Sydney",
              "hoses": [{"uid": "h-103-1", "name": "Pump 1", "index": 1, "product": "Diesel", "product_code": 2, "status": "free", "product_colour": "black"}],
              "products": [{"product_name": "Diesel", "product_code": 2, "price": 1799.0, "product_colour": "black"}]},
             {"uid": "s-201", "region": "australia", "name": "Marina Fuel Dock", "code": "630418", "public": true,
              "latitude": -33.8450, "longitude": 151.2600, "radius": 120.0, "payment_profile": "pp-boat",
              "location": "Marina, Berth C", "fuel_provider": "Harbour Fuels", "merchant_id": "m-1", "timezone": "Australia/Sydney",
              "hoses": [{"uid": "h-201-1", "name": "Dock 1", "index": 1, "product": "Diesel", "product_code": 2, "status": "free", "product_colour": "black"}],
              "products": [{"product_name": "Diesel", "product_code": 2, "price": 2109.0, "product_colour": "black"}]},
             {"uid": "s-301", "region": "australia", "name": "Airfield Fuel Bowser", "code": "774150", "public": true,
              "latitude": -33.9450, "longitude": 151.1800, "radius": 400.0, "payment_profile": "pp-plane",
              "location": "Hangar Rd, Airfield", "fuel_provider": "Airfield Fuel", "merchant_id": "m-2", "timezone": "Australia/Sydney",
              "hoses": [{"uid": "h-301-1", "name": "Bowser 1", "index": 1, "product": "Avgas", "product_code": 6, "status": "free", "product_colour": "blue"}],
              "products": [{"product_name": "Avgas", "product_code": 6, "price": 3249.0, "product_colour": "blue"}]},
             {"uid": "s-901", "region": "new zealand", "name": "Queen St Fuel", "code": "118274", "public": true,
              "latitude": -36.8485, "longitude": 174.7633, "radius": 150.0, "payment_profile": "pp-car",
              "location": "200 Queen St", "fuel_provider": "Harbour Fuels", "merchant_id": "m-1", "timezone": "Pacific/Auckland",
              "hoses": [{"uid": "h-901-1", "name": "Pump 1", "index": 1, "product": "ULP", "product_code": 4, "status": "free", "product_colour": "red"}],
              "products": [{"product_name": "ULP", "product_code": 4, "price": 2599.0, "product_colour": "red"}]}]
            """;

    static void register(Backend backend) {
        backend.route("GET", "fuelcharge/sites/", false, call -> list(backend.store, call));
    }

    /** The seed with each site's payment profile (from the network info) and daily limits of $500 (200 L) per product. */
    static JsonArray seed() {
        JsonObject profiles = new JsonObject();
        for (JsonElement profile : JsonParser.parseString(NetworkInfoApi.SEED).getAsJsonObject().getAsJsonArray("payment_profiles")) {
            profiles.add(profile.getAsJsonObject().get("uuid").getAsString(), profile);
        }
        JsonArray sites = JsonParser.parseString(SEED).getAsJsonArray();
        for (JsonElement site : sites) {
            JsonObject s = site.getAsJsonObject();
            s.add("payment_profile", profiles.get(s.get("payment_profile").getAsString()).deepCopy());
            for (JsonElement product : s.getAsJsonArray("products")) {
                JsonObject limit = JsonParser.parseString(
                        "{\"daily\": {\"amount\": 500000.0, \"volume\": 200.0}, \"remaining\": {\"amount\": 500000.0, \"volume\": 200.0}}").getAsJsonObject();
                product.getAsJsonObject().add("limit", limit);
            }
        }
        return sites;
    }

    /** The sites of the region (all without one), of the given profiles (all without any), with the code (any without one). */
    static Backend.Reply list(Store store, Backend.Call call) {
        String region = call.query("region");
        String code = call.query("code");
        List<String> profiles = call.query.get("profile");
        JsonArray found = new JsonArray();
        synchronized (store.sites) {
            for (JsonElement site : store.sites) {
                JsonObject s = site.getAsJsonObject();
                if ((region == null || region.equals(s.get("region").getAsString()))
                        && (code == null || code.equals(s.get("code").getAsString()))
                        && (profiles == null || profiles.contains(s.getAsJsonObject("payment_profile").get("uuid").getAsString()))) {
                    found.add(s.deepCopy());
                    PurchaseApi.limitsLeft(call.driver, found.get(found.size() - 1).getAsJsonObject());
                }
            }
        }
        return Backend.Reply.json(200, found);
    }
}
