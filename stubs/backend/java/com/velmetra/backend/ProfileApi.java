// Stand-in for the app's REST backend: the driver's profile (profile/ GET and PATCH). A PATCH
// changes only the fields it carries; the phone and the value limit choices are the server's.
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class ProfileApi {
    static void register(Backend backend) {
        backend.route("GET", "profile/", true, call -> Backend.Reply.json(200, call.driver.profile));
        backend.route("PATCH", "profile/", true, ProfileApi::patch);
    }

    /** A new driver's profile: no names yet, the car profile chosen, preset amounts 20 to 100. */
    static JsonObject newProfile(String phone) {
        JsonObject profile = new JsonObject();
        profile.addProperty("telephone", phone);
        profile.addProperty("push_notifications_enabled", true);
        JsonArray vehicleTypes = new JsonArray();
        vehicleTypes.add("pp-car");
        profile.add("vehicle_types", vehicleTypes);
        profile.addProperty("value_limit", "60.00");
        JsonArray choices = new JsonArray();
        for (int value = 20; value <= 100; value += 20) {
            JsonObject tier = new JsonObject();
            tier.addProperty("label", String.valueOf(value));
            tier.addProperty("value", (double) value);
            choices.add(tier);
        }
        profile.add("value_limit_choices", choices);
        return profile;
    }

    static Backend.Reply patch(Backend.Call call) {
        synchronized (call.driver) {
            for (Map.Entry<String, JsonElement> entry : call.body.entrySet()) {
                if (!entry.getKey().equals("telephone") && !entry.getKey().equals("value_limit_choices")) {
                    call.driver.profile.add(entry.getKey(), entry.getValue());
                }
            }
            return Backend.Reply.json(200, call.driver.profile);
        }
    }
}
