// Stand-in for the app's REST backend: push devices (fuelcharge/devices/ POST). A device is known
// by its registration id (the FCM token); sending it again keeps its record and, with a session,
// ties it to the driver. Open to anyone, as the token may come before sign-in.
package com.velmetra.backend;

import com.google.gson.JsonObject;

import java.time.Instant;

public final class DevicesApi {
    static void register(Backend backend) {
        backend.route("POST", "fuelcharge/devices/", false, call -> add(backend.store, call));
    }

    static Backend.Reply add(Store store, Backend.Call call) {
        String registrationId = call.string("registration_id");
        if (registrationId == null || registrationId.isBlank()) {
            return Backend.Reply.error(400, "registration_id: This field is required.");
        }
        synchronized (store.devices) {
            JsonObject device = store.devices.get(registrationId);
            boolean created = device == null;
            if (created) {
                device = new JsonObject();
                device.addProperty("id", store.devices.size() + 1);
                device.addProperty("registration_id", registrationId);
                device.addProperty("date_created", Instant.now().toString());
                store.devices.put(registrationId, device);
            }
            device.addProperty("type", call.string("type") != null ? call.string("type") : "android");
            if (call.driver != null) {
                device.addProperty("driver", call.driver.id);
            }
            return Backend.Reply.json(created ? 201 : 200, device);
        }
    }
}
