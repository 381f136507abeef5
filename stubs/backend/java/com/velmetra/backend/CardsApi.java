// Stand-in for the app's REST backend: the driver's saved cards (cards/ GET, and POST with a card
// token of the Stripe stand-in, "tok_<brand>_<last4>_<MMYY>_<hex>", which tells the card as
// Stripe's server would; a card's own url, cards/<id>/, with PUT to make it the default and DELETE
// to remove it). The first card saved is the default one.
package com.velmetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardsApi {
    static final Pattern TOKEN = Pattern.compile("tok_([a-z]+)_(\\d{4})_(\\d{2})(\\d{2})_[0-9a-f]+");
    /** Stripe's brand codes and the names its cards carry. */
    static final Map<String, String> BRANDS = Map.of("visa", "Visa", "mastercard", "MasterCard",
            "amex", "American Express", "discover", "Discover", "jcb", "JCB", "diners", "Diners Club", "unionpay", "UnionPay");

    static void register(Backend backend) {
        backend.route("GET", "cards/", true, call -> Backend.Reply.json(200, call.driver.cards));
        backend.route("POST", "cards/", true, call -> add(backend, call));
        backend.route("PUT", "cards/(\\w+)/", true, CardsApi::setDefault);
        backend.route("DELETE", "cards/(\\w+)/", true, CardsApi::delete);
    }

    /** Saves the card a token stands for, as personal (0) or business (1). */
    static Backend.Reply add(Backend backend, Backend.Call call) {
        String token = call.string("card_token");
        Matcher m = TOKEN.matcher(token == null ? "" : token);
        if (!m.matches() || !BRANDS.containsKey(m.group(1))) {
            return Backend.Reply.json(400, Map.of("card_token", new String[]{"Invalid card token."}));
        }
        byte[] id = new byte[6];
        backend.store.random.nextBytes(id);
        JsonObject card = new JsonObject();
        card.addProperty("url", "https://" + backend.domain() + "/cards/" + HexFormat.of().formatHex(id) + "/");
        card.addProperty("brand", BRANDS.get(m.group(1)));
        card.addProperty("last_four", m.group(2));
        card.addProperty("exp_month", m.group(3));
        card.addProperty("exp_year", "20" + m.group(4));
        card.addProperty("card_type", "1".equals(call.string("card_type")) ? 1 : 0);
        synchronized (call.driver) {
            card.addProperty("default", call.driver.cards.isEmpty());
            call.driver.cards.add(card);
        }
        return Backend.Reply.json(201, card);
    }

    /** The driver's card whose url ends in cards/<id>/, or null. */
    static JsonObject find(Backend.Call call) {
        for (JsonElement card : call.driver.cards) {
            if (card.getAsJsonObject().get("url").getAsString().endsWith("/cards/" + call.path.group(1) + "/")) {
                return card.getAsJsonObject();
            }
        }
        return null;
    }

    /** The card becomes the default one and the others stop being it. */
    static Backend.Reply setDefault(Backend.Call call) {
        synchronized (call.driver) {
            JsonObject chosen = find(call);
            if (chosen == null) {
                return Backend.Reply.error(404, "Not found.");
            }
            for (JsonElement card : call.driver.cards) {
                card.getAsJsonObject().addProperty("default", card == chosen);
            }
            return Backend.Reply.json(200, chosen);
        }
    }

    static Backend.Reply delete(Backend.Call call) {
        synchronized (call.driver) {
            JsonObject card = find(call);
            if (card == null) {
                return Backend.Reply.error(404, "Not found.");
            }
            call.driver.cards.remove(card);
            return Backend.Reply.json(204, null);
        }
    }
}
