// Stand-in for the app's REST backend: the driver's billing addresses (profile/billing-addresses/
// GET and POST; profile/billing-addresses/<uid>/ PATCH and DELETE). An address sent with
// "default": true becomes the only default one; a new address needs street, city, state and
// postcode.
package com.velmetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public final class BillingAddressApi {
    static final String[] REQUIRED = {"street_address", "city", "state", "postcode"};

    static void register(Backend backend) {
        backend.route("GET", "profile/billing-addresses/", true, call -> Backend.Reply.json(200, call.driver.addresses));
        backend.route("POST", "profile/billing-addresses/", true, call -> add(backend.store, call));
        backend.route("PATCH", "profile/billing-addresses/(\\w+)/", true, BillingAddressApi::update);
        backend.route("DELETE", "profile/billing-addresses/(\\w+)/", true, BillingAddressApi::delete);
    }

    static Backend.Reply add(Store store, Backend.Call call) {
        List<String> missing = new ArrayList<>();
        for (String field : REQUIRED) {
            if (call.string(field) == null || call.string(field).isBlank()) {
                missing.add(field);
            }
        }
        if (!missing.isEmpty()) {
            return Backend.Reply.error(400, "Required: " + String.join(", ", missing));
        }
        byte[] uid = new byte[6];
        store.random.nextBytes(uid);
        JsonObject address = new JsonObject();
        address.addProperty("uid", HexFormat.of().formatHex(uid));
        address.addProperty("default", false);
        synchronized (call.driver) {
            call.driver.addresses.add(address);
            return Backend.Reply.json(201, write(call, address));
        }
    }

    static Backend.Reply update(Backend.Call call) {
        synchronized (call.driver) {
            JsonObject address = find(call);
            return address == null ? Backend.Reply.error(404, "Not found.") : Backend.Reply.json(200, write(call, address));
        }
    }

    static Backend.Reply delete(Backend.Call call) {
        synchronized (call.driver) {
            JsonObject address = find(call);
            if (address == null) {
                return Backend.Reply.error(404, "Not found.");
            }
            call.driver.addresses.remove(address);
            return Backend.Reply.json(204, null);
        }
    }

    static JsonObject find(Backend.Call call) {
        for (JsonElement address : call.driver.addresses) {
            if (address.getAsJsonObject().get("uid").getAsString().equals(call.path.group(1))) {
                return address.getAsJsonObject();
            }
        }
        return null;
    }

    /** Copies the body's fields but the uid; a new default unmarks the others. */
    static JsonObject write(Backend.Call call, JsonObject address) {
        for (Map.Entry<String, JsonElement> entry : call.body.entrySet()) {
            if (!entry.getKey().equals("uid")) {
                address.add(entry.getKey(), entry.getValue());
            }
        }
        if (address.get("default").getAsBoolean()) {
            for (JsonElement other : call.driver.addresses) {
                other.getAsJsonObject().addProperty("default", other == address);
            }
        }
        return address;
    }
}
