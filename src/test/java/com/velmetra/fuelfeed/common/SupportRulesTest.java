/*
 * Checks small support rules one at a time. These are natural ordering of hose names, metric or
 * imperial units taken from the default locale, taking an SMS code out of a retrieved message, and
 * phone formatting as digits are typed. The rest are how the geocoder reads a response body and
 * the build flavour's settings, including its reset when an activity event is broadcast.
 */
package com.velmetra.fuelfeed.common;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.velmetra.backend.Backend;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.broadcast.SmsListener;
import com.velmetra.fuelfeed.common.basic.UnitLocale;
import com.velmetra.fuelfeed.common.geocoding.DataplicityGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    @Test public void hoseNamesSortByNumberInsideText() {
        List<String> names = Arrays.asList("Pump 10", "B", "Pump 2", null, "A10", "Pump 02b", "A2");
        names.sort(new AlphanumComparator());
        // Null sorts first, and digit runs compare by value, so 2 comes before 10. "Pump 02b"
        // falls between "Pump 2" and "Pump 10" because its run 02 has the value 2 and the trailing
        // b comes after.
        assertEquals(Arrays.asList(null, "A2", "A10", "B", "Pump 2", "Pump 02b", "Pump 10"), names);
    }

    @Test public void milesOnlyWhereTheLocaleUsesThem() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        assertSame(UnitLocale.Imperial, UnitLocale.getDefault());
        Locale.setDefault(new Locale("en", "AU"));
        assertSame(UnitLocale.Metric, UnitLocale.getDefault());
        // The default locale is process-wide, so it is put back for the tests that follow.
        Locale.setDefault(saved);
    }

    /**
     * Sends SmsListener a single SMS_RETRIEVED broadcast with the given status and message, and
     * returns every code the listener passed to its callback, in order.
     */
    private List<String> sms(int status, String message) {
        List<String> got = new ArrayList<>();
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        new SmsListener(got::add).onReceive(RuntimeEnvironment.getApplication(), intent);
        return got;
    }

    @Test public void smsCodeIsTakenFromTheRetrievedMessage() {
        assertEquals(Arrays.asList("482913"), sms(CommonStatusCodes.SUCCESS, "<#> Your code is 482913\nFA+9qCX9V12"));
        // Digit groups that do not form a code give nothing, and so does any status other than
        // SUCCESS, even when the message holds a valid code.
        assertTrue(sms(CommonStatusCodes.SUCCESS, "<#> Welcome to 1234 5678\nFA+9qCX9V12").isEmpty());
        assertTrue(sms(CommonStatusCodes.TIMEOUT, "<#> Your code is 482913").isEmpty());
    }

    /**
     * Appends one character at a time so the watcher reformats after each keystroke, as typing
     * would. The result is the field's final text.
     */
    private String type(String region, String keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new PhoneNumberFormattingTextWatcher(region));
        for (char c : keys.toCharArray()) field.append(String.valueOf(c));
        return field.getText().toString();
    }

    @Test public void phoneNumberIsFormattedAsTypedForTheRegion() {
        assertEquals("0412 345 678", type("AU", "0412345678"));
        assertEquals("+61 412 345 678", type("AU", "+61412345678"));
        assertEquals("(201) 555-0123", type("US", "2015550123"));
    }

    @Test public void geocoderReadsTheBodyAsUtf8AndNothingFromAFailedRequest() throws Exception {
        Backend server = Backend.start();
        // The reply holds characters outside ASCII, so reading the body in another charset would
        // break the contains check.
        server.route("GET", "maps/api/geocode/json", false, call -> Backend.Reply.json(200,
                Map.of("results", List.of(Map.of("formatted_address", "2 Rue de l’Église, Montréal")))));
        String base = "https://" + server.domain() + "/maps/api/geocode/json";
        assertTrue(DataplicityGeocoder.getJSONFromUrl(base + "?latlng=45.5,-73.6").contains("2 Rue de l’Église, Montréal"));
        // Only the json path is routed. The request to the xml path fails, and getJSONFromUrl then
        // returns an empty string instead of throwing.
        assertEquals("", DataplicityGeocoder.getJSONFromUrl(base.replace("json", "xml")));
        server.stop();
    }

    @Test public void buildFlavourHasItsRegionAndNetworkAndSignOutResetsIt() {
        assertEquals(BuildConfig.FLAVOR, FlavourResourceProvider.AppFlavour.APP_FC.getFlavourName());
        FlavourResourceProvider p = FlavourResourceProvider.getInstance();
        assertEquals("australia", p.getFCRegion());
        assertEquals("fuelcharge", p.getNetworkId(RuntimeEnvironment.getApplication()));
        assertNull(p.getCompanyId());
        // The receiver must be registered before the broadcast is sent. Idling the main looper
        // delivers it, after which getInstance returns a different object.
        p.initializeReceiver();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ActivityReceiver.ACTION_ACTIVITY).putExtra("eventType", 7));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(p, FlavourResourceProvider.getInstance());
    }
}
