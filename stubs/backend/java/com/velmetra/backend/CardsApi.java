// Stand-in for the app's REST backend: the driver's saved cards (cards/ GET; a card's own url,
// cards/<id>/, with PUT to make it the default and DELETE to remove it).
package com.velmetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class CardsApi {
    static void register(Backend backend) {
        backend.route("GET", "cards/", true, call -> Backend.Reply.json(200, call.driver.cards));
        backend.route("PUT", "cards/(\\w+)/", true, CardsApi::setDefault);
        backend.route("DELETE", "cards/(\\w+)/", true, CardsApi::delete);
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
