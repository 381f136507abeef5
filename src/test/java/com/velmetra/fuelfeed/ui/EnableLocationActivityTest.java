/*
 * Checks that Skip on EnableLocationActivity sets the static locationSkipped flag only of the
 * screen that asked: with the mapRequest extra it sets SitesActivity's flag, without it
 * SiteSearchActivity's. Both flags are cleared first because static values stay between tests.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velmetra.fuelfeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnableLocationActivityTest {
    // The map and the site search open this screen on every start until their own flag is set
    @Test
    public void skipSetsTheFlagOfTheScreenThatAsked() {
        SitesActivity.locationSkipped = false;
        SiteSearchActivity.locationSkipped = false;
        Intent fromMap = new Intent(RuntimeEnvironment.getApplication(), EnableLocationActivity.class).putExtra("mapRequest", true);
        EnableLocationActivity screen = Robolectric.buildActivity(EnableLocationActivity.class, fromMap).setup().get();
        screen.findViewById(R.id.skipButton).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(SitesActivity.locationSkipped);
        assertFalse(SiteSearchActivity.locationSkipped);

        // This screen is opened without the extra, as the site search opens it.
        Robolectric.setupActivity(EnableLocationActivity.class).findViewById(R.id.skipButton).performClick();
        assertTrue(SiteSearchActivity.locationSkipped);
    }
}
