// Stand-in for the app's REST backend: the driver's saved cards (cards/ GET).
package com.velmetra.backend;

public final class CardsApi {
    static void register(Backend backend) {
        backend.route("GET", "cards/", true, call -> Backend.Reply.json(200, call.driver.cards));
    }
}
