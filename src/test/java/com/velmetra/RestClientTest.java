/*
 * Runs the real DataplicityServiceImpl against the backend rule and checks its results both in the
 * responses and in SharedPrefsStorage. The first test walks the sign-up path: network info, phone
 * registration, a refused and then an accepted SMS code, reading and updating the profile, and
 * listing cards. The second stops the server to show how an unreachable host is reported.
 */
package com.velmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.VerifyCodeResult;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void signUpThenProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataplicityServiceImpl service = DataplicityServiceImpl.getInstance(app);
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(app);
        // Network info is fetched first, and its currency then reads back from the prefs.
        assertTrue(service.getNetworkInfoFuelcharge("australia").isValid());
        assertEquals("aud", prefs.getNetworkInfo().getCurrency());

        String phone = "+61400000001";
        assertTrue(service.registerPhoneFuelcharge(phone, "australia", null).isValid());
        String code = backend.server.smsCode(phone);
        // Picks a code that is sure to differ from the one the server issued, whichever six digits
        // it chose.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // The verify call takes the signed phone and the secret signature that registration left
        // in the prefs.
        WsHTTPResponse<VerifyCodeResult> refused = service.verifyCodeFuelcharge(prefs.getSignedPhone(), wrong, prefs.getSecretSignature(), "australia", null);
        assertEquals(400, refused.getCode());
        assertEquals("The code is not valid", refused.getError().getMessage());
        // A refused code stores no token, so the profile request that follows is unauthorised.
        assertNull(prefs.getAuthToken());
        assertEquals(401, service.getProfile().getCode());

        assertTrue(service.verifyCodeFuelcharge(prefs.getSignedPhone(), code, prefs.getSecretSignature(), "australia", null).isValid());
        DriverProfile profile = service.getProfile().getExpectedResponse();
        assertEquals(phone, profile.getPhoneNumber());
        assertEquals(60.0, profile.getValueLimitDouble(), 0);
        // The profile is nullified before one field is changed and the profile is sent back. The
        // reply still carries the phone number and five limit choices, so fields that were not
        // sent are kept.
        profile.nullify();
        profile.setFirstName("Ada");
        DriverProfile updated = service.updateProfile(profile, false).getExpectedResponse();
        assertEquals("Ada", updated.getFirstName());
        assertEquals(phone, updated.getPhoneNumber());
        assertEquals(5, updated.getValueLimitChoices().size());
        // A driver that has just signed up has no cards.
        assertTrue(service.getCards().getExpectedResponse().isEmpty());
    }

    @Test
    public void nothingListeningGivesCodeZero() {
        // A stopped server sends no HTTP status. The service reports this as code 0 both in the
        // response and in its error.
        backend.server.stop();
        WsHTTPResponse<DriverProfile> response = DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getProfile();
        assertFalse(response.isValid());
        assertEquals(0, response.getCode());
        assertEquals(0, response.getError().getCode());
    }
}
