// Stand-in for the app's REST backend: its in-memory state, shared by every area (drivers by
// phone, session tokens, the key that signs phone numbers and SMS codes).
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Store {
    /** One driver account. */
    public static final class Driver {
        public final String phone;
        public final JsonObject profile;
        public final JsonArray cards = new JsonArray();

        Driver(String phone) {
            this.phone = phone;
            this.profile = ProfileApi.newProfile(phone);
        }

        private static final AtomicInteger NEXT_ID = new AtomicInteger();
        /** The driver's number, as devices name it. */
        public final int id = NEXT_ID.incrementAndGet();
        /** The driver's survey responses: survey_id, response_id, created_at, answers. */
        public final JsonArray surveyResponses = new JsonArray();
        public final JsonArray addresses = new JsonArray();
        /** Codes sent to new emails, by email, until verified. */
        public final Map<String, String> emailCodes = new HashMap<>();
        /** The discount groups the driver holds (DiscountGroup JSON; "site_uids", when there, limits one to those sites), and the campaign codes that gave them. */
        public final JsonArray discountGroups = new JsonArray();
        public final Set<String> campaignCodes = ConcurrentHashMap.newKeySet();
        /** The driver's payments by uid, as GET payments/{uid}/ answers them (FuelTransaction JSON). */
        public final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
        /** The finished fuel transactions in the reports' shape (TransactionFC JSON, plain units), each with its "rating". */
        public final JsonArray transactions = new JsonArray();
    }

    public final SecureRandom random = new SecureRandom();
    public final Map<String, Driver> drivers = new ConcurrentHashMap<>();
    private final Map<String, Driver> tokens = new ConcurrentHashMap<>();
    private final byte[] key = new byte[32];

    Store() {
        random.nextBytes(key);
    }

    /** The driver with this phone, made on first use. */
    public Driver driver(String phone) {
        return drivers.computeIfAbsent(phone, Driver::new);
    }

    /** Forgets the driver and ends its sessions. */
    public void delete(Driver driver) {
        drivers.remove(driver.phone);
        tokens.values().removeIf(d -> d == driver);
        devices.values().removeIf(d -> d.has("driver") && d.get("driver").getAsInt() == driver.id);
    }

    /** A new session token for the driver. */
    public String newToken(Driver driver) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, driver);
        return token;
    }

    /** The driver of an "Authorization: Token ..." header, or null. */
    public Driver driverForToken(String header) {
        return header != null && header.startsWith("Token ") ? tokens.get(header.substring(6)) : null;
    }

    /** HMAC-SHA256 of the text under the backend's key, in hex. */
    public String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Push devices by registration id (FCM token); "driver" is absent for a device sent before sign-in. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    /** Ends the session of an "Authorization: Token ..." header; other sessions of the driver stay. */
    public void endSession(String header) {
        if (header != null && header.startsWith("Token ")) {
            tokens.remove(header.substring(6));
        }
    }
    /** The fuel sites (SitesApi's seed); lock it to change a hose's state. */
    public final JsonArray sites = SitesApi.seed();

    /** How long a pump takes to unlock once paid for, and the driver to fuel once it is unlocked. */
    public long unlockMillis = 1500;
    public long fuelMillis = 2500;
}
