// Stand-in for the app's REST backend: buying fuel, with the site's side played here. The default
// amount (PUT profile/ value_limit, one of the profile's choices); the payment
// (fuelcharge/payments/, with one of the driver's discount groups for the product), refused
// (200, status "denied", the reason in "message") when the pump is not free, the driver has no
// default card or the amount passes what is left of the product's daily limit, else created (201,
// "awaiting_device", the hose busy). The site's clock then moves it on: the pump unlocks
// ("awaiting_fuel") after Store.unlockMillis, and the driver fills up to the amount in
// Store.fuelMillis ("paid": litres = amount / price, the discount off the price up to its volume
// limit, GST inside the total); the transaction is then stored in the reports' shape.
// payments/{uid}/ shows a payment, payments/{uid}/rate/ rates it.
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmetra.backend.Backend.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PurchaseApi {
    static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "site-clock");
        t.setDaemon(true);
        return t;
    });

    static void register(Backend backend) {
        backend.route("PUT", "profile/", true, PurchaseApi::setValueLimit);
        backend.route("POST", "fuelcharge/payments/", true, call -> pay(backend.store, call));
        backend.route("GET", "payments/([\\w-]+)/", true, PurchaseApi::payment);
        backend.route("PATCH", "payments/([\\w-]+)/rate/", true, PurchaseApi::rate);
    }

    static Reply setValueLimit(Backend.Call call) {
        JsonElement value = call.body.get("value_limit");
        synchronized (call.driver) {
            for (JsonElement choice : call.driver.profile.getAsJsonArray("value_limit_choices")) {
                if (value != null && !value.isJsonNull() && choice.getAsJsonObject().get("value").getAsDouble() == value.getAsDouble()) {
                    call.driver.profile.addProperty("value_limit", String.format(Locale.ROOT, "%.2f", value.getAsDouble()));
                    return Reply.json(200, call.driver.profile);
                }
            }
        }
        return Reply.error(400, "Choose one of the amounts offered");
    }

    static Reply pay(Store store, Backend.Call call) {
        Store.Driver driver = call.driver;
        synchronized (store.sites) {
            JsonObject site = find(store.sites, "uid", call.string("site"));
            JsonObject hose = site == null ? null : find(site.getAsJsonArray("hoses"), "uid", call.string("hose"));
            if (hose == null) {
                return Reply.error(400, "Unknown site or pump");
            }
            String code = hose.get("product_code").getAsString();
            JsonObject product = find(site.getAsJsonArray("products"), "product_code", code);
            // Without a value the amount is the driver's default one (a price tier)
            double amount = call.body.has("value") ? call.body.get("value").getAsDouble() / 1000
                    : driver.profile.get("value_limit").getAsDouble();
            JsonObject card = null;
            for (JsonElement c : driver.cards) {
                JsonElement isDefault = c.getAsJsonObject().get("default");
                card = isDefault != null && isDefault.getAsBoolean() ? c.getAsJsonObject() : card;
            }
            double left = today(driver, product, site)[0];
            String refusal = hose.has("status") && !"free".equals(hose.get("status").getAsString()) ? hose.get("name").getAsString() + " is not available, choose another pump"
                    : card == null ? "There is no payment card on your account. Add a card and try again."
                    : amount > left ? String.format(Locale.ROOT, "Daily limit remaining for this product: $%.2f", left) : null;
            if (refusal != null) {
                return Reply.json(200, Map.of("status", Map.of("code", "denied"), "error", "denied", "message", refusal));
            }
            hose.addProperty("status", "busy");
            JsonObject group = find(DiscountsApi.groups(driver, code, site.get("uid").getAsString()), "uid", call.string("discount_group_id"));

            JsonObject payment = new JsonObject();
            String uid = UUID.randomUUID().toString();
            payment.addProperty("uid", uid);
            JsonObject siteView = site.deepCopy();
            siteView.remove("hoses");
            siteView.remove("products");
            payment.add("site", siteView);
            payment.add("hose", hose.deepCopy());
            payment.add("card", card.deepCopy());
            payment.add("status", status("awaiting_device"));
            driver.payments.put(uid, payment);
            CLOCK.schedule(() -> {
                synchronized (payment) {
                    payment.add("status", status("awaiting_fuel"));
                }
                CLOCK.schedule(() -> fuelled(store, driver, payment, site, hose, product, amount, group), store.fuelMillis, TimeUnit.MILLISECONDS);
            }, store.unlockMillis, TimeUnit.MILLISECONDS);

            JsonObject reply = new JsonObject();
            reply.addProperty("uid", uid);
            reply.addProperty("site", site.get("uid").getAsString());
            reply.addProperty("hose", hose.get("uid").getAsString());
            reply.add("status", status("awaiting_device"));
            reply.addProperty("value", amount * 1000);
            return Reply.json(201, reply);
        }
    }

    /** The pump stopped at the amount: the sale is made up, the hose is free, the transaction kept. */
    static void fuelled(Store store, Store.Driver driver, JsonObject payment, JsonObject site, JsonObject hose, JsonObject product,
                        double amount, JsonObject group) {
        double price = product.get("price").getAsDouble() / 1000;
        double off = group == null ? 0 : group.get("value_cpl").getAsDouble() / 100;
        double cap = group == null || group.get("volume_limit") == null || group.get("volume_limit").isJsonNull()
                ? Double.MAX_VALUE : group.get("volume_limit").getAsDouble();
        // discounted litres first, up to the discount's volume limit, then at the full price
        double litres = amount / (price - off) <= cap ? amount / (price - off) : cap + (amount - cap * (price - off)) / price;
        litres = Math.round(litres * 1000) / 1000.0;
        JsonObject regime = JsonParser.parseString(NetworkInfoApi.SEED).getAsJsonObject().getAsJsonObject("tax_regime");
        double rate = regime.get("tax_rate").getAsDouble();
        double tax = Math.round(amount * rate / (1 + rate) * 100) / 100.0;
        ZonedDateTime now = ZonedDateTime.now(zone(site));

        JsonObject sale = new JsonObject();
        sale.addProperty("volume", litres * 1000);
        sale.addProperty("credit_type", "card");
        sale.addProperty("unit_price", price * 1000);
        sale.addProperty("price", amount * 1000);
        sale.add("units", JsonParser.parseString("{\"value\": \"L\", \"display\": \"Litres\"}"));
        JsonObject taxInfo = new JsonObject();
        taxInfo.add("tax_name", regime.get("tax_name"));
        taxInfo.add("tax_rate_display", regime.get("tax_rate_display"));
        JsonObject priceInfo = new JsonObject();
        priceInfo.addProperty("net", (amount - tax) * 1000);
        priceInfo.addProperty("tax", tax * 1000);
        priceInfo.addProperty("gross", amount * 1000);
        priceInfo.addProperty("tax_rate", rate * 1000);
        taxInfo.add("price_info", priceInfo);
        synchronized (payment) {
            payment.addProperty("date", now.toLocalDate().toString());
            payment.addProperty("local_time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
            payment.add("transaction", sale);
            payment.add("tax_info", taxInfo);
            payment.add("status", status("paid"));
        }
        synchronized (store.sites) {
            hose.addProperty("status", "free");
        }

        JsonObject card = payment.getAsJsonObject("card");
        JsonObject paid = new JsonObject();
        paid.addProperty("amount", amount);
        paid.addProperty("fuelcharge_fee", 0.0);
        paid.add("card_details", JsonParser.parseString("{}"));
        paid.getAsJsonObject("card_details").add("last4", card.get("last_four"));
        paid.getAsJsonObject("card_details").add("brand", card.get("brand"));
        paid.addProperty("status", "paid");
        JsonObject siteFC = new JsonObject();
        siteFC.add("merchant_logo", site.get("network_logo"));
        siteFC.add("name", site.get("name"));
        siteFC.add("vehicle_type", site.getAsJsonObject("payment_profile").get("icon"));
        siteFC.add("address", site.get("location"));
        JsonObject t = new JsonObject();
        t.add("uid", payment.get("uid"));
        t.addProperty("timestamp", now.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        t.addProperty("gross_value", Math.round(litres * price * 100) / 100.0);
        t.addProperty("discount_total", Math.round(Math.min(litres, cap) * off * 100) / 100.0);
        t.addProperty("discount_cpl", off * 100);
        t.addProperty("price_per_volume", price);
        t.addProperty("volume", litres);
        t.add("product_code", product.get("product_code"));
        t.add("product_name", product.get("product_name"));
        t.add("product_colour", product.get("product_colour"));
        t.add("merchant_id", site.get("merchant_id"));
        t.add("site_address", site.get("location"));
        t.add("payments", new JsonArray());
        t.getAsJsonArray("payments").add(paid);
        t.add("tax_info", JsonParser.parseString("{}"));
        t.getAsJsonObject("tax_info").addProperty("amount", tax);
        t.getAsJsonObject("tax_info").add("tax_name", regime.get("tax_name"));
        t.add("site", siteFC);
        synchronized (driver) {
            driver.transactions.add(t);
        }
    }

    static Reply payment(Backend.Call call) {
        JsonObject payment = call.driver.payments.get(call.path.group(1));
        if (payment == null) {
            return Reply.error(404, "Not found.");
        }
        synchronized (payment) {
            return Reply.json(200, payment);
        }
    }

    static Reply rate(Backend.Call call) {
        JsonElement rating = call.body.get("rating");
        if (rating == null || rating.isJsonNull() || rating.getAsInt() < 0 || rating.getAsInt() > 5) {
            return Reply.error(400, "A rating is 0 to 5 stars");
        }
        synchronized (call.driver) {
            JsonObject transaction = find(call.driver.transactions, "uid", call.path.group(1));
            if (transaction == null) {
                return Reply.error(404, "Not found.");
            }
            transaction.add("rating", rating);
        }
        return Reply.json(200, null);
    }

    /** Puts what the driver has left today in each product's limit.remaining, on the copy of a site about to be answered. */
    static void limitsLeft(Store.Driver driver, JsonObject site) {
        for (JsonElement product : driver == null ? new JsonArray() : site.getAsJsonArray("products")) {
            JsonObject limit = product.getAsJsonObject().getAsJsonObject("limit");
            if (limit != null) {
                double[] left = today(driver, product.getAsJsonObject(), site);
                limit.getAsJsonObject("remaining").addProperty("amount", Math.max(0, left[0]) * 1000);
                limit.getAsJsonObject("remaining").addProperty("volume", Math.max(0, left[1]));
            }
        }
    }

    /** What the driver may still buy of the product today (the site's day): the daily limit, less today's transactions, in dollars and litres. */
    static double[] today(Store.Driver driver, JsonObject product, JsonObject site) {
        JsonObject limit = product.getAsJsonObject("limit");
        if (limit == null) {
            return new double[]{Double.MAX_VALUE, Double.MAX_VALUE};
        }
        double[] left = {limit.getAsJsonObject("daily").get("amount").getAsDouble() / 1000, limit.getAsJsonObject("daily").get("volume").getAsDouble()};
        ZoneId zone = zone(site);
        synchronized (driver) {
            for (JsonElement element : driver.transactions) {
                JsonObject t = element.getAsJsonObject();
                if (t.get("product_code").getAsString().equals(product.get("product_code").getAsString())
                        && LocalDateTime.parse(t.get("timestamp").getAsString()).atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDate().equals(LocalDate.now(zone))) {
                    left[0] -= t.get("gross_value").getAsDouble() - t.get("discount_total").getAsDouble();
                    left[1] -= t.get("volume").getAsDouble();
                }
            }
        }
        return left;
    }

    static ZoneId zone(JsonObject site) {
        return site.has("timezone") ? ZoneId.of(site.get("timezone").getAsString()) : ZoneOffset.UTC;
    }

    static JsonObject status(String code) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        return status;
    }

    /** The first object of the array whose key has the value (as text), or null. */
    public static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array == null || value == null ? new JsonArray() : array) {
            JsonElement field = element.getAsJsonObject().get(key);
            if (field != null && !field.isJsonNull() && field.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
