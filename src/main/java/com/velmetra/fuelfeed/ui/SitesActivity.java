/*
 * Shows fuel sites on a Google Map and, from the user's location, switches between two modes: a
 * closest-site mode with a driving route and a pulsing range marker, and an in-range mode that
 * zooms to the site and shows the pump selection panel. onStart creates the map fragment, starts a
 * 2 s location poll and loads sites. The getMapAsync callback wires the map listeners, and the
 * first global layout sets mapLayoutReady and reloads. Loaded sites are filtered by the driver's
 * vehicle types into siteData and drawn by distributeMarkers and insertMarker. onLocationChanged
 * computes distances, picks closestSite and the in-range site, and hands off to setNearestSite and
 * segueToSiteMode. Most map work waits for isMapReady, which needs both the map object and that
 * first layout.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.common.util.Strings;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.maps.android.SphericalUtil;
import com.velmetra.dataplicity.core.common.BitmapUtils;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.common.basic.UnitLocale;
import com.velmetra.fuelfeed.common.views.RouteHandler;
import com.velmetra.fuelfeed.ui.controls.FCCodeInput;
import com.velmetra.fuelfeed.ui.controls.FCTextView;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.fuelfeed.ui.controls.ProfileSelector;
import com.velmetra.fuelfeed.ui.fragment.ExtendedMapFragment;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.PermissionHandler;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Receives map fragment callbacks (onViewCreated, onFragmentViewTouched), platform location
 * updates and payment-profile picks from the ProfileSelector. Much of its behaviour depends on the
 * mutable fields declared below: siteInRange, closestSite, selectedSite, animatedSite,
 * zoomedToSite, currentSiteMode and closestSiteChanged.
 */
public class SitesActivity extends AbstractActivity implements
        ExtendedMapFragment.MapFragmentListener,
        LocationListener,
        ProfileSelector.ProfileSelectorListener {

    /**
     * Read in setUpMapIfNeeded: when true, the redirect to EnableLocationActivity is skipped even
     * if GPS cannot be used. Because it is static, its value carries across instances of this
     * activity.
     */
    public static boolean locationSkipped;

    ImageView siteLogoView;

    View detailsNavHolder;

    private TextView navDistanceView;

    TextView siteLocationView;

    TextView siteFuelProviderView;

    ScrollView productsTableScroll;

    TextView productsTableEmptyView;

    View mapLocationButton;

    MenuBarControl menuBar;

    View rootView;

    View noGpsView;

    TextView findMeView;

    FCCodeInput fcCodeView;

    View mapFragmentPlaceholder;

    View generalProgressBar;

    TextView startFuellingLabel;

    LinearLayout mapFragmentHolder;

    View titleWrapper;

    TextView titleView;

    TextView distanceView;

    View pumpSelectionHolder;

    View siteDetailsPane;

    TextView siteNameView;

    View reloadView;

    ImageView navIconView;

    ImageView closeView;

    TableLayout productsTableView;

    View createAccountHolder;

    ProfileSelector profileSelector;

    TextView nearestSiteTitleView;

    View devLabel;
    View startFuelingCard;

    View loadingOverlay;

    TextView loadingText;
    View detailsLayoutInRange;
    View detailsLayoutClosest;
    TextView closestSiteNameView;

    /**
     * Created lazily by getIdlingResource. loadData increments it once and calmIdlingResources
     * decrements it once the site load finishes, so tests can wait for each reload.
     */
    private static CountingIdlingResource idlingResource;

    /**
     * Set when the nearest public site changes, when the map is tapped and when the map first
     * becomes usable. segueToSiteMode reads it and clears it, so the camera framing and the
     * details pane for the closest site happen once per change and not on every location tick.
     */
    private boolean closestSiteChanged = false;

    /**
     * loadSites also runs without a matching increment (from onStart and onProfileSelected).
     * Decrementing only when the counter is not idle keeps it from dropping below zero, which
     * CountingIdlingResource rejects with an exception.
     */
    private void calmIdlingResources() {
        if(!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }

    /**
     * Returns null before any accurate location arrives and whenever the user is inside a site's
     * radius, because onLocationChanged clears closestSite in that case.
     */
    public FuelSite getClosestSiteForTests() {
        return closestSite;
    }

    @Override
    protected String getPageName() {
        return "SitesPage";
    }

    /**
     * Pushes the stored driver profile to the server with only its vehicle types preserved, then
     * refreshes the profile selector on completion.
     */
    private class UpdateDefaultProfileTask extends AsyncTaskEx<Void, Void, Void> {

        public UpdateDefaultProfileTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A signed-out user has no profile on the server, so the task does no network work.
            if (prefs.getAuthToken() == null) {
                return null;
            }

            DriverProfile driverProfile = prefs.getDriverProfile();
            if (driverProfile != null) {
                // The vehicle type list is read before nullify and set again after it, so the list
                // is what is sent in the update.
                List<String> vehicleTypes = driverProfile.getVehicleTypes();
                driverProfile.nullify();
                driverProfile.setVehicleTypes(vehicleTypes);
                WsHTTPResponse<DriverProfile> response = service.updateProfile(driverProfile, false);
                // On success the profile the server returns replaces the local copy. On failure
                // the local copy keeps the change already made by onProfileSelected.
                if (response.isValid()) {
                    prefs.setDriverProfile(response.getExpectedResponse());
                } else {
                    if (response.getError() != null) {
                        if (getPrefs().getDevMode()) {
                            ViewUtils.showToastDark(SitesActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs whether the update succeeded or not, so the selector always reflects the latest
            // network info.
            updateProfileSelector();
        }

    }

    /**
     * False from fragment creation until the first global layout of mapFragmentHolder. Together
     * with mapView it decides isMapReady, so location updates and marker drawing wait for the
     * first reload.
     */
    private boolean mapLayoutReady;
    private SupportMapFragment mapFragment;

    /**
     * Assigned only inside the getMapAsync callback. Until then, every method that checks
     * isMapReady or a null mapView does nothing.
     */
    private GoogleMap mapView;
    /**
     * The last location accepted by onLocationChanged, meaning one with an accuracy of 70 m or
     * better. It seeds camera bounds, distances and route start points.
     */
    Location userLocation;

    private PermissionHandler permissionHandler = new PermissionHandler();
    private FuelSite closestSite;
    private FuelSite selectedSite;
    private UserLocationProvider locationProvider;

    /**
     * isDestroyed and isPaused stop the peekLocation loop at its next tick; onStart clears
     * isPaused again.
     */
    boolean isDestroyed;
    boolean isPaused;

    /**
     * siteData is the list shown on the map, filtered by driver profile. fullSiteData is the
     * unfiltered result of the last GetSitesTask, and only it is used to detect whether the user
     * is in range.
     */
    List<FuelSite> siteData = new ArrayList<>();
    List<FuelSite> fullSiteData = new ArrayList<>();
    /**
     * Route state: the last polyline and its options, the location of the last route request, and
     * whether a route has been drawn. clearMap resets all four.
     */
    PolylineOptions currentLineOptions;
    Polyline currentLines;
    Location formerLocation;
    boolean drawnFirstRoute;
    /**
     * True while GetSitesTask is running. setNearestSite ignores location results meanwhile, so
     * range state is not computed against a list that is being replaced.
     */
    private boolean gettingSites;

    /**
     * Resource-sized defaults. onCreate replaces all of these with scaled bitmaps except
     * pinDescriptorBig. closestPinDescriptor is rebuilt by updateCurrentStateSelectedDescriptor
     * whenever the pulse is drawn.
     */
    BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.fuel_pin_new);
    BitmapDescriptor pinDescriptorAir = BitmapDescriptorFactory.fromResource(R.drawable.pin_plane);
    BitmapDescriptor pinDescriptorSea = BitmapDescriptorFactory.fromResource(R.drawable.pin_boat);
    BitmapDescriptor pinDescriptorRoad = BitmapDescriptorFactory.fromResource(R.drawable.pin_car);
    BitmapDescriptor closestPinDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.site_range2);

    BitmapDescriptor pinDescriptorBig = BitmapDescriptorFactory.fromResource(R.drawable.fuel_pin_new);
    BitmapDescriptor pinDescriptorAirBig = BitmapDescriptorFactory.fromResource(R.drawable.pin_plane);
    BitmapDescriptor pinDescriptorSeaBig = BitmapDescriptorFactory.fromResource(R.drawable.pin_boat);
    BitmapDescriptor pinDescriptorRoadBig = BitmapDescriptorFactory.fromResource(R.drawable.pin_car);


    /**
     * Scratch bitmap reused for each scaling step in onCreate. Afterwards it holds the last one
     * scaled.
     */
    Bitmap resizedBitmap;

    Handler peekHandler;
    /**
     * Hides the details pane at once. It is passed as the end action of fade-outs and is also
     * called directly when a site load starts.
     */
    final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            displayingSiteDetails = false;
            siteDetailsPane.setVisibility(View.GONE);
        }
    };
    /**
     * The nearest site whose radius contains the user, or null. Only setNearestSite assigns it,
     * after segueToSiteMode has run with the previous value.
     */
    private FuelSite siteInRange;
    /**
     * Set once the camera has zoomed to an in-range site. While set, setNearestSite does not zoom
     * again. It is cleared by onStart, by the reload button and by leaving range mode.
     */
    private boolean zoomedToSite;
    /**
     * Infinite rotation animators for the pulsing range marker. stopAnimators cancels and clears
     * them before any new pulse starts.
     */
    private List<ValueAnimator> animators = new ArrayList<>();
    private long pulseDuration = 4000;
    /**
     * The site whose range marker is pulsing, or null. stopAnimators swaps its marker back to a
     * normal pin and clears it.
     */
    FuelSite animatedSite;
    /**
     * Sites that already have a circle and markers on the map, matched with equals. insertMarker
     * uses it to avoid adding duplicates, and clearMap empties it.
     */
    private List<FuelSite> insertedSites = new ArrayList<>();
    /**
     * True from a camera move until the camera is idle. distributeMarkers skips fitting the camera
     * while it is true, so the user's pan or zoom is not overridden.
     */
    private boolean mapRegionAnimating = false;


    /**
     * Created on first use under this class's name with debug counting enabled. Being static, it
     * is shared by every instance of the activity and by the tests that register it.
     */
    public static CountingIdlingResource getIdlingResource() {
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(SitesActivity.class.getName(), true);
        }
        return idlingResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sites);
        siteLogoView = findViewById(R.id.siteLogoView);
        detailsNavHolder = findViewById(R.id.navHolder);
        navDistanceView = findViewById(R.id.navDistanceView);
        siteLocationView = findViewById(R.id.siteLocationView);
        siteFuelProviderView = findViewById(R.id.siteFuelProviderView);
        productsTableScroll = findViewById(R.id.productsTableScroll);
        productsTableEmptyView = findViewById(R.id.productsTableEmptyView);
        mapLocationButton = findViewById(R.id.mapLocationButton);
        menuBar = findViewById(R.id.menuBar);
        rootView = findViewById(R.id.rootView);
        noGpsView = findViewById(R.id.noGpsView);
        findMeView = findViewById(R.id.findMeView);
        fcCodeView = findViewById(R.id.fcCodeView);
        mapFragmentPlaceholder = findViewById(R.id.mapFragmentPlaceholder);
        generalProgressBar = findViewById(R.id.generalProgressBar);
        startFuellingLabel = findViewById(R.id.startFuellingLabel);
        mapFragmentHolder = findViewById(R.id.mapFragmentHolder);
        titleWrapper = findViewById(R.id.titleWrapper);
        titleView = findViewById(R.id.titleView);
        distanceView = findViewById(R.id.distanceView);
        pumpSelectionHolder = findViewById(R.id.pumpSelectionHolder);
        siteDetailsPane = findViewById(R.id.siteDetailsPane);
        siteNameView = findViewById(R.id.siteNameView);
        reloadView = findViewById(R.id.reloadView);
        navIconView = findViewById(R.id.navIconView);
        closeView = findViewById(R.id.closeView);
        productsTableView = findViewById(R.id.productsTableView);
        createAccountHolder = findViewById(R.id.createAccountHolder);
        profileSelector = findViewById(R.id.profileSelector);
        nearestSiteTitleView = findViewById(R.id.nearestSiteTitleView);
        devLabel = findViewById(R.id.devLabel);
        startFuelingCard = findViewById(R.id.startFuelingCard);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingText = findViewById(R.id.loadingText);
        detailsLayoutInRange = findViewById(R.id.detailsLayoutInRange);
        detailsLayoutClosest = findViewById(R.id.detailsLayoutClosest);
        closestSiteNameView = findViewById(R.id.closestSiteNameView);
        // Clearing zoomedToSite lets the camera zoom to an in-range site again after the reload.
        reloadView.setOnClickListener(view -> {
            zoomedToSite = false;
            reload();
        });
        createAccountHolder.setOnClickListener(view -> {
            // The sign-up flow replaces this screen, so it is finished rather than left on the
            // back stack.
            startActivity(new Intent(this, SignupPhoneActivity.class));
            finish();
        });

        devLabel.setVisibility(View.GONE);


        peekHandler = new Handler();

        // Fades the pump panel out, moves it back down to a 10 dp bottom margin and fades it in
        // again, while the details pane fades out and then runs fadeOut. The flag is cleared right
        // away, so a map tap during the fade does not close the pane a second time.
        closeView.setOnClickListener(view -> {
            ViewUtils.applyFadeAnimation(false, pumpSelectionHolder, 200, () -> {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pumpSelectionHolder.getLayoutParams();
                params.bottomMargin = (int) ViewUtils.convertDpToPixel(10, SitesActivity.this);
                pumpSelectionHolder.setLayoutParams(params);
                ViewUtils.applyFadeAnimation(true, pumpSelectionHolder, 200);
            }, 0);

            ViewUtils.applyFadeAnimation(false, siteDetailsPane, 200, fadeOut, 0);
            displayingSiteDetails = false;
        });

        startFuelingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(getClass().getName(), "start fueling clicked");
                // The card acts only while the user is inside a site's radius; otherwise the tap
                // is only logged.
                if (siteInRange != null) {
                    openSite(siteInRange);
                }
            }
        });
        // Both stay hidden until onStart, the permission result or entering a site's range decides
        // whether to show them.
        profileSelector.setVisibility(View.GONE);
        pumpSelectionHolder.setVisibility(View.GONE);
        // Pins are scaled from dp sizes: the default pin to 40 x 40, the road, sea and air pins to
        // 50 x 40, and their big in-range variants to 100 x 90. Each resource is decoded again
        // before each scaling step.
        Bitmap pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fuel_pin_new);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(40, this), (int) ViewUtils.convertDpToPixel(40, this), pinBitmap);
        pinDescriptor = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        Bitmap carBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_car);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(50, this), (int) ViewUtils.convertDpToPixel(40, this), carBitmap);
        pinDescriptorRoad = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        Bitmap boatBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_boat);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(50, this), (int) ViewUtils.convertDpToPixel(40, this), boatBitmap);
        pinDescriptorSea = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        Bitmap planeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_plane);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(50, this), (int) ViewUtils.convertDpToPixel(40, this), planeBitmap);
        pinDescriptorAir = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        carBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_car);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(100, this), (int) ViewUtils.convertDpToPixel(90, this), carBitmap);
        pinDescriptorRoadBig = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        boatBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_boat);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(100, this), (int) ViewUtils.convertDpToPixel(90, this), boatBitmap);
        pinDescriptorSeaBig = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        planeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_plane);
        resizedBitmap = BitmapUtils.scaleBitmap((int) ViewUtils.convertDpToPixel(100, this), (int) ViewUtils.convertDpToPixel(90, this), planeBitmap);
        pinDescriptorAirBig = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        // At this point mapView is not set yet, so this only stores the cached sites in siteData.
        // They are drawn later, when the map callback finds markersDistributed still false.
        distributeMarkers(siteData = prefs.getSites());

        locationProvider = UserLocationProvider.getInstance(this);

        findMeView.setOnClickListener(v -> permissionHandler.displayManualPermissionDialog(this, null));

        // Centres on the user at zoom 16. The tap does nothing until an accurate location exists
        // and the map is ready.
        mapLocationButton.setOnClickListener(v -> {
            if (userLocation != null && isMapReady()) {
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 16));
                mapView.animateCamera(update);
            }
        });
        // The button stays hidden until the user first moves the map by gesture; see the
        // camera-move-started listener.
        mapLocationButton.setVisibility(View.GONE);
        titleWrapper.measure(0, 0);

        // Acts only once all 6 characters are in. The code is matched against every cached site
        // from prefs, not the profile-filtered siteData, so a site hidden from the map can still
        // be opened by its code. A miss shows a toast and resets the input.
        fcCodeView.setOnCodeEntered(() -> {
            String code = fcCodeView.getCode();
            if (code.length() == 6) {
                Optional<FuelSite> optSite = FluentIterable.from(prefs.getSites())
                        .firstMatch(site -> code.equals(site.getSiteCode()));

                if (optSite.isPresent()) {
                    openSite(optSite.get());
                } else {
                    Toast.makeText(this, R.string.sites_code_not_found, Toast.LENGTH_SHORT).show();
                    hideKeyboard();
                    fcCodeView.clearInputs();
                }

                Log.e(getClass().getName(), "otp entered: " + code);
            }
        });
        fcCodeView.setOnCodeChanged(() -> {
        });

    }

    /**
     * Shows the big in-range marker only for siteInRange and the normal marker for every other
     * site. Sites missing either marker are left as they are. With siteInRange null, every site
     * shows its normal marker.
     */
    void updateMapIcons() {
        for (FuelSite site : siteData) {
            if (site.getMapMarker() != null && site.getInRangeMapMarker() != null) {
                if (siteInRange != null && siteInRange.equals(site)) {
                    site.getInRangeMapMarker().setVisible(true);
                    site.getMapMarker().setVisible(false);
                } else {
                    site.getInRangeMapMarker().setVisible(false);
                    site.getMapMarker().setVisible(true);
                }
            }
        }
    }

    /**
     * currentHose defaults to 0 before the hose check. With no hoses, a toast is shown and nothing
     * opens. With no saved cards, the user is sent to add a card instead of selecting a pump. In
     * both cases the site travels serialized under the "site" extra.
     */
    private void openSite(FuelSite site) {
        if (site.currentHose == null) {
            site.currentHose = 0;
        }
        if (site.getHoses() == null || site.getHoses().isEmpty()) {
            Toast.makeText(SitesActivity.this, R.string.sites_no_hose, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SelectPumpActivity.class);
        if (prefs.getCards().isEmpty()) {
            intent = new Intent(this, AddCardDetailsActivity.class);
        }
        intent.putExtra("site", site.serialize());
        startActivity(intent);

    }

    /**
     * Uses the payment profiles from the stored network info. When there are none, a single
     * placeholder named "No profiles" with uuid "1" is offered, so the selector is never empty.
     */
    private void updateProfileSelector() {
        profileSelector.setListener(this);

        NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
        List<PaymentProfile> paymentProfileList;
        if (networkInfo != null && networkInfo.getPaymentProfiles() != null && !networkInfo.getPaymentProfiles().isEmpty()) {
            paymentProfileList = networkInfo.getPaymentProfiles();
            profileSelector.setOptions(paymentProfileList);
        } else {
            paymentProfileList = new ArrayList<>();
            PaymentProfile placeholderProfile = new PaymentProfile();
            placeholderProfile.setName("No profiles");
            placeholderProfile.setUuid("1");
            paymentProfileList.add(placeholderProfile);
            profileSelector.setOptions(paymentProfileList);
        }
    }

    @Override
    public void onProfileSelected(PaymentProfile prof) {
        DriverProfile driverProfile = prefs.getDriverProfile();
        if (driverProfile != null) {

            // Vehicle types are created on demand so the contains, add and remove calls below
            // never meet null.
            if (driverProfile.getVehicleTypes() == null) {
                driverProfile.setVehicleTypes(new ArrayList<>());
            }

            if (driverProfile.getVehicleTypes().contains(prof.getUuid())) {
                driverProfile.getVehicleTypes().remove(prof.getUuid());
            } else {
                driverProfile.getVehicleTypes().add(prof.getUuid());
            }

            prefs.setDriverProfile(driverProfile);

        }


        new UpdateDefaultProfileTask().execute();

        loadSites();

        updateTransportTypeViews();
    }



    /**
     * Whether the UI is currently in in-range mode. segueToSiteMode shows or hides the pump panel
     * only when this value changes, so repeated location ticks do not replay the transition.
     */
    boolean currentSiteMode = false;

    /**
     * Only redraws the route. drawPathToClosestSite does nothing without a closest site and a user
     * location.
     */
    private void updateTransportTypeViews() {
        drawPathToClosestSite();
    }

    @Override
    protected void onStart() {
        super.onStart();
        selectedSite = null;
        closestSite = null;
        siteInRange = null;
        zoomedToSite = false;
        currentSiteMode = false;
        menuBar.markLocations();
        menuBar.setVisibility(prefs.getAuthToken() == null ? View.GONE : View.VISIBLE);
        if (prefs.getAuthToken() == null) {
            pumpSelectionHolder.setVisibility(View.GONE);
            createAccountHolder.setVisibility(View.VISIBLE);
            profileSelector.setVisibility(View.GONE);
        } else {
            profileSelector.setVisibility(View.VISIBLE);
            updateStartButtonLabel();
        }
        isPaused = false;
        mapFragmentHolder.post(() -> createMapFragmentIfNeeded());
        peekLocation();
        updateProfileSelector();
        loadSites();
        // The NoticeActivity is shown only when the running build is of this flavour and the
        // notice has not been shown yet.
        if (FlavourResourceProvider.AppFlavour.APP_IOR.getFlavourName().equals(BuildConfig.FLAVOR)) {
            // The notice is shown only to signed-in users who have not yet seen it. This method
            // does not set the shown flag.
            if (prefs.getAuthToken() != null) {
                if (!prefs.getShownFcNotice()) {
                    Intent intent = new Intent(this, NoticeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                    startActivity(intent);
                }
            }
        }
        // Runs before the map or location exist on a fresh start, in which case it does nothing.
        updateTransportTypeViews();

        updateMapIcons();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UserLocationProvider.TAG_CODE_PERMISSION_LOCATION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (mapView != null) {
                    mapView.setMyLocationEnabled(true);
                }
                locationProvider.addLocationListener(this);

                Location location = locationProvider.getCurrentLocation();
                if (location != null) {
                    onLocationChanged(location);
                }
                noGpsView.setVisibility(View.GONE);
                mapFragmentPlaceholder.setVisibility(View.GONE);
                profileSelector.setVisibility(View.VISIBLE);
            } else {
                if (prefs.getAuthToken() != null) {
                    noGpsView.setVisibility(View.VISIBLE);
                    mapFragmentPlaceholder.setVisibility(View.VISIBLE);
                    profileSelector.setVisibility(View.GONE);
                } else {
                    noGpsView.setVisibility(View.GONE);
                    mapFragmentPlaceholder.setVisibility(View.GONE);
                    profileSelector.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        isPaused = true;
        if (permissionHandler.canUseGps(this)) {
            locationProvider.removeLocationListener(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Polls the provider every 2000 ms while the activity is neither paused nor destroyed. Each
     * tick runs onLocationChanged even when the fix has not changed, which re-checks range and
     * closest site against the current site list.
     */
    private void peekLocation() {
        if (isDestroyed || isPaused) {
            return;
        }
        Location location = locationProvider.getCurrentLocation();
        if(location != null) {
            onLocationChanged(location);
        }
        peekHandler.postDelayed(() -> peekLocation(), 2000);
    }

    private void reload() {
        loadData();
    }

    /**
     * The idling counter goes up once here and comes down in calmIdlingResources when the site
     * load completes. Profile and site loads run side by side.
     */
    private void loadData() {
        getIdlingResource().increment();
        loadProfile();
        loadSites();
    }

    private void loadProfile() {
        new CommonTasks.LoadProfileAndCardsTask(this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {
                setLoading(true, false);
            }

            @Override
            public void onPostExecute(Object result) {
                setLoading(false, false);
                // The start label depends on the number of saved cards, which this task may have
                // changed.
                updateStartButtonLabel();
            }
        }).execute();
    }

    /**
     * UpdateNetworkInfoTask is started but not awaited, so profile options may refresh after the
     * sites do. Before the load, selection, the details pane and the pulse are cleared, and
     * gettingSites blocks range updates until the result arrives.
     */
    private void loadSites() {
        new CommonTasks.UpdateNetworkInfoTask(this).execute();
        new CommonTasks.GetSitesTask(this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {
                gettingSites = true;
                closestSite = null;
                selectedSite = null;
                fadeOut.run();
                stopAnimators();
                setLoading(true, false);
            }

            @Override
            public void onPostExecute(Object result) {
                // A null result leaves fullSiteData null and siteData empty; onLocationChanged
                // then returns early.
                fullSiteData = (List<FuelSite>) result;
                setLoading(false, false);
                updateProfileSelector();
                gettingSites = false;
                siteData = new ArrayList<>();
                // Without a driver profile, every site is shown.
                DriverProfile driverProfile = prefs.getDriverProfile();
                if (driverProfile != null) {
                    if (fullSiteData != null) {
                        // With a driver profile, only sites whose payment profile uuid is among
                        // the driver's vehicle types are shown; without vehicle types or a
                        // payment profile, none is.
                        Collection<FuelSite> filteredList = Collections2.filter(fullSiteData, input -> driverProfile.getVehicleTypes() != null
                                && input.paymentProfile != null && driverProfile.getVehicleTypes().contains(input.paymentProfile.getUuid()));
                        siteData.addAll(filteredList);
                    }
                } else {
                    if (fullSiteData != null) {
                        siteData.addAll(fullSiteData);
                    }
                }
                // After 1900 ms the current fix is applied again, so distances, range and the
                // closest site are computed against the new list once markers are drawn.
                distributeMarkers(siteData);
                if(permissionHandler.canUseGps(SitesActivity.this)) {
                    siteDetailsPane.postDelayed(() -> {
                        Location location = locationProvider.getCurrentLocation();
                        if(location != null) {
                            onLocationChanged(location);
                        }
                    }, 1900);
                }
                calmIdlingResources();
            }
        }, null).execute();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        reload();
    }

    /**
     * The fragment is created once per activity instance. commitAllowingStateLoss avoids an
     * exception when the commit happens after the state has been saved. setUpMapIfNeeded runs on
     * every call and again from onViewCreated, and each run registers another map callback and
     * layout listener.
     */
    private void createMapFragmentIfNeeded() {
        if (mapFragment == null) {
            mapLayoutReady = false;
            mapFragment = ExtendedMapFragment.newInstance(new GoogleMapOptions()
                    .mapToolbarEnabled(true)
                    .compassEnabled(true)
                    .zOrderOnTop(false)
            );

            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(mapFragmentHolder.getId(), mapFragment, "MapFragment");
                transaction.commitAllowingStateLoss();
            }
        }
        setUpMapIfNeeded();
    }

    /**
     * True while the details pane is open. Map taps close it only when this is set.
     */
    boolean displayingSiteDetails;

    /**
     * Fills and fades in the details pane for a site. The distance is given in metres and shown as
     * a whole number of km, or miles under the imperial locale. For example, 2600 m gives "3" km,
     * or 2.6 / 1.609344 = 1.62, shown as "2" miles. The logo loads asynchronously when present.
     */
    private void showSiteInfo(FuelSite site) {
        displayingSiteDetails = true;
        String siteDistanceText = getString(R.string.site_distance);
        if (site.getNetworkLogo() != null) {
            new CommonTasks.LoadSiteImage(site.getNetworkLogo(), new CommonTasks.CommonTaskListener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(Object result) {
                    if (result != null) {
                        Bitmap b = (Bitmap) result;
                        siteLogoView.setImageBitmap(b);
                    }
                }
            }, false).execute();
        }

        // The location line is hidden rather than left empty when the site has none.
        if (site.getLocation() != null) {
            siteLocationView.setVisibility(View.VISIBLE);
            siteLocationView.setText(site.getLocation());
        } else {
            siteLocationView.setVisibility(View.GONE);
        }
        siteFuelProviderView.setText(site.getFuelProvider());
        String siteLabel;
        if (site.distance != null) {

            DecimalFormat df = new DecimalFormat("#");
            Double d = site.distance.doubleValue();
            d = d / 1000;
            if(UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                d = d / 1.609344;
                siteLabel = df.format(d) + " " + getString(R.string.site_distance_imperial);
            } else {
                siteLabel = df.format(d) + " " + siteDistanceText;
            }

        } else {
            // Without a computed distance, a question mark stands in for the number.
            siteLabel = "? " + siteDistanceText;
        }

        siteDetailsPane.setVisibility(View.VISIBLE);
        productsTableView.removeAllViews();
        navDistanceView.setText(siteLabel);

        detailsLayoutClosest.setVisibility(View.VISIBLE);
        closestSiteNameView.setText(site.getName());
        ViewUtils.applyFadeAnimation(true, pumpSelectionHolder, 200);

        // Raises the pump panel to a 160 dp bottom margin so it sits above the details pane. The
        // close button and map taps lower it back to 10 dp.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pumpSelectionHolder.getLayoutParams();
        params.bottomMargin = (int) ViewUtils.convertDpToPixel(160, SitesActivity.this);
        pumpSelectionHolder.setLayoutParams(params);
        ViewUtils.applyFadeAnimation(true, siteDetailsPane, 200, null, 0.10f);

        productsTableScroll.setVisibility(site.getProducts() != null && site.getProducts().size() > 0 ? View.VISIBLE : View.GONE);
        productsTableEmptyView.setVisibility(site.getProducts() == null || site.getProducts().isEmpty() ? View.VISIBLE : View.GONE);

        detailsNavHolder.setOnClickListener(v -> {
            // Opens turn-by-turn navigation to the site's coordinates in the maps app package. If
            // that app is not installed, startActivity throws ActivityNotFoundException and a
            // toast is shown instead.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + site.getLatitude() + "," + site.getLongitude());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(mapIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.nav_no_app, Toast.LENGTH_LONG).show();
            }
        });
        if (site.getProducts() != null) {
            // Without network info, the pane stays open with an empty product table, and the nav
            // button styling below is not applied.
            if (prefs.getNetworkInfo() == null) {
                Toast.makeText(this, getString(R.string.sites_no_ni), Toast.LENGTH_SHORT).show();
                return;
            }
            // Lays products out two per TableRow: an even index starts a new row. For example,
            // three products give rows [p0, p1] and [p2].
            int i = 0;
                TableRow row = null;
            for (SiteProduct sp : site.getProducts()) {
                if (i % 2 == 0) {
                    row = new TableRow(SitesActivity.this);
                    productsTableView.addView(row);
                }
                View v = getLayoutInflater().inflate(R.layout.view_product, null);
                FCTextView productNameView = v.findViewById(R.id.productNameView);
                FCTextView productPriceView = v.findViewById(R.id.productPriceView);
                View productBarView = v.findViewById(R.id.productBarView);
                // The colour comes from the product code and colour, then each label may switch to
                // a contrasting colour. The bar takes the name's final text colour, so it matches
                // what is shown.
                int color = ColorUtils.resolveColor(sp.getProductCode(), sp.getProductColour());
                productNameView.setTextColor(color);
                productNameView.useContrastColorIfNecessary();
                productPriceView.setTextColor(color);
                productPriceView.useContrastColorIfNecessary();
                productBarView.setBackgroundColor(productNameView.getCurrentTextColor());
                productNameView.setText(sp.getProductName());
                productPriceView.setText(sp.getPriceDisplay() + " cpl");
                row.addView(v);
                i++;
            }
        }
        // When the site shown is the one the user is already inside, the navigate button is greyed
        // and disabled; for any other site it is enabled.
        if (site.equals(siteInRange)) {
            navDistanceView.setTextColor(Color.parseColor("#B4B4B4"));
            navIconView.setImageResource(R.drawable.directions_off);
            detailsNavHolder.setBackgroundColor(Color.parseColor("#22B4B4B4"));
            detailsNavHolder.setEnabled(false);
        } else {
            navDistanceView.setTextColor(Color.parseColor("#00D1CC"));
            navIconView.setImageResource(R.drawable.directions_on);
            detailsNavHolder.setBackgroundColor(Color.parseColor("#2200D1CC"));
            detailsNavHolder.setEnabled(true);
        }

    }

    /**
     * Cancels the rotation animators, then swaps the pulsing selected marker back to a normal pin.
     * The new pin replaces getMapMarker, whose earlier small marker is removed from the map.
     */
    private void stopAnimators() {
        if (animators != null) {
            for (ValueAnimator va : animators) {
                va.cancel();
            }
            animators.clear();
        }
        if (animatedSite != null && animatedSite.getSelectedMapMarker() != null) {
            // Icon 2 selects the Air pin, 1 the Sea pin and 0 the Road pin. Any other value, or no
            // payment profile, keeps the default pin.
            BitmapDescriptor descriptor = pinDescriptor;
            if (animatedSite.getPaymentProfile() != null) {
                if (animatedSite.getPaymentProfile().getIcon() == 2) {
                    descriptor = pinDescriptorAir;
                } else if (animatedSite.getPaymentProfile().getIcon() == 1) {
                    descriptor = pinDescriptorSea;
                } else if (animatedSite.getPaymentProfile().getIcon() == 0) {
                    descriptor = pinDescriptorRoad;
                }
            }
            // The position is read from the current map marker before both markers are removed, so
            // this relies on animatedSite still having a map marker and on mapView being set.
            MarkerOptions options = new MarkerOptions().position(
                    animatedSite.getMapMarker().getPosition()).anchor(0.5f, 0.5f)
                    .icon(descriptor);
            animatedSite.getSelectedMapMarker().remove();
            animatedSite.getMapMarker().remove();
            Marker marker = mapView.addMarker(options);
            marker.setTag(animatedSite);
            animatedSite.setMapMarker(marker);
            animatedSite.setSelectedMapMarker(null);
            animatedSite = null;
        }
    }

    /**
     * Does nothing until the map is ready. It always stops any earlier pulse first, and a null
     * site only stops it. The posted work reads the animatedSite field rather than the parameter,
     * so a later call made before it runs decides which site is drawn.
     */
    private void animateMarkers(FuelSite site) {
        if (isMapReady()) {
            stopAnimators();
            animatedSite = site;
            if (site == null) {
                return;
            }
            if (site.getMapMarker() != null) {
                new Handler().postDelayed(() -> {

                    // The range bitmap is resized for the current zoom before the pulsing marker
                    // is added, so the marker covers the site's radius.
                    updateCurrentStateSelectedDescriptor();

                    MarkerOptions options = new MarkerOptions().position(
                            animatedSite.getMapMarker().getPosition()).anchor(0.5f, 0.5f).icon(closestPinDescriptor);
                    Marker marker = mapView.addMarker(options);
                    marker.setTag(animatedSite);
                    if (animatedSite.getSelectedMapMarker() != null) {
                        animatedSite.getSelectedMapMarker().remove();
                    }
                    animatedSite.setSelectedMapMarker(marker);
                    // Rotates the range marker from 0 to 30 degrees over 2 s, restarting without
                    // end until stopAnimators cancels it.
                    ValueAnimator va = ValueAnimator.ofFloat(0, 30);
                    va.setDuration(2000);
                    va.setInterpolator(new LinearInterpolator());
                    va.setRepeatCount(ValueAnimator.INFINITE);
                    va.setRepeatMode(ValueAnimator.RESTART);
                    va.addUpdateListener(updatedAnimator -> {
                        Float rotation = (Float) updatedAnimator.getAnimatedValue();
                        animatedSite.getSelectedMapMarker().setRotation(rotation);
                    });
                    animators.add(va);
                    va.start();
                }, 1);

            }
        }
    }

    /**
     * Only the first registration's layout pass reloads, because the listener returns early once
     * mapLayoutReady is set. Each getMapAsync callback replaces the map listeners wholesale, so
     * repeated registrations do not stack handlers.
     */
    private void setUpMapIfNeeded() {
        if (mapFragment != null) {
            mapFragment.getMapAsync(googleMap -> {
                mapView = googleMap;
                // A tap on empty map closes an open details pane and clears both selectedSite and
                // closestSite. closestSiteChanged is set, so the next location result reframes the
                // camera for the nearest site.
                mapView.setOnMapClickListener(latLng -> {
                    if (displayingSiteDetails) {
                        ViewUtils.applyFadeAnimation(false, pumpSelectionHolder, 200, () -> {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pumpSelectionHolder.getLayoutParams();
                            params.bottomMargin = (int) ViewUtils.convertDpToPixel(10, SitesActivity.this);
                            pumpSelectionHolder.setLayoutParams(params);
                            ViewUtils.applyFadeAnimation(true, pumpSelectionHolder, 200);
                        }, 0);
                        ViewUtils.applyFadeAnimation(false, siteDetailsPane, 200, fadeOut, 0);
                        selectedSite = null;
                        closestSite = null;
                        closestSiteChanged = true;
                    }
                });
                mapView.setOnMarkerClickListener(marker -> {
                    // display sites details
                    if (marker.getTag() instanceof FuelSite && !Strings.isEmptyOrWhitespace(prefs.getAuthToken())) {
                        // Returning false below keeps the map's default marker-click behaviour.
                        // Taps are handled only for signed-in users on markers tagged with a
                        // FuelSite, and without network info only a toast is shown.
                        FuelSite site = (FuelSite) marker.getTag();
                        if (site == null) {
                            site = closestSite;
                        }
                        if (prefs.getNetworkInfo() == null) {
                            Toast.makeText(this, getString(R.string.sites_no_ni), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        selectedSite = site;
                        showSiteInfo(site);
                    }
                    return false;
                });

                // One second after the map is ready, the last known fix is applied with
                // closestSiteChanged forced, so the camera frames the route to the nearest site.
                if (permissionHandler.canUseGps(this)) {
                    Location lastKnownLocation = locationProvider.getCurrentLocation();
                    if (lastKnownLocation != null) {
                        mapFragmentHolder.postDelayed(() -> {
                            closestSiteChanged = true;
                            onLocationChanged(lastKnownLocation);
                        }, 1000);

                    }
                }

                // A raw JSON style resource is applied only when the system is in night mode.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    // night mode
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json);
                    mapView.setMapStyle(style);
                }
                // 45 dp of top padding keeps map content clear of the title bar. segueToSiteMode
                // later replaces it with bottom padding.
                mapView.setPadding(0, (int) ViewUtils.convertDpToPixel(45, this), 0, 0);
                mapView.getUiSettings().setCompassEnabled(false);
                if (permissionHandler.canUseGps(this)) {
                    mapView.setMyLocationEnabled(true);
                }
                mapView.getUiSettings().setMyLocationButtonEnabled(false);
                mapView.getUiSettings().setMapToolbarEnabled(true);
                mapView.getUiSettings().setZoomControlsEnabled(false);

                if (mapView == null) {
                    Toast.makeText(this, R.string.sites_load_map_error, Toast.LENGTH_SHORT).show();
                } else {
                    mapView.getUiSettings().setZoomControlsEnabled(false);
                    // Draws sites that arrived before the map was ready, such as the cached list
                    // from onCreate.
                    if (!markersDistributed) {
                        distributeMarkers(siteData);
                    }
                }
                if (mapView != null) {
                    mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // When the camera changes while a pulse is active, the range marker is
                            // rebuilt at the new zoom so it still spans the site's radius, and the
                            // pulse is restarted through animateMarkers.
                            if (animatedSite != null && isMapReady()) {
                                updateCurrentStateSelectedDescriptor();
                                LatLng center = new LatLng(animatedSite.getLatitude(), animatedSite.getLongitude());
                                MarkerOptions options = new MarkerOptions().position(
                                        center).anchor(0.5f, 0.5f).icon(closestPinDescriptor);
                                if (animatedSite.getSelectedMapMarker() != null) {
                                    animatedSite.getSelectedMapMarker().remove();
                                }
                                Marker marker = mapView.addMarker(options);
                                marker.setTag(animatedSite);
                                animatedSite.setSelectedMapMarker(marker);
                                animateMarkers(animatedSite);
                            }
                        }
                    });

                    mapView.setOnCameraMoveStartedListener(reason -> {
                        // Only a user gesture reveals the my-location button; camera moves made by
                        // the code do not.
                        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                            // The user gestured on the map.
                            if (mapLocationButton.getVisibility() != View.VISIBLE) {
                                mapLocationButton.setVisibility(View.VISIBLE);
                                ViewUtils.applyFadeAnimation(true, mapLocationButton, 400, null, 0.1f);
                            }
                        }
                    });
                    mapView.setOnCameraMoveListener(() -> {
                        mapRegionAnimating = true;
                    });
                    mapView.setOnCameraIdleListener(() -> {
                        mapRegionAnimating = false;
                    });
                }


                // Location updates start only with GPS permission. When the user skipped location
                // without permission, the map works without tracking. Otherwise, the user is sent
                // to EnableLocationActivity.
                if (locationSkipped || (permissionHandler.canUseGps(this)
                        && permissionHandler.isDeviceGpsModuleOn(this))) {
                    if (permissionHandler.canUseGps(this)) {
                        locationProvider.addLocationListener(this);

                        Location locationInfo = locationProvider.getCurrentLocation();
                        if (locationInfo != null) {
                            onLocationChanged(locationInfo);
                        }
                        noGpsView.setVisibility(View.GONE);
                        mapFragmentPlaceholder.setVisibility(View.GONE);
                        if (prefs.getDriverProfile() != null) {
                            profileSelector.setVisibility(View.VISIBLE);
                        }
                    }
                } else {

                    Intent intent = new Intent(this, EnableLocationActivity.class);
                    intent.putExtra(EnableLocationActivity.EXTRA_MAP_REQUEST, true);
                    startActivity(intent);
                }
            });

        }
        // On the first global layout after the fragment is created, this reloads profile and sites
        // and sets mapLayoutReady. Later layouts, and listeners added by repeated calls, return at
        // once.
        mapFragmentHolder.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (mapLayoutReady) {
                return;
            }
            reload();

            mapLayoutReady = true;
        });
    }

    /**
     * Rescales the range bitmap so the pulsing marker spans the site's radius at the current zoom.
     * The offset uses heading 90 (east), so the pixel difference in x is the radius in pixels, and
     * the bitmap side is twice that. Example: a 200 m radius that projects to 60 px gives a 120 x
     * 120 px icon. A zero or negative span falls back to 1 px (2 x 2 px), and a span past the
     * map's longer side is held there, so zooming far in does not grow the bitmap without end.
     */
    private void updateCurrentStateSelectedDescriptor() {
        if (animatedSite == null) {
            return;
        }
        // Reads the map projection, so it requires mapView to be set. Callers reach it only after
        // isMapReady or a set animatedSite.
        LatLng center = new LatLng(animatedSite.getLatitude(), animatedSite.getLongitude());
        LatLng eastEdge = SphericalUtil.computeOffset(center, animatedSite.getRadius(), 90);
        Point centerPixel = mapView.getProjection().toScreenLocation(center);
        Point edgePixel = mapView.getProjection().toScreenLocation(eastEdge);
        float radiusPixels = edgePixel.x - centerPixel.x;
        Bitmap rangeBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.site_range2)).getBitmap();
        int clampedRadius = (int) Math.max(1, Math.min(radiusPixels, Math.max(mapFragmentHolder.getWidth(), mapFragmentHolder.getHeight())));
        closestPinDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(rangeBitmap, clampedRadius * 2, clampedRadius * 2, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
        loadData();


    }

    /**
     * Removes every circle, marker and polyline and resets insertion and route tracking, so
     * markers are added afresh and the next route is treated as the first. Sites keep references
     * to the markers that were removed.
     */
    public void clearMap() {
        if (mapView == null) {
            return;
        }
        mapView.clear();
        insertedSites.clear();
        currentLines = null;
        currentLineOptions = null;
        drawnFirstRoute = false;
        formerLocation = null;
    }

    /**
     * Set after the first distribution of a non-empty list. From then on, distributeMarkers no
     * longer fits the camera to all sites.
     */
    boolean markersDistributed;

    /**
     * Picks a zoom from the radius, at 16 for 500 m and one level out per doubling, minus 0.8. For
     * example, a 500 m radius gives 16 - 0 - 0.8 = 15.2, and 1000 m gives 14.2. A null site gives
     * -0.8.
     */
    double getZoomLevel(FuelSite site) {
        double zoomLevel = 0;
        if (site != null) {
            double radius = site.getRadius();
            double scale = radius / 500;
            zoomLevel = 16 - Math.log(scale) / Math.log(2);
        }
        return zoomLevel - 0.8f;
    }

    private void distributeMarkers(List<FuelSite> sites) {
        // The list is stored even when the map is not ready, so a later call from the map callback
        // can draw it.
        this.siteData = sites;
        if (siteData == null) {
            return;
        }
        if (!isMapReady()) {
            return;
        }
        clearMap();
        if (siteData.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (userLocation != null) {
                builder.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
            }
            for (FuelSite site : sites) {
                boolean isPublicSite = site.getPublicSite() != null && site.getPublicSite();
                // Sites without coordinates or a uid are skipped. A non-public site is drawn only
                // when it is the very object held in siteInRange.
                if (!site.hasCoords() || site.getUid() == null || (!isPublicSite && siteInRange != site)) {
                    continue;
                }

                builder.include(new LatLng(site.getLatitude(), site.getLongitude()));
                if (userLocation != null) {
                    float[] out = new float[1];
                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                            site.getLatitude(), site.getLongitude(), out);
                    site.distance = out[0];
                }
                insertMarker(site);
            }

            CameraUpdate update;
            try {
                // Fits all drawn sites and the user into the screen with 150 px padding, but only
                // on the first distribution. It is also skipped when a route is drawn, a site zoom
                // is active, a closest site exists, no user location exists, the user is in range
                // or the camera is moving. build throws when nothing was included, which the catch
                // logs.
                update = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 150);
                if (!markersDistributed) {
                    if (!drawnFirstRoute) {
                        if (!zoomedToSite) {
                            if (closestSite == null) {
                                if (userLocation != null) {
                                    if(siteInRange == null) {
                                        if(!mapRegionAnimating) {
                                            mapView.animateCamera(update);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error", e);
            }
            markersDistributed = true;
        }
    }

    /**
     * Idempotent per site through insertedSites, and does nothing without a map. It adds the range
     * circle in metres, a visible normal pin and a hidden big pin, tagging both pins with the site
     * so marker taps resolve it. The pin type follows the same icon codes as stopAnimators.
     */
    public void insertMarker(FuelSite site) {
        if (insertedSites.contains(site)) {
            return;
        }
        if (mapView == null) {
            return;
        }
        insertedSites.add(site);

        LatLng latLng = new LatLng(site.getLatitude(), site.getLongitude());
        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)
                .radius(site.getRadius()) // In meters
                .fillColor(Color.parseColor("#22297BD9"))
                .strokeColor(Color.parseColor("#55ffffff"))
                .strokeWidth(2);

        // Get back the mutable Circle
        Circle circle = mapView.addCircle(circleOptions);

        BitmapDescriptor descriptor = pinDescriptor;
        BitmapDescriptor descriptorBig = pinDescriptorBig;
        if (site.getPaymentProfile() != null) {
            if (site.getPaymentProfile().getIcon() == 2) {
                descriptor = pinDescriptorAir;
                descriptorBig = pinDescriptorAirBig;
            } else if (site.getPaymentProfile().getIcon() == 1) {
                descriptor = pinDescriptorSea;
                descriptorBig = pinDescriptorSeaBig;
            } else if (site.getPaymentProfile().getIcon() == 0) {
                descriptor = pinDescriptorRoad;
                descriptorBig = pinDescriptorRoadBig;
            }
        }
        MarkerOptions options = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(descriptor);
        MarkerOptions optionsBig = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(descriptorBig);
        Marker m = mapView.addMarker(options);
        m.setTag(site);
        m.hideInfoWindow();
        Marker mBig = mapView.addMarker(optionsBig);
        mBig.setTag(site);
        mBig.hideInfoWindow();
        mBig.setVisible(false);
        site.setMapMarker(m);
        site.setInRangeMapMarker(mBig);
        site.setCircle(circle);
    }

    /**
     * Both conditions are required: the map object from getMapAsync and the first layout pass,
     * which also triggered the initial reload.
     */
    private boolean isMapReady() {
        return mapView != null && mapLayoutReady;
    }

    /**
     * hideContent chooses the full overlay over the small progress bar. Every call in this class
     * passes false.
     */
    private void setLoading(boolean loading, boolean hideContent) {
        if (hideContent) {
            loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        } else {
            generalProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated() {
        setUpMapIfNeeded();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isMapReady()) {
            return;
        }
        if (location.getAccuracy() > 70.0f) {
            // we filter out locations that are bad and not accurate
            return;
        }
        userLocation = location;
        if (siteData == null || fullSiteData == null) {
            return;
        }
        float[] out = new float[1];
        List<FuelSite> sitesInRange = new ArrayList<>();
        List<FuelSite> filteredSitesInRange = new ArrayList<>();
        List<FuelSite> publicSites = new ArrayList<>();
        // This pass covers only the filtered siteData. It stores each site's distance, but nothing
        // reads filteredSitesInRange afterwards; closest-site selection uses only the public sites
        // collected into publicSites.
        for (FuelSite site : siteData) {
            if (!site.hasCoords()) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    site.getLatitude(), site.getLongitude(), out);
            site.distance = out[0];
            if (out[0] <= site.getRadius()) {
                filteredSitesInRange.add(site);
            }
            if (site.getPublicSite() != null && site.getPublicSite()) {
                publicSites.add(site);
            }
        }
        // Range is checked against the unfiltered site list, so a site hidden by the profile
        // filter still puts the user in range. For example, a user 80 m from a site with a 100 m
        // radius is in range.
        for (FuelSite site : fullSiteData) {
            if (!site.hasCoords()) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    site.getLatitude(), site.getLongitude(), out);
            site.distance = out[0];
            if (out[0] <= site.getRadius()) {
                sitesInRange.add(site);
            }
        }
        // The comparator boxes the float distance. Every site in publicSites has coordinates, so its
        // distance was just assigned by the loop above.
        Collections.sort(publicSites, (left, right) -> Float.valueOf(left.distance).compareTo(Float.valueOf(right.distance)));
        // The nearest public site becomes closestSite. A different uid, or no previous closest
        // site, marks it as changed so the camera and details update once.
        if (publicSites.size() > 0) {
            FuelSite nearest = publicSites.get(0);
            if(closestSite != null) {
                if(!closestSite.getUid().equals(nearest.getUid())) {
                    closestSiteChanged = true;
                }
            } else {
                closestSiteChanged = true;
            }
            this.closestSite = nearest;
        }
        // Inside a range, the nearest such site is drawn and, for signed-in users, becomes
        // siteInRange. closestSite is cleared and the pulse stopped, because range mode replaces
        // the route view. Outside every range, setNearestSite(null) runs even for signed-out
        // users.
        if (sitesInRange.size() > 0) {
            Collections.sort(sitesInRange, (left, right) -> Float.valueOf(left.distance).compareTo(Float.valueOf(right.distance)));
            FuelSite nearest = sitesInRange.get(0);

            insertMarker(nearest);
            if(prefs.getAuthToken() != null) {
                setNearestSite(nearest);
            }
            this.closestSite = null;
            stopAnimators();

        } else {
            setNearestSite(null);
        }
    }

    /**
     * Ignored while sites are loading. Leaving range animates only if the user was in range
     * before. Entering range is applied only if the camera has not already zoomed, and animates
     * only for a different site. siteInRange is updated after segueToSiteMode, which still sees
     * the previous value.
     */
    private void setNearestSite(FuelSite nearestSite) {
        if (gettingSites) {
            return;
        }

        if (nearestSite == null) {
            segueToSiteMode(false, this.siteInRange != null, nearestSite);
        } else {
            if(!zoomedToSite) {
                segueToSiteMode(true, !nearestSite.equals(this.siteInRange), nearestSite);
            }
        }
        this.siteInRange = nearestSite;
        updateMapIcons();
    }

    /**
     * Entering range zooms to the site at getZoomLevel with 100 dp of bottom padding, then, on the
     * first change of mode only, shows the pump panel, sets the title and opens the details after
     * 1 s. Otherwise, closest-site handling and the exit from range mode run instead.
     */
    private void segueToSiteMode(boolean inRange, boolean animate, FuelSite site) {
        if(isMapReady() && inRange && site != null) {
            zoomedToSite = true;
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(site.getLatitude(), site.getLongitude()), (float) getZoomLevel(site)));
            mapView.setPadding(0,0,0, (int) ViewUtils.convertDpToPixel(100, this));
            mapView.animateCamera(update);
        }
        if (inRange && site != null) {
            if (prefs.getAuthToken() != null) {

                if (currentSiteMode != inRange) {
                    currentSiteMode = inRange;

                    // we also do not add new markers for public sites
                    if (site.getPublicSite() == null || !site.getPublicSite()) {
                        insertMarker(site);
                    }
                    updateMapIcons();

                    pumpSelectionHolder.setVisibility(View.VISIBLE);
                    if (animate) {
                        pumpSelectionHolder.setAlpha(1.0f);
                        ViewUtils.applyFadeAnimation(true, pumpSelectionHolder, 400);
                    }

                    titleView.setText(site.getName());


                    pumpSelectionHolder.postDelayed(() -> {
                        showSiteInfo(site);

                    }, 1000);

                }
            }
        } else {
            // Uses the previous siteInRange, because setNearestSite has not updated it yet. A
            // non-public site's normal marker and circle are removed and it is forgotten, so
            // insertMarker can add it again on re-entry.
            if (siteInRange != null) {
                if (siteInRange.getPublicSite() == null || !siteInRange.getPublicSite()) {
                    siteInRange.getMapMarker().remove();
                    siteInRange.getCircle().remove();
                    insertedSites.remove(siteInRange);
                }
            }

            // Closest-site handling runs only for signed-in users who have not tapped a site. The
            // route is requested on every tick, but drawPathToClosestSite skips requests made
            // within 10 m of the last one.
            if(!inRange && this.closestSite != null && selectedSite == null && prefs.getAuthToken() != null) {
                if (userLocation != null) {
                    drawPathToClosestSite();
                }

                // Runs once per change of closest site: frames the user and the site, opens its
                // details, and starts the pulse 500 ms later if the site is still set.
                if(closestSiteChanged) {
                    closestSiteChanged = false;

                    // draw path to site
                    if (userLocation != null) {
                        drawPathToClosestSite();

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                        builder.include(new LatLng(this.closestSite.getLatitude(), this.closestSite.getLongitude()));

                        CameraUpdate update;
                        try {
                            update = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 150);
                            mapView.animateCamera(update);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Error", e);
                        }
                        float[] out = new float[1];

                        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                                this.closestSite.getLatitude(), this.closestSite.getLongitude(), out);
                        showSiteInfo(this.closestSite);
                        mapFragmentHolder.postDelayed(() -> {
                            if (this.closestSite != null) {
                                animateMarkers(this.closestSite);
                            }
                        }, 500);

                    }
                }
            }

            // Leaving range mode happens once per change: the zoom lock is released so a later
            // entry can zoom again, and the pump panel is hidden.
            if (currentSiteMode != inRange) {

                currentSiteMode = inRange;
                zoomedToSite = false;
                pumpSelectionHolder.setVisibility(View.GONE);
                updateMapIcons();
                if (animate) {
                    pumpSelectionHolder.setAlpha(1.0f);
                    ViewUtils.applyFadeAnimation(false, pumpSelectionHolder, 400, new Runnable() {
                        @Override
                        public void run() {
                            if (siteInRange == null) {

                                pumpSelectionHolder.setVisibility(View.GONE);
                            }
                        }
                    }, 0);
                }

            }

        }
    }

    /**
     * Skips the request when the provider's location is within 10 m of the last recorded one.
     * formerLocation is recorded only after the first route has been drawn, so early requests are
     * never skipped. The route starts at userLocation, while the skip check uses the provider's
     * location.
     */
    private void drawPathToClosestSite() {
        if (closestSite != null && userLocation != null) {
            Location location = locationProvider.getCurrentLocation();
            if(formerLocation != null && formerLocation.distanceTo(location) < 10) {
                return;
            }
            if(drawnFirstRoute) {
                formerLocation = location;
            }
            RouteHandler handler = new RouteHandler(new RouteHandler.RouteHandlerCallback() {
                @Override
                public void onRouteHandlerSuccess(PolylineOptions lineOptions) {
                    if (lineOptions == null) {
                        return;
                    }
                    if(!isMapReady()) {
                        return;
                    }
                    // A different route is added before the old polyline is removed, so the map
                    // never shows no route between the two steps.
                    if (currentLineOptions != null && !currentLineOptions.equals(lineOptions)) {
                        Polyline lines = mapView.addPolyline(lineOptions);
                        currentLines.remove();
                        currentLines = lines;
                    } else {
                        currentLines = mapView.addPolyline(lineOptions);
                    }

                    currentLineOptions = lineOptions;
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng latlng : currentLineOptions.getPoints()) {
                        builder.include(latlng);
                    }

                    LatLngBounds bounds = builder.build();
                    drawnFirstRoute = true;
                    // Fits the camera to every point of the route with 110 dp of padding. Failures
                    // are ignored, leaving any earlier route in place.
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, (int) ViewUtils.convertDpToPixel(110, SitesActivity.this));
                    mapView.animateCamera(update);
                }

                @Override
                public void onRouteHandlerFail(String errorMessage, int errorCode) {

                }
            });

            PaymentProfile paymentProfile = closestSite.getPaymentProfile();
            // Any icon code other than 0 or null is passed to the route request as the track flag;
            // code 0 and a missing icon are not.
            boolean isTrack = paymentProfile != null && paymentProfile.getIcon() != null && paymentProfile.getIcon() != 0;
            handler.startFindingPath(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), new LatLng(closestSite.getLatitude(), closestSite.getLongitude()), isTrack, SitesActivity.this);
        }
    }

    /**
     * Without saved cards, the start button asks the user to add one, matching openSite's redirect
     * to the card screen.
     */
    private void updateStartButtonLabel() {
        if (prefs.getCards().size() <= 0) {
            startFuellingLabel.setText(R.string.sites_add_payment_card);
        } else {
            startFuellingLabel.setText(R.string.sites_start_fueling);
        }
    }

    @Override
    public void onFragmentViewTouched(MotionEvent motionEvent) {

    }

    /**
     * The legacy LocationListener status and provider callbacks are not used; only
     * onLocationChanged drives this screen.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
