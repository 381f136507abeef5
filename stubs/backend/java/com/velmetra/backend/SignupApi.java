// Stand-in for the app's REST backend: sign-up by phone. register-telephone takes a number that
// libphonenumber finds valid (kept in E.164), "sends" a random 6-digit code (written to the log)
// and answers a signature of phone and code plus the signed phone; register checks both against
// the backend's key, answers a session token and applies the campaign code sent with it.
package com.velmetra.backend;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.velmetra.backend.Backend.Reply;

import java.util.HashMap;
import java.util.Map;

public final class SignupApi {
    static void register(Backend backend) {
        backend.route("POST", "fuelcharge/register-telephone/", false, call -> registerTelephone(backend, call));
        backend.route("POST", "fuelcharge/register/", false, call -> verify(backend.store, call));
    }

    static Reply registerTelephone(Backend backend, Backend.Call call) {
        String phone = e164(call.string("telephone"));
        if (phone == null) {
            return Reply.error(400, "Enter a valid phone number");
        }
        String code = String.format("%06d", backend.store.random.nextInt(1_000_000));
        String hash = call.string("hash");
        backend.log("SMS to " + phone + ": your code is " + code + (hash != null ? " " + hash : ""));
        return Reply.json(200, Map.of(
                "secret_signature", backend.store.sign(phone + ":" + code),
                "signed_telephone", phone + ":" + backend.store.sign("telephone:" + phone)));
    }

    static Reply verify(Store store, Backend.Call call) {
        String signed = call.string("telephone");
        int colon = signed == null ? -1 : signed.lastIndexOf(':');
        String phone = colon < 0 ? null : signed.substring(0, colon);
        if (phone == null || !signed.substring(colon + 1).equals(store.sign("telephone:" + phone))) {
            return Reply.error(400, "The phone number could not be verified");
        }
        if (!store.sign(phone + ":" + call.string("secret")).equals(call.string("secret_signature"))) {
            return Reply.error(400, "The code is not valid");
        }
        boolean newDriver = !store.drivers.containsKey(phone);
        Map<String, Object> result = new HashMap<>();
        result.put("token", store.newToken(store.driver(phone)));
        result.put("new_driver", newDriver);
        result.put("campaign_code_applied", false);
        if (call.body.has("campaign_code")) {
            result.putAll(DiscountsApi.applyCampaign(store, store.driver(phone), call.string("campaign_code")));
        }
        return Reply.json(200, result);
    }

    /** The number in E.164 ("+61412345678", a national trunk 0 dropped), or null unless valid. */
    static String e164(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber parsed = util.parse(number, "ZZ");
            return util.isValidNumber(parsed) ? util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }
}
