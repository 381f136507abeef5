// Stand-in for the app's REST backend: the driver's profile (profile/ GET and PATCH). A PATCH
// changes only the fields it carries; the phone and the value limit choices are the server's.
// Logout ends the session of the token it comes with. Deleting the account takes two steps
// (DELETE profile/, then profile/verify-delete/). A new email
// takes two as well: profile/set-email/ "sends" a random 6-digit code (written to the log), and
// profile/set-email/verify/ with that code sets it; set-email/ with a null email removes it.
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class ProfileApi {
    static void register(Backend backend) {
        backend.route("GET", "profile/", true, call -> Backend.Reply.json(200, call.driver.profile));
        backend.route("PATCH", "profile/", true, ProfileApi::patch);
        backend.route("DELETE", "profile/", true, call -> deleteRequest(backend.store, call));
        backend.route("POST", "profile/verify-delete/", true, call -> verifyDelete(backend.store, call));
        backend.route("POST", "profile/logout/", true, call -> {
            backend.store.endSession(call.authorization);
            return Backend.Reply.json(200, Map.of());
        });
        backend.route("POST", "profile/set-email/", true, call -> setEmail(backend, call));
        backend.route("POST", "profile/set-email/verify/", true, ProfileApi::verifyEmail);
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

    /** Deleting an account, step one: a secret and its signature, both to be sent back. */
    static Backend.Reply deleteRequest(Store store, Backend.Call call) {
        String secret = String.format("%06d", store.random.nextInt(1_000_000));
        return Backend.Reply.json(200, Map.of("secret", secret,
                "secret_signature", store.sign("delete:" + call.driver.phone + ":" + secret)));
    }

    /** Step two: with the pair step one gave, the driver and its sessions are gone. */
    static Backend.Reply verifyDelete(Store store, Backend.Call call) {
        if (!store.sign("delete:" + call.driver.phone + ":" + call.string("secret")).equals(call.string("secret_signature"))) {
            return Backend.Reply.error(400, "The account could not be deleted");
        }
        store.delete(call.driver);
        return Backend.Reply.json(200, Map.of());
    }

    static Backend.Reply setEmail(Backend backend, Backend.Call call) {
        String email = call.string("email");
        synchronized (call.driver) {
            if (email == null) {
                call.driver.profile.remove("email");
                return Backend.Reply.json(200, Map.of("detail", "Email removed"));
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Backend.Reply.json(400, Map.of("email", new String[]{"Enter a valid email address."}));
            }
            String code = String.format("%06d", backend.store.random.nextInt(1_000_000));
            call.driver.emailCodes.put(email, code);
            backend.log("Email to " + email + ": your code is " + code);
            return Backend.Reply.json(200, Map.of("detail", "A code has been sent to " + email));
        }
    }

    /** The code sent for this email sets it, once. */
    static Backend.Reply verifyEmail(Backend.Call call) {
        String email = call.string("email");
        synchronized (call.driver) {
            String code = email == null ? null : call.driver.emailCodes.get(email);
            if (code == null || !code.equals(call.string("code"))) {
                return Backend.Reply.error(400, "The code is not valid");
            }
            call.driver.emailCodes.remove(email);
            call.driver.profile.addProperty("email", email);
            return Backend.Reply.json(200, call.driver.profile);
        }
    }
}
