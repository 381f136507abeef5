/*
 * Tests site finding on Home (SiteSearchActivity) and on the Locations map (SitesActivity). home()
 * stores a signed-in driver, grants fine location and runs the launcher's splash to reach Home;
 * locations() follows the menu bar from there to the map. fix feeds GPS readings after advancing
 * the main looper 2 s, and idle advances it 1 s so that posted work runs. started drains a
 * screen's recorded starts to find one of a class, and map waits for the fragment's GoogleMap.
 * pins, markers and listed read what the map and the list show. Tests change the server's store
 * before home() whenever the app must see the change at load.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.controls.HandleContainer;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** J4 and J5: sites on Home's list and on the Locations map, by distance and by vehicle type. */
@RunWith(RobolectricTestRunner.class)
public class FindSiteTest {
    @Rule public final AppBackend backend = new AppBackend();

    /** Home, opened from the launcher by a signed-in driver who lets the app use the location. */
    private ActivityController<SiteSearchActivity> home() throws Exception {
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // The token is stored before AppHost.launch, so the splash finds a signed-in driver.
        prefs.setAuthToken(backend.server.store.newToken(backend.server.store.driver("+61400000030")));
        prefs.setFirstLaunch(false);
        // the network info sign-up cached
        DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getNetworkInfoFuelcharge("australia");
        // Fine location is granted up front so Home can register its GPS request, which
        // homeClosedLetsGoOfTheLocationUpdates checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity splash = AppHost.launch().get();
        AppHost.await(splash::isFinishing);
        // The splash finishes once it has started Home, and Home is built from that Intent.
        return Robolectric.buildActivity(SiteSearchActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Locations, from the menu bar of the given screen, once its loading is done (so none of it outlives the test). */
    private static SitesActivity locations(Activity from) throws Exception {
        from.findViewById(R.id.optionLocations).performClick();
        SitesActivity sites = Robolectric.buildActivity(SitesActivity.class, started(from, SitesActivity.class)).setup().get();
        // The map screen's loading tasks are run out before it is returned.
        AppHost.awaitTasks();
        return sites;
    }

    /** A GPS fix, 2 s after the last one (the app asks for no more often). */
    private static void fix(double latitude, double longitude) {
        // Each call first advances 2 s of looper time, so two fixes in a row are always spaced as
        // the app requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The elapsed time comes from the simulated clock that was just advanced, so the reading
        // counts as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The last start of that screen from the activity since the previous call, or null. */
    private static Intent started(Activity from, Class<?> screen) {
        Intent found = null;
        // Every recorded start is consumed, not only the match, so a later call sees only starts
        // made after this one. Of several matches, the first one found is kept.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Starts with no component, such as the implicit navigation Intent, are skipped.
            if (found == null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found = next;
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static GoogleMap map(SitesActivity sites) throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        AppHost.await(() -> sites.getSupportFragmentManager().findFragmentByTag("MapFragment") != null);
        ((SupportMapFragment) sites.getSupportFragmentManager().findFragmentByTag("MapFragment")).getMapAsync(m -> map[0] = m);
        AppHost.await(() -> map[0] != null);
        return map[0];
    }

    /** The names of the sites whose marker shows on the map. */
    private static List<String> pins(GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // A site can own several markers, so each name is listed only once, and hidden markers
            // are left out.
            if (marker.isVisible() && !names.contains(((FuelSite) marker.getTag()).getName())) {
                names.add(((FuelSite) marker.getTag()).getName());
            }
        }
        return names;
    }

    private static long markers(GoogleMap map, String site) {
        // Markers are counted whether they are visible or not.
        return map.getMarkers().stream().filter(m -> ((FuelSite) m.getTag()).getName().equals(site)).count();
    }

    private static List<String> listed(SiteSearchActivity home) {
        List<String> names = new ArrayList<>();
        // The names come from the adapter's items, so the result follows the list order, not what
        // is drawn on screen.
        for (int i = 0; i < home.adapter.getItemCount(); i++) {
            names.add(((FuelSite) home.adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void homeListsNearSitesThenSaysYouAreAtOneAndOpensItOnce() throws Exception {
        ActivityController<SiteSearchActivity> controller = home();
        SiteSearchActivity home = controller.get();
        // From this fix no site is near, so the list shows the two public sites nearest first.
        fix(-33.90, 151.23);
        AppHost.await(() -> home.adapter.getItemCount() == 2);
        // the public sites of the driver's vehicle type, nearest first; prices in cpl, miles in the US
        assertEquals(List.of("Bayside Service Centre", "Harbour St Fuel"), listed(home));
        assertTrue(AppHost.texts(home).containsAll(List.of("You don’t seem to be at a station", "185.9 cpl", "1 mi")));

        // This fix is 0.0001° from Harbour St, inside its radius, so Home says the driver is at
        // that site.
        fix(-33.8601, 151.2001);
        AppHost.await(() -> AppHost.texts(home).contains("You are at Harbour St Fuel"));
        // no card yet: the card form comes first, then the pump screen of that site
        AddCardDetailsActivity form = Robolectric.buildActivity(AddCardDetailsActivity.class,
                started(home, AddCardDetailsActivity.class)).setup().get();
        form.inputName.setText("Ann Lee");
        form.inputCardNumber.setText("4242424242424242");
        form.inputDate.setText("1239");
        form.inputCCV.setText("123");
        form.confirmCard.performClick();
        AppHost.await(form::isFinishing);
        // Confirming the card then opens the pump screen, carrying site s-101 serialized.
        assertTrue(started(form, SelectPumpActivity.class).getStringExtra("site").contains("\"uid\":\"s-101\""));

        // back from the pump screen, still at the site: it does not open again
        controller.pause().resume();
        fix(-33.8600, 151.2000);
        idle();
        assertEquals("You are at Harbour St Fuel", home.headerText1.getText().toString());
        // Another fix at the same site neither changes the header nor starts the pump screen
        // again.
        assertNull(started(home, SelectPumpActivity.class));
        // a private site counts only inside its radius, and is never listed
        fix(-33.8650, 151.2100);
        idle();
        assertEquals("You are at Depot Pump", home.headerText1.getText().toString());
        // The list is reordered nearest first from the new fix.
        assertEquals(List.of("Harbour St Fuel", "Bayside Service Centre"), listed(home));
    }

    /** Lays the list out at once, before the main looper runs again. */
    private static void layOut(RecyclerView list) {
        // The list is measured and laid out at its current size, so rebound rows exist before any
        // posted logo load finishes.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void eachListedSiteShowsItsOwnLogoOrNone() throws Exception {
        // Only s-101, Harbour St, gets a logo on the server.
        backend.siteLogo("s-101");
        SiteSearchActivity home = home().get();
        fix(-33.90, 151.23);
        AppHost.await(() -> listed(home).equals(List.of("Bayside Service Centre", "Harbour St Fuel")) && AppHost.logo(home.siteRecyclerView, 1) != null);
        // Bayside's row 0 has no logo, while Harbour St's row 1 has one.
        assertNull(AppHost.logo(home.siteRecyclerView, 0));
        // nearer Harbour St: the rows swap sites, and Bayside's row keeps no logo of Harbour St
        fix(-33.84, 151.19);
        AppHost.await(() -> listed(home).equals(List.of("Harbour St Fuel", "Bayside Service Centre")) && AppHost.logo(home.siteRecyclerView, 0) != null);
        assertNull(AppHost.logo(home.siteRecyclerView, 1));
        // rows rebound while a logo still loads: it goes to no other site's row
        FuelSite harbour = (FuelSite) home.adapter.getItem(0);
        FuelSite bayside = (FuelSite) home.adapter.getItem(1);
        // Two setData calls, each followed by a layout, rebind the rows before the first logo load
        // finishes; the final order puts Harbour St in row 1.
        home.adapter.setData(List.of(harbour, bayside));
        layOut(home.siteRecyclerView);
        home.adapter.setData(List.of(bayside, harbour));
        layOut(home.siteRecyclerView);
        AppHost.await(() -> AppHost.logo(home.siteRecyclerView, 1) != null);
        // One more second of looper time lets a late load land, and row 0 must still have no logo.
        idle();
        assertNull(AppHost.logo(home.siteRecyclerView, 0));
    }

    @Test
    public void homesPanelOpensByDragStaysOpenOnATapAndADragPastItsEndClosesIt() throws Exception {
        SiteSearchActivity home = home().get();
        HandleContainer handle = home.handleContainer;
        // The panel rests at maxTranslation when closed, as the final assertion shows.
        float closed = handle.maxTranslation;
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400},
                {MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // A drag from y 500 to 400 opens the panel, then a down and up at one spot is a tap
            // that must not close it. Each idle lets the panel's animation run.
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 2, step[1], 0));
            idle();
        }
        assertTrue(handle.isExpanded());
        // one quick move past the closed end
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200 + (int) closed}, {MotionEvent.ACTION_UP, 200 + (int) closed}}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 2, step[1], 0));
        }
        idle();
        assertEquals(closed, handle.panelView.getTranslationY(), 0);
        assertEquals(View.GONE, home.handleOverlay.getVisibility());
    }

    @Test
    public void aSiteCodeOpensThatSiteAndAnUnknownOneIsRefused() throws Exception {
        // A default card lets a valid code lead straight to the pump screen instead of the card
        // form.
        backend.server.store.driver("+61400000030").cards.add(JsonParser.parseString("{\"brand\": \"Visa\", \"last_four\": \"4242\", \"default\": true}"));
        SiteSearchActivity home = home().get();
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(home);
        // The sites and cards must be stored before a code can be checked against them.
        AppHost.await(() -> !prefs.getSites().isEmpty() && !prefs.getCards().isEmpty());
        home.reloadCard.performClick();
        home.fcCodeView.setCode("000000");
        idle();
        assertNull(started(home, SelectPumpActivity.class));
        // A code that matches no site starts nothing, and the code view announces the error
        // through its content description.
        assertTrue(home.fcCodeView.getContentDescription().toString().contains("Wrong site code"));
        home.fcCodeView.setCode("517204");
        idle();
        // 517204 opens site s-102.
        assertTrue(started(home, SelectPumpActivity.class).getStringExtra("site").contains("\"uid\":\"s-102\""));

        SitesActivity sites = locations(home);
        sites.fcCodeView.setCode("000000");
        idle();
        // Locations reports an unknown code with a toast instead, and 630418 below opens s-201.
        assertEquals("No site has this code", ShadowToast.getTextOfLatestToast());
        sites.fcCodeView.setCode("630418");
        idle();
        assertTrue(started(sites, SelectPumpActivity.class).getStringExtra("site").contains("\"uid\":\"s-201\""));
    }

    @Test
    public void mapShowsTheSitesTheRouteToTheNearestATappedSiteAndNavigation() throws Exception {
        File logo = File.createTempFile("network-logo", ".png");
        logo.deleteOnExit();
        // An 8×8 PNG in a temp file is given to the first site as a file URI, so the logo loads
        // without the network.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", logo);
        backend.server.store.sites.get(0).getAsJsonObject().addProperty("network_logo", logo.toURI().toString());
        SitesActivity sites = locations(home().get());
        GoogleMap map = map(sites);
        fix(-33.80, 151.20);
        // The route polyline appears once a fix arrives and the nearest site is known.
        AppHost.await(() -> !map.getPolylines().isEmpty());
        assertEquals(List.of("Harbour St Fuel", "Bayside Service Centre"), pins(map));
        assertTrue(map.isMyLocationEnabled());
        // the route runs from the user to the nearest site, whose details show
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Only latitudes are compared: the route starts at the fix (−33.80) and its second point
        // is Harbour St (−33.86).
        assertEquals(List.of(-33.80, -33.86), List.of(route.get(0).latitude, route.get(1).latitude));
        assertEquals("Harbour St Fuel", sites.closestSiteNameView.getText().toString());
        // its network logo shows from the first load
        AppHost.await(() -> sites.siteLogoView.getDrawable() != null);
        // its pin, its in-range pin and the pulse: one each as the map moves
        AppHost.await(() -> markers(map, "Harbour St Fuel") == 3);
        // Zooming from 14 to 16 must not add markers, so the site still has exactly three
        // afterwards.
        for (int zoom = 14; zoom <= 16; zoom++) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(-33.86, 151.20), zoom)));
            idle();
        }
        assertEquals(3, markers(map, "Harbour St Fuel"));

        // a tap on another site's marker shows its details; its navigation goes to a maps app
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible() && ((FuelSite) marker.getTag()).getName().startsWith("Bayside")) {
                // The visible Bayside marker is clicked through the map's own listener, as a tap
                // would reach it.
                map.getOnMarkerClickListener().onMarkerClick(marker);
            }
        }
        assertEquals("Bayside Service Centre", sites.closestSiteNameView.getText().toString());
        sites.detailsNavHolder.performClick();
        Intent navigation = shadowOf(sites).getNextStartedActivity();
        // Navigation is an Intent to the Google Maps package with Bayside's coordinates.
        assertEquals("google.navigation:q=-33.88,151.225", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        // checkActivities(true) makes startActivity throw when no activity resolves the Intent, so
        // the second tap gets the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sites.detailsNavHolder.performClick();
        assertEquals("No navigation app is installed", ShadowToast.getTextOfLatestToast());
        // a tap on the map closes the details
        View area = sites.getSupportFragmentManager().findFragmentByTag("MapFragment").getView();
        // A down and an up at the same point make a tap on the map view.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        AppHost.await(() -> sites.siteDetailsPane.getVisibility() == View.GONE);

        // inside a site's radius: its circle and the card to start fuelling there
        fix(-33.8601, 151.2001);
        AppHost.await(() -> sites.pumpSelectionHolder.getVisibility() == View.VISIBLE);
        assertEquals("Harbour St Fuel", sites.titleView.getText().toString());
        assertTrue(map.getCircles().stream().anyMatch(c -> c.getRadius() == 150 && c.getCenter().latitude == -33.86));
        // with no card, the card asks for one first
        sites.findViewById(R.id.startFuelingCard).performClick();
        // The card form receives the site s-101 so it can go on to its pump screen.
        assertTrue(started(sites, AddCardDetailsActivity.class).getStringExtra("site").contains("\"uid\":\"s-101\""));

        // the menu bar moves between the four screens
        int[] options = {R.id.optionHome, R.id.optionActivity, R.id.optionProfile, R.id.optionLocations};
        Class<?>[] screens = {SiteSearchActivity.class, ReportsActivity.class, AccountActivity.class, SitesActivity.class};
        for (int i = 0; i < options.length; i++) {
            // started drains the starts between clicks, so each check sees only the start made by
            // that option.
            sites.findViewById(options[i]).performClick();
            assertNotNull(started(sites, screens[i]));
        }
    }

    @Test
    public void vehicleTypesChosenOnEitherScreenFilterTheListAndTheMap() throws Exception {
        // no vehicle type yet, in a network of three: Home opens the selection
        Store.Driver driver = backend.server.store.driver("+61400000030");
        // An empty vehicle_types array is stored before sign-in.
        driver.profile.add("vehicle_types", new JsonArray());
        ActivityController<SiteSearchActivity> controller = home();
        SiteSearchActivity home = controller.get();
        VehicleSelectionActivity selection = Robolectric.buildActivity(VehicleSelectionActivity.class,
                started(home, VehicleSelectionActivity.class)).setup().get();
        // Home is paused and stopped while the selection is on top, as the system would do.
        controller.pause().stop();
        ((ViewGroup) selection.findViewById(R.id.profileHolder)).getChildAt(1).findViewById(R.id.rootView).performClick();
        selection.findViewById(R.id.continueCard).performClick();
        AppHost.await(selection::isFinishing);
        assertEquals("[\"pp-boat\"]", driver.profile.get("vehicle_types").toString());
        // restart().resume() brings Home back to the front.
        controller.restart().resume();
        fix(-33.80, 151.20);
        // With only the boat type saved, the list shows only the boat site.
        AppHost.await(() -> listed(home).equals(List.of("Marina Fuel Dock")));

        // Locations shows the same; its selector (boat, car, plane) adds the car
        controller.pause().stop();
        SitesActivity sites = locations(home);
        GoogleMap map = map(sites);
        AppHost.await(() -> pins(map).equals(List.of("Marina Fuel Dock")));
        AppHost.awaitTasks();
        ((ViewGroup) sites.profileSelector.findViewById(R.id.itemsHolder)).getChildAt(1).performClick();
        // Clicking adds the car to the saved types instead of replacing the boat, so three sites
        // show.
        AppHost.await(() -> pins(map).size() == 3 && driver.profile.get("vehicle_types").getAsJsonArray().size() == 2);
        assertEquals("[\"pp-boat\",\"pp-car\"]", driver.profile.get("vehicle_types").toString());
        controller.restart().resume();
        // Back on Home, the list follows the two types saved on Locations.
        AppHost.await(() -> listed(home).equals(List.of("Harbour St Fuel", "Marina Fuel Dock", "Bayside Service Centre")));
    }

    @Test
    public void homeClosedLetsGoOfTheLocationUpdates() throws Exception {
        ActivityController<SiteSearchActivity> controller = home();
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        controller.pause().stop().destroy();
        // Home's GPS request is registered while it runs and is gone once it is destroyed.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void locationsWithNoVehicleTypeYetShowsNoSiteUntilOneIsChosen() throws Exception {
        // vehicle_types is removed outright here, unlike the empty array in the test above.
        backend.server.store.driver("+61400000030").profile.remove("vehicle_types");
        SitesActivity sites = locations(home().get());
        GoogleMap map = map(sites);
        // Tasks are run out first, so an empty map means loading has finished, not that it is
        // still under way.
        AppHost.awaitTasks();
        assertTrue(pins(map).isEmpty());
        ((ViewGroup) sites.profileSelector.findViewById(R.id.itemsHolder)).getChildAt(1).performClick(); // car
        AppHost.await(() -> pins(map).equals(List.of("Harbour St Fuel", "Bayside Service Centre")));
    }
}
