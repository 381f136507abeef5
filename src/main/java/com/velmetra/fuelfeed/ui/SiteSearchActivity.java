/*
 * Shows the driver a distance-sorted list of fuel sites and decides from live location fixes
 * whether the driver stands inside a site's radius, then opens pump selection or card entry for
 * that site. On start, cached sites and a network fetch both feed sortAndDisplaySites, which
 * filters fullSiteData by the driver's vehicle types into siteData and triggers onLocationChanged.
 * Each accepted fix then measures distances, picks the nearest in-range site and rebuilds the
 * adapter. The flags isPaused, canSortSitesInLocationChangedYet, forceRefresh and
 * launchedPurchaseWhileOnSite gate that handler. A sliding bottom panel shows discount results
 * passed in intent extras and new-discount notices, a banner thanks the user after a survey, and a
 * site-code entry screen covers drivers with no site in range.
 */
package com.velmetra.fuelfeed.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.services.FCFirebaseMessagingService;
import com.velmetra.fuelfeed.ui.adapter.SiteRecyclerAdapter;
import com.velmetra.fuelfeed.ui.controls.FCCodeInput;
import com.velmetra.fuelfeed.ui.controls.HandleContainer;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.fuelfeed.ui.controls.SurveyManagerControl;
import com.velmetra.hydip.wear.shared.common.PermissionHandler;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroupProduct;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.Survey;
import com.velmetra.hydip.wear.shared.network.messages.SurveyQuestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself with UserLocationProvider as the LocationListener, so fixes arrive through
 * onLocationChanged.
 */
public class SiteSearchActivity extends AbstractActivity implements LocationListener {

    /**
     * Checks both the app's location permission and whether the device GPS module is on, and asks
     * for the permission when needed.
     */
    private PermissionHandler permissionHandler = new PermissionHandler();
    MenuBarControl menuBar;
    FrameLayout mainFrame;
    FCCodeInput fcCodeView;
    TextView headerText1, headerText2, startFuellingLabel, siteListViewInfo, siteListViewEmptyView;
    View notAtSiteHeader, reloadCard, loadedView, searchingView, codeViewHolder, bottomHolder;
    RecyclerView siteRecyclerView;
    View confirmCard;
    View closeView;
    View handleOverlay;
    View rootView;
    View codeViewSubwrapper;
    View handleView;
    HandleContainer handleContainer;
    ViewGroup handleContainerContentView;

    View spinner;
    ValueAnimator spinnerAnimator;
    /**
     * Panel heights in dp for each kind of content. They are passed to
     * updateHandleDisplayerHeight, which adds a further offset to get the hidden translation.
     */
    static final int bottomHolderForDiscountHeightDP = 360;
    static final int bottomHolderForNewDiscountHeightDP = 280;
    static final int bottomHolderForNewDiscountAchievementHeightDP = 360;
    static final int bottomHolderForSurveyHeightDP = 500;
    TextView headerText3;
    ViewGroup surveyEndBottomHolder;
    ViewGroup surveyThankFullBackground;
    View surveyThankyouCloseView;
    /**
     * Root view height, read in a post() after the first layout pass so that it holds a real
     * measured value.
     */
    int codeHolderMeasuredHeight;
    ValueAnimator surveyFinAnimation;
    View extraHandlerCloseView;
    View extraProgressView;

    Location userLocation;
    SurveyManagerControl surveyControl;
    SiteRecyclerAdapter adapter;
    private UserLocationProvider locationProvider;
    /**
     * Starts as fullSiteData filtered by the driver's vehicle types. onLocationChanged then
     * replaces it with the public sites sorted by distance, and the adapter shows that list.
     */
    List<FuelSite> siteData;
    /**
     * Every site from the cache or the network, before filtering. onLocationChanged uses it to
     * find the site the driver is standing in.
     */
    List<FuelSite> fullSiteData;

    /**
     * Set in onPause and cleared in onResume. While true, onLocationChanged and peekLocation do
     * nothing.
     */
    boolean isPaused;
    boolean isDestroyed;
    /**
     * Makes the next location pass push a new list to the adapter even when the site order has not
     * changed. onLocationChanged clears it after pushing.
     */
    boolean forceRefresh;
    /**
     * Stays false until cached or network sites have been handed to sortAndDisplaySites. Until
     * then onLocationChanged stores the fix but skips all list work.
     */
    boolean canSortSitesInLocationChangedYet = false;
    boolean surveyFinShowing = false;
    private boolean launchingSurvey = false;
    int discountsToMock = 2;
    private boolean locationListenerSetUp = false;
    /**
     * Nearest site whose radius contains the driver, or null. The reload card opens it directly,
     * or shows code entry when it is null.
     */
    FuelSite siteInRange;
    /**
     * Set when a site is opened automatically. onLocationChanged ignores fixes until onResume
     * clears the flag, so the same site is not opened again in the meantime.
     */
    boolean launchedPurchaseWhileOnSite = false;
    /**
     * Set the first time a site is opened automatically. It is not reset in this class, so that
     * happens at most once per activity instance.
     */
    boolean launchedPromptToPurchase;
    /**
     * Static flag. When true, onStart no longer redirects to EnableLocationActivity if location is
     * unavailable.
     */
    public static boolean locationSkipped;
    /**
     * Int extra read by handleIntent: 1 shows the added layout, 2 the already layout, 3 to 5 the
     * error layout.
     */
    static final String EXTRA_DISCOUNT_CODE_RESULT = "extraDiscountCodeResult";
    Integer extraDiscountResponse;
    /**
     * Request code matched in onRequestPermissionsResult for the POST_NOTIFICATIONS request.
     */
    final static int CODE_PERMISSION_NOTIFICATIONS = 10;
    private static int DISCOUNT_CODE_RESULT    = 0;

    /**
     * Static, so all instances share one counter. Espresso treats the screen as busy while the
     * counter is above zero.
     */
    private static
    CountingIdlingResource idlingResource;

    public static
    CountingIdlingResource getIdlingResource(){
        // Created lazily on first use. The true argument turns on the library's debug logging of
        // count changes.
        if(idlingResource == null){
            idlingResource = new CountingIdlingResource(SiteSearchActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrements only while the counter is above zero. CountingIdlingResource throws if the count
     * goes negative, so an extra completion call stays harmless.
     */
    private
    void calmIdlingResources(){
        if(!getIdlingResource().isIdleNow())
            getIdlingResource().decrement();

    }

    @Override
    protected String getPageName() {
        return "SiteSearchPage";
    }

    /**
     * Binds every view, wires the bottom panel and code entry, starts the spinner and may push
     * vehicle selection. Last it handles any extras in the launching intent.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_site_search );

        locationProvider = UserLocationProvider.getInstance(this);

        menuBar                 = findViewById( R.id.menuBar );
        spinner                 = findViewById( R.id.spinner );
        mainFrame               = findViewById( R.id.mainFrame );
        fcCodeView              = findViewById( R.id.fcCodeView );
        headerText1             = findViewById( R.id.headerText1 );
        headerText2             = findViewById( R.id.headerText2 );
        headerText3             = findViewById( R.id.headerText3 );
        siteListViewInfo        = findViewById( R.id.siteListViewInfo );
        siteListViewEmptyView   = findViewById( R.id.siteListViewEmptyView );
        notAtSiteHeader         =    findViewById( R.id.notAtSiteHeader );
        reloadCard              =        findViewById( R.id.reloadCard );
        loadedView              =        findViewById( R.id.loadedView );
        searchingView           =        findViewById( R.id.searchingView );
        siteRecyclerView        = findViewById( R.id.siteRecyclerView );
        codeViewHolder          =        findViewById( R.id.codeViewHolder );
        confirmCard             =           findViewById( R.id.confirmCard );
        closeView               =             findViewById( R.id.closeView );
        rootView                =findViewById( R.id.rootView );
        startFuellingLabel      =findViewById( R.id.startFuellingLabel );
        codeViewSubwrapper      =      findViewById( R.id.codeViewSubwrapper );
        bottomHolder            =            findViewById( R.id.bottomHolder );
        handleOverlay           =           findViewById( R.id.handleOverlay );
        handleContainer         =   findViewById( R.id.handleContainer );
        handleView              =              findViewById( R.id.handleView );
        handleContainerContentView = findViewById( R.id.handleContainerContentView );
        extraHandlerCloseView           = findViewById( R.id.extraHandlerCloseView );
        surveyEndBottomHolder           = findViewById( R.id.surveyEndBottomHolder );
        surveyThankFullBackground       = findViewById( R.id.surveyThankFullBackground );
        surveyThankyouCloseView             =    findViewById( R.id.surveyThankyouCloseView );
        extraProgressView               = findViewById( R.id.extraProgressView );

        // HandleContainer slides panelView and reads handleView. updateHandleDisplayerHeight later
        // moves this same panelView.
        handleContainer.panelView = bottomHolder;
        handleContainer.handleView = handleView;

        /**
         * HANDLE OVERLAY ACTIONS
         */
        surveyThankyouCloseView.setOnClickListener( v ->{
            closeSurveyFin();
        });

        handleOverlay.setOnClickListener( v -> handleContainer.toggle() );

        extraHandlerCloseView.setOnClickListener( v-> handleContainer.toggle() );

        handleContainer.listener = new HandleContainer.HandleContainerListener() {
            @Override
            public void onTranslationPercentChanged(double yPercent) {
                // yPercent is the panel's share of its hidden offset, so 1 minus it is how far the
                // panel is open. For example, 0.25 gives an overlay alpha of 0.75 with the overlay
                // visible, and 1 gives 0, which sets the overlay to GONE so it stops catching
                // taps.
                double percent = 1 - yPercent;
                Log.e( "handleContainer", "onTranslationPercentChanged : "+ yPercent );
                if(percent > 0d){
                    if(handleOverlay.getVisibility() != View.VISIBLE) handleOverlay.setVisibility( View.VISIBLE );
                }else{
                    if(handleOverlay.getVisibility() != View.GONE) handleOverlay.setVisibility( View.GONE );
                }
                handleOverlay.setAlpha( (float)percent );
            }

            @Override
            public void onClosed() {
                // Every time the panel closes, another new-discount notice may be queued up.
                checkOutForNewDiscounts();
            }
        };

        // The panel's default hidden offset is 350dp. updateHandleDisplayerHeight later replaces it
        // to fit each kind of panel content.
        handleContainer.maxTranslation = ViewUtils.convertDpToPixel( 350, this );
        // The panel starts hidden with no overlay, so the first toggle() opens it.
        handleContainer.collapse();
        handleOverlay.setVisibility( View.GONE );

        // The code entry view starts detached. The reload card adds it back, and every path that
        // hides it removes it again. addView throws if the view already has a parent, so adds and
        // removes must stay paired.
        mainFrame.removeView( codeViewHolder );
        siteRecyclerView.setLayoutManager( new LinearLayoutManager( this ) );
        adapter = new SiteRecyclerAdapter( this );
        siteRecyclerView.setAdapter( adapter );

        // Tapping the confirm card runs the same check as finishing the code on the keypad.
        confirmCard.setOnClickListener( v -> onCodeEntered.run() );

        // Vehicles are needed when a profile exists but lists no vehicle types. Payments matter
        // when the network offers more than one payment profile. VehicleSelectionActivity opens
        // only when both hold.
        boolean needsVehicles   = prefs.getDriverProfile() != null && (prefs.getDriverProfile().getVehicleTypes() == null || prefs.getDriverProfile().getVehicleTypes().isEmpty());
        boolean needsPayments   = prefs.getNetworkInfo() != null && prefs.getNetworkInfo().getPaymentProfiles() != null && prefs.getNetworkInfo().getPaymentProfiles().size() > 1;

        // One full turn per second at constant speed, repeating without end. onDestroy cancels it
        // so the update listener stops touching the spinner.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration( 1000 ); //in milliseconds
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);

        animator.addUpdateListener(animation -> spinner.setRotation((Float) animation.getAnimatedValue()));
        animator.start();
        spinnerAnimator = animator;

        // Html.fromHtml renders the bold tags in the header.
        headerText2.setText( Html.fromHtml( "Fuelcharge only lets you pay for fuel when you are <b>at a station</b>" ) );

        if(needsVehicles && needsPayments){
            startActivity( new Intent( this, VehicleSelectionActivity.class ) );
        }

        // The empty view shows when the site list is empty, and tapping it opens vehicle
        // selection.
        siteListViewEmptyView.setOnClickListener( v-> startActivity( new Intent( this, VehicleSelectionActivity.class ) ) );

        // With no site in range, attaches the code entry, hides the list and menu bar, focuses and
        // clears the inputs, and fades the entry in over 300 ms. Otherwise it opens the nearest
        // in-range site at once.
        reloadCard.setOnClickListener( v -> {
            if(siteInRange == null){
                mainFrame.addView( codeViewHolder );
                codeViewHolder.setVisibility( View.VISIBLE );
                loadedView.setVisibility( View.GONE );
                menuBar.setVisibility( View.GONE );
                fcCodeView.customFocus();
                fcCodeView.clearInputs();

                ViewUtils.applyFadeAnimation( true, codeViewSubwrapper, 300, ()->{}, 0 );
            }else{
                openSite( siteInRange );
            }
        } );

        closeView.setOnClickListener( v -> closeCodeInputView() );


        // measure(0, 0) measures with unspecified size specs. The posted read runs after the next
        // layout pass.
        rootView.measure( 0, 0 );
        rootView.post( ()->{
            codeHolderMeasuredHeight = rootView.getMeasuredHeight();
        });

        fcCodeView.setOnCodeChanged( onCodeChanged );
        fcCodeView.setOnCodeEntered( onCodeEntered );

        // Handles discount extras on the launching intent. onNewIntent does the same for later
        // intents.
        handleIntent( getIntent() );
    }

    /**
     * Clears the panel so each popup adds its content to an empty container.
     */
    void hideDiscountPopupContents(){
        handleContainerContentView.removeAllViews();
    }

    /**
     * Sequence: shows the background, then on the next frame marks the banner showing, fades it in
     * and measures it. After 1000 ms it fades the background out over 200 ms and slides the banner
     * down by its own measured height over 900 ms. When the slide ends, the banner is closed.
     */
    void showSurveyFin(){
        surveyThankFullBackground.setVisibility( View.VISIBLE );

        surveyEndBottomHolder.post( () ->{
            surveyFinShowing = true;
            surveyEndBottomHolder.setVisibility( View.VISIBLE );

            ViewUtils.applyFadeAnimation( true, surveyEndBottomHolder, 0 );
            ViewUtils.applyFadeAnimation( true, surveyThankFullBackground, 0 );
            surveyThankFullBackground.setVisibility( View.GONE );
            surveyEndBottomHolder.measure( 0, 0 );

            surveyEndBottomHolder.postDelayed( () ->{
                ViewUtils.applyFadeAnimation( false, surveyThankFullBackground, 200 );

                // Slides from 0 to the measured height, which moves the banner down by exactly its
                // own height.
                surveyFinAnimation = ValueAnimator.ofFloat( 0, surveyEndBottomHolder.getMeasuredHeight() );
                surveyFinAnimation.setDuration( 900 );
                surveyFinAnimation.addUpdateListener( animation -> {
                    Float f = (Float) animation.getAnimatedValue();
                    surveyEndBottomHolder.setTranslationY( f );
                } );

                surveyFinAnimation.setInterpolator( new AccelerateDecelerateInterpolator() );
                surveyFinAnimation.addListener( new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removes this listener first, so the end() call inside closeSurveyFin
                        // cannot deliver this callback again and recurse.
                        surveyFinAnimation.removeListener( this );
                        closeSurveyFin();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                } );

                surveyFinAnimation.start();
            } , 1000 );
        } );
    }

    /**
     * Both the close button and the animation end call this. The showing flag makes the second
     * call return early. Any running slide is ended and dropped, then the banner fades out over
     * 300 ms and becomes GONE.
     */
    void closeSurveyFin(){
        if(!surveyFinShowing) return;
        if(surveyFinAnimation != null){
            surveyFinAnimation.end();
            surveyFinAnimation = null;
        }
        ViewUtils.applyFadeAnimation( false, surveyEndBottomHolder, 300, ()->surveyEndBottomHolder.setVisibility( View.GONE ), 0 );
        surveyFinShowing = false;
    }

    //called from onCreate and onNewIntent, for handling extras
    void handleIntent(Intent intent){
        // With a result extra, the panel is set to 360 dp with a 30 dp extra offset, so it hides
        // at 390 dp, and the matching layout is added. A code outside 1 to 5 adds no layout, but
        // the empty panel still opens.
        if(intent.hasExtra( EXTRA_DISCOUNT_CODE_RESULT )){

            hideDiscountPopupContents();
            updateHandleDisplayerHeight( bottomHolderForDiscountHeightDP, 30 );

            extraDiscountResponse = intent.getIntExtra( EXTRA_DISCOUNT_CODE_RESULT, 0 );

            if(extraDiscountResponse == 1){
                View content = LayoutInflater.from( this ).inflate( R.layout.discount_content_added, null );
                handleContainerContentView.addView( content );
            }else if(extraDiscountResponse == 2){
                View content = LayoutInflater.from( this ).inflate( R.layout.discount_content_already, null );
                handleContainerContentView.addView( content );
            }else if(extraDiscountResponse == 3 || extraDiscountResponse == 4 ||
                        extraDiscountResponse == 5){
                View content = LayoutInflater.from( this ).inflate( R.layout.discount_content_error, null );
                handleContainerContentView.addView( content );
            }

            // Puts the close view back at its resting place and shows the handle. The new-discount
            // popup lifts the close view and hides the handle instead.
            extraHandlerCloseView.setTranslationY( 0 );
            handleView.setVisibility( View.VISIBLE );
            handleContainer.toggle();
        }else{
            // Without a result extra, new discounts are checked only when both service mode and
            // showcase mode are on.
            if(prefs.getServiceMode() && prefs.getShowcaseMode()){
                checkOutForNewDiscounts();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // showSurvey starts SurveyActivity with this request code. A completed survey shows the
        // thank-you banner.
        if(requestCode == SurveyActivity.REQUEST_CODE && resultCode == RESULT_OK){
            showSurveyFin();
        }
    }

    /**
     * Builds the new-discount popup 1800 ms later. Height is 280 dp, or 360 dp for an achievement,
     * plus 29 dp per product. For example, a plain group with 3 products gives 280 + 87 = 367 dp,
     * and the panel hides at 397 dp.
     */
    void checkOutForNewDiscounts(){
        DiscountGroup dg = getNextNewDiscount();

        if(dg != null){
            int discountCounts = dg.getProductDiscounts() != null ? dg.getProductDiscounts().size() : 0;

            int heightDPs = (dg.isAchievement() ? bottomHolderForNewDiscountAchievementHeightDP : bottomHolderForNewDiscountHeightDP) + discountCounts * 29;
            rootView.postDelayed( ()->{

                hideDiscountPopupContents();

                View content = LayoutInflater.from( this ).inflate( R.layout.discount_content_new, null );
                handleContainerContentView.addView( content );
                updateHandleDisplayerHeight( heightDPs, 30 );

                TextView newDiscountInfo                     = content.findViewById( R.id.newDiscountInfo );
                TextView newDiscountInstructions             = content.findViewById( R.id.newDiscountInstructions );
                TextView newDiscountExpiration               = content.findViewById( R.id.newDiscountExpiration );
                ViewGroup newDiscountProductHolder           = content.findViewById( R.id.newDiscountProductHolder );
                TextView newDiscountWelcome                 = content.findViewById( R.id.newDiscountWelcome );

                if(dg.isAchievement()){
                    newDiscountWelcome.setText( "Welcome to Fuelcharge!" );
                    newDiscountInfo.setText( "New customer offer just for you." );
                    newDiscountInstructions.setVisibility( View.VISIBLE );
                    newDiscountInstructions.setText( dg.getPromptLabel() );
                }else{
                    newDiscountWelcome.setText( "Good News!" );
                    newDiscountInfo.setText( "You have new discounts available" );
                    newDiscountInstructions.setVisibility( View.GONE );
                }

                // The expiry date is shown exactly as the group supplies it.
                newDiscountExpiration.setText( "Expires "+dg.getExpiryDate() );


                // Clears old product rows, so reopening does not add duplicates.
                newDiscountProductHolder.removeAllViews();

                for(DiscountGroupProduct product : dg.getProductDiscounts()){
                    View productContainer = LayoutInflater.from( this ).inflate( R.layout.adapter_discount_product_notification, null );
                    newDiscountProductHolder.addView( productContainer );

                    ImageView disProductDot = productContainer.findViewById( R.id.disProductDot );
                    TextView disProductName = productContainer.findViewById( R.id.disProductName );
                    TextView disProductDescription = productContainer.findViewById( R.id.disProductDescription );
                    int color;
                    // resolveProductColor throws IllegalArgumentException for a colour it cannot
                    // parse. That product's dot then falls back to black.
                    try {
                        color = product.resolveProductColor();
                    }catch(IllegalArgumentException e){
                        Log.e( getClass().getName(), "Wrong backend color !", e );
                        color = Color.BLACK;
                    }
                    disProductDot.setColorFilter( color );
                    disProductName.setText( product.getProductLabel() );
                    // Product descriptions are rendered as HTML.
                    disProductDescription.setText( Html.fromHtml( product.getDescription() ) );
                }

                // Lifts the close view by 5 dp and hides the handle. INVISIBLE keeps the handle's
                // space in the layout.
                extraHandlerCloseView.setTranslationY( ViewUtils.convertDpToPixel( -5, this ) );
                handleView.setVisibility( View.INVISIBLE );

                handleContainer.toggle();
            } , 1800 );
        }
    }

    /**
     * Sets the panel's height to sizeInDP and its hidden offset to sizeInDP +
     * offsetTranslation, then moves the panel to that offset. The panel is therefore always
     * left fully hidden, and the caller must toggle() to show it.
     */
    void updateHandleDisplayerHeight(int sizeInDP, int offsetTranslation){
        ViewGroup.LayoutParams params = bottomHolder.getLayoutParams();
        params.height = (int) ViewUtils.convertDpToPixel( sizeInDP, this );
        bottomHolder.setLayoutParams( params );

        handleContainer.maxTranslation = ViewUtils.convertDpToPixel( sizeInDP + offsetTranslation, this );
        // Sets the hidden position directly, with no animation, so the panel jumps out of view
        // before the caller opens it.
        handleContainer.panelView.setTranslationY( handleContainer .maxTranslation );
    }


    /**
     * Only a survey launch gets the slide-in transition. The flag is cleared at once, so later
     * launches keep the default animation.
     */
    @Override
    public
    void startActivityForResult( @SuppressLint( "UnknownNullness" ) Intent intent, int requestCode ) {
        super.startActivityForResult( intent, requestCode );

        if(launchingSurvey) {
            overridePendingTransition( R.anim.slide_in_survey, R.anim.anim_static );
            launchingSurvey = false;
        }
    }

    /**
     * Fetches the survey off the main thread, then opens SurveyActivity after 800 ms with request
     * code SurveyActivity.REQUEST_CODE. Nothing opens if the response is not valid.
     */
    void showSurvey(FCFirebaseMessagingService.FCNotificationData data){
        new AsyncTaskEx<Void,Void,Void>(){
            WsHTTPResponse<Survey> response;

            @Override
            protected Void doInBackground( Void... voids ) {
               // Network call on the background thread. onPostExecute reads the result on the main
               // thread.
               response =  DataplicityServiceImpl.getInstance( SiteSearchActivity.this ).getSurvey( data.surveyId );
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid ) {
                super.onPostExecute( aVoid );
                if(response.isValid()){
                    Survey survey = response.getExpectedResponse();

                    // Each question resolves its validators before the survey is serialized into
                    // the intent.
                    for(SurveyQuestion question : survey.getQuestions()){
                        question.resolveValidators();
                        Log.e( getClass().getName(), "resolved validators" );
                    }
                    rootView.postDelayed( ()->{
                        if(survey != null){
                            launchingSurvey = true;
                            Intent i = new Intent( SiteSearchActivity.this, SurveyActivity.class );
                            // The survey travels as its serialized form under
                            // SurveyActivity.EXTRA_SURVEY.
                            i.putExtra( SurveyActivity.EXTRA_SURVEY, survey.serialize() );
                            startActivityForResult( i, SurveyActivity.REQUEST_CODE );
                        }
                    }, 800 );
                }

            }
        }.execute();
    }

    @Override
    protected
    void onNewIntent( Intent intent ){
        super.onNewIntent( intent );
        handleIntent( intent );
    }

    /**
     * Builds the accessibility description. replace("", " ") puts a space around every character,
     * so "123" becomes " 1 2 3 " and a screen reader speaks each digit separately.
     */
    Runnable onCodeChanged = ()->{
        fcCodeView.setContentDescription( "Site code input view. "+(fcCodeView.getCode().isEmpty() ? "Empty." : fcCodeView.getCode().replace( "", " " )) );
    };

    /**
     * Takes the first cached site whose code equals the entered code exactly. A match opens that
     * site and tears down the entry view. Otherwise the error is announced and shown.
     */
    Runnable onCodeEntered = ()->{
        String code = fcCodeView.getCode();

        // prefs.getSites() is searched here, not the filtered siteData, so a valid code works even
        // for sites hidden from the list.
        Optional<FuelSite> site = FluentIterable.from( prefs.getSites() ).firstMatch( s -> code.equals( s.getSiteCode() ) );

        if(site.isPresent()){
            openSite(site.get());
            codeViewHolder.setVisibility( View.GONE );
            loadedView.setVisibility( View.VISIBLE );
            mainFrame.removeView( codeViewHolder );
            fcCodeView.clearInputs();
            onCodeChanged.run();
        }else{
            fcCodeView.announceForAccessibility( "Wrong site code. Tap key backspace to clear." );
            fcCodeView.setContentDescription( "Site code input view. Wrong site code. Tap key backspace to clear." );
            fcCodeView.setError( true );
        }
        Log.e(getClass().getName(), "otp entered: "+code );
    };

    /**
     * Undoes what the reload card set up: hides the keyboard, clears input and error state,
     * restores the menu bar and list, and detaches the entry view.
     */
    void closeCodeInputView(){
        hideKeyboard();
        fcCodeView.clearInputs();
        fcCodeView.setError( false );
        menuBar.setVisibility( View.VISIBLE );
        codeViewHolder.setVisibility( View.GONE );
        loadedView.setVisibility( View.VISIBLE );
        mainFrame.removeView( codeViewHolder );
    }

    /**
     * Back closes the code entry first. Only when it is not showing does back leave the activity.
     */
    @Override
    public void onBackPressed(){
        if(codeViewHolder.getVisibility() == View.VISIBLE){
            closeCodeInputView();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Location grant: the activity registers for updates and passes any current fix straight to
     * onLocationChanged. Notification grant: it fetches the FCM token, which the listener sends to
     * the backend.
     */
    @Override
    public
    void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if(requestCode == UserLocationProvider.TAG_CODE_PERMISSION_LOCATION){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                locationProvider.addLocationListener( this );
                Location loc = locationProvider.getCurrentLocation();
                if(loc != null){
                    onLocationChanged( loc );
                }
            }
        }else if(requestCode == CODE_PERMISSION_NOTIFICATIONS){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e( getClass().getName(), "requestPermissionLauncher isGranted" );
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener( notificationGrantedListener );
            }
        }
    }


    /**
     * Returns early when the searching view already matches the request. Showing makes the
     * searching view visible and hides the list first, then fades. Hiding swaps the visibilities
     * in the fade's completion callback, after the 400 ms animation.
     */
    private void setLoading(boolean isLoading){
        if((searchingView.getVisibility() == View.VISIBLE) == isLoading)
            return;

        if(isLoading){
            searchingView.setVisibility( View.VISIBLE );
            loadedView.setVisibility( View.GONE );
        }

        ViewUtils.applyFadeAnimation( isLoading, searchingView, 400, ()->{} , 0 );
        ViewUtils.applyFadeAnimation( !isLoading, loadedView, 400, ()->{
            if(!isLoading){
                searchingView.setVisibility( View.GONE );
                loadedView.setVisibility( View.VISIBLE );
            }
        } , 0 );
    }

    @Override
    protected void onStart() {
        super.onStart();

        siteListViewEmptyView.setVisibility( View.GONE );
        // The searching message appears only while the adapter has no rows, so a known list is not
        // covered on each start.
        if(adapter == null || adapter.getItemCount() == 0){
            siteListViewInfo.setVisibility( View.VISIBLE );
            siteListViewInfo.setText( "Searching for location..." );
        }

        beginLoadingData();

        // The setup flag keeps repeated onStart calls from registering this listener more than
        // once.
        if(permissionHandler.canUseGps( this )){
            if(!locationListenerSetUp){
                locationListenerSetUp = true;
                locationProvider.addLocationListener( this );
                Location loc = locationProvider.getCurrentLocation();
                if(loc != null){
                    onLocationChanged( loc );
                }
            }
        }else{
            permissionHandler.request( this );
        }

        askNotificationPermission();

        peekLocation();

        // With no permission or GPS off, any earlier in-range site is forgotten.
        if(!permissionHandler.canUseGps( this ) || !permissionHandler.isDeviceGpsModuleOn( this )){
            siteInRange = null;
        }

        // The header is refreshed here only after a site has been opened automatically once.
        if(launchedPromptToPurchase){
            setOnSiteState( siteInRange != null );
        }

        // Redirects to EnableLocationActivity on every start while location is unavailable, unless
        // the user chose to skip.
        if(!locationSkipped){
            if(!permissionHandler.canUseGps( this ) || !permissionHandler.isDeviceGpsModuleOn( this ))
                startActivity( new Intent( this, EnableLocationActivity.class ) );
        }
    }

    /**
     * Detaches the code entry and hides the keyboard so the screen comes back in list mode.
     * isPaused then blocks location handling until onResume.
     */
    @Override
    protected void onPause(){
        super.onPause();

        codeViewHolder.setVisibility( View.GONE );
        loadedView.setVisibility( View.VISIBLE );
        mainFrame.removeView( codeViewHolder );
        menuBar.setVisibility( View.VISIBLE );

        hideKeyboard();

        isPaused = true;
    }

    /**
     * Failed token tasks are ignored. On success the FCM token is sent to the backend from a
     * background thread.
     */
    private OnCompleteListener notificationGrantedListener = new OnCompleteListener() {
        @Override
        public void onComplete(@NonNull Task task) {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new FCM registration token
            String token = (String) task.getResult();
            Log.e(getClass().getName(), "firebase onComplete token received");


            new AsyncTaskEx<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    DataplicityServiceImpl.getInstance( SiteSearchActivity.this ).addPushNotificationToken( token );
                    return null;
                }
            }.execute();
        }
    };

    /**
     * Does nothing below API 33. Granted: fetches the token. Rationale due: only logs. Otherwise:
     * requests the permission, and the answer arrives in onRequestPermissionsResult under
     * CODE_PERMISSION_NOTIFICATIONS.
     */
    private void askNotificationPermission() {
        // Only on API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.e( getClass().getName(), "askNotificationPermission granted" );
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(notificationGrantedListener);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.e( getClass().getName(), "askNotificationPermission shouldShowRequestPermissionRationale" );
            } else {

                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, CODE_PERMISSION_NOTIFICATIONS);
                Log.e( getClass().getName(), "askNotificationPermission requesting" );
            }
        }
    }

    /**
     * Clears the pause and auto-open guards, forces the next list rebuild and restores list mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        launchedPurchaseWhileOnSite = false;
        isPaused = false;
        forceRefresh = true;
        menuBar.setVisibility( View.VISIBLE );
        menuBar.markHome();

        codeViewHolder.setVisibility( View.GONE );
        loadedView.setVisibility( View.VISIBLE );
        mainFrame.removeView( codeViewHolder );

        // Takes the oldest pending push message, one per resume, and opens its survey.
        if(!FCFirebaseMessagingService.pushMessagesToResolve.isEmpty()){
            showSurvey(FCFirebaseMessagingService.pushMessagesToResolve.remove( 0 ));
        }
    }

    /**
     * Stops the spinner and unregisters from the provider, so no more fixes arrive after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        spinnerAnimator.cancel();
        locationProvider.removeLocationListener( this );
        super.onDestroy();
    }

    /**
     * Starts the network fetch, then counts one unit of work for Espresso and reads cached sites
     * off the main thread. A non-empty cache shows right away with a small progress view. An empty
     * cache shows the full loading view. The card load that follows releases the idling count when
     * it finishes.
     */
    private void beginLoadingData(){
        loadSites();
        getIdlingResource().increment();

        new AsyncTaskEx<Void,Void,Void>(){
            List<FuelSite> cachedSites;
            @Override
            protected Void doInBackground( Void... voids ) {
                cachedSites = prefs.getCachedMainPageSites();
                fullSiteData = prefs.getCachedMainPageSites();
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid ) {
                super.onPostExecute( aVoid );

                if(!cachedSites.isEmpty()){
                    extraProgressView.setVisibility( View.VISIBLE );
                    canSortSitesInLocationChangedYet = true;Log.e( getClass().getName(), "canSortSitesInLocationChangedYet : true" );
                    sortAndDisplaySites( cachedSites );
                    peekLocation();
                }else{
                    setLoading( true );
                }

                new CommonTasks.LoadCardsTask(SiteSearchActivity.this, new CommonTasks.CommonTaskListener() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute( Object result ) {
                        calmIdlingResources();
                    }
                }).execute();
            }
        }.execute();


    }

    /**
     * Network info is refreshed without a callback. The site list result replaces fullSiteData,
     * redraws the list, and hides both progress views.
     */
    private void loadSites(){
        new CommonTasks.UpdateNetworkInfoTask(SiteSearchActivity.this).execute();
        new CommonTasks.GetSitesTask(SiteSearchActivity.this, new CommonTasks.CommonTaskListener(){

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute( Object result ){
                canSortSitesInLocationChangedYet = true;
                Log.e( getClass().getName(), "canSortSitesInLocationChangedYet : true");
                fullSiteData = (List<FuelSite>) result;
                sortAndDisplaySites( fullSiteData );
                extraProgressView.setVisibility( View.GONE );
                setLoading( false );
                peekLocation();
            }
        }, null).execute();
    }

    /**
     * With no driver profile the activity finishes. Otherwise it keeps the sites from fullSiteData
     * whose payment profile uuid is among the driver's vehicle types. If fullSiteData or the
     * vehicle types are null, siteData is left as it was. Sites with no payment profile or uuid
     * are skipped.
     */
    private void sortAndDisplaySites(List<FuelSite> sites){
        DriverProfile driverProfile = prefs.getDriverProfile();

        if(driverProfile == null){
            finish();
            return;
        }

        if(fullSiteData != null && driverProfile.getVehicleTypes() != null){
            List<FuelSite> filtered = new ArrayList<>();
            for(FuelSite site : fullSiteData){
                if(site == null || site.paymentProfile == null || site.paymentProfile.getUuid() == null) continue;
                if(driverProfile.getVehicleTypes().contains( site.paymentProfile.getUuid() )){
                    filtered.add( site );
                }
            }
            siteData = new ArrayList<>();
            siteData.addAll( filtered );

        }

        // With GPS allowed, a current fix is replayed 10 ms later with forceRefresh set, so the
        // adapter gets the new list.
        if(permissionHandler.canUseGps( this ))
        loadedView.postDelayed( ()->{
            Location loc = locationProvider.getCurrentLocation();
            if(loc != null){
                forceRefresh = true;
                onLocationChanged( loc );
            }
        }, 10 );
    }

    /**
     * Pulls the provider's last fix on demand. It skips this while paused or after destruction.
     */
    private void peekLocation(){
        if(isDestroyed || isPaused) return;

        Location loc = locationProvider.getCurrentLocation();
        if(loc != null){
            onLocationChanged( loc );
        }
    }

    /**
     * Runs for every fix, pushed by the provider or replayed by this class. It computes each
     * site's distance, finds the nearest in-range site, may open it once, updates the header and
     * rebuilds the list when its order changes.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        if(isPaused || launchedPurchaseWhileOnSite) return;

        // Fixes with accuracy worse than 70 m are dropped. For example, a 45 m fix is used and an
        // 80 m fix is ignored.
        if(location.getAccuracy() > 70) return;
        userLocation = location;

        if(!canSortSitesInLocationChangedYet) return;

        if(siteData == null || fullSiteData == null) {
            siteListViewInfo.setText( "Couldn't load sites" );
            siteListViewInfo.setVisibility( View.VISIBLE );
            siteRecyclerView.setVisibility( View.INVISIBLE );
            return;
        }
        siteListViewInfo.setVisibility( View.GONE );
        siteRecyclerView.setVisibility( View.VISIBLE );

        float[] distance = new float[1];

        List<FuelSite> sitesInRangeForSuggestionsLabel = new ArrayList<>();
        List<FuelSite> sitesInRange = new ArrayList<>();
        List<FuelSite> publicSites = new ArrayList<>();
        // Distance is stored on the shared site objects. Public sites are collected here from
        // siteData, which holds the previous public list after the first rebuild.
        for(FuelSite site : siteData){
            if(!site.hasCoords()) continue;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), site.getLatitude(), site.getLongitude(), distance);
            site.distance = distance[0];
            if(distance[0] <= site.getRadius()){
                sitesInRangeForSuggestionsLabel.add( site );
            }
            if(site.getPublicSite() != null && site.getPublicSite() ){
                publicSites.add( site );
            }
        }

        // In-range checks cover every site, not just the listed ones. For example, a site with a
        // 100 m radius at 62.3 m counts as in range.
        for(FuelSite site : fullSiteData){
            if(!site.hasCoords()) continue;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), site.getLatitude(), site.getLongitude(), distance);
            site.distance = distance[0];
            if(distance[0] <= site.getRadius()){

                sitesInRange.add( site );
            }
        }

        Collections.sort( publicSites, (left, right) -> left.distance.compareTo( right.distance ) );
        Collections.sort( sitesInRange, (left, right) -> left.distance.compareTo( right.distance) );

        // A site counts as in range only with an auth token, at least one hit and the GPS module
        // on. The nearest hit wins after sorting.
        if(prefs.getAuthToken() != null && sitesInRange.size() > 0 && permissionHandler.isDeviceGpsModuleOn( this )){
            siteInRange = sitesInRange.get( 0 );
        }else{
            siteInRange = null;
        }

        // Opens the nearest site automatically the first time the driver is found inside one. The
        // second flag then blocks further fixes until onResume.
        if(!launchedPromptToPurchase && prefs.getAuthToken() != null && sitesInRange.size() > 0){
            launchedPromptToPurchase = true;
            launchedPurchaseWhileOnSite = true;
            openSite( siteInRange );
        }

        setOnSiteState( siteInRange != null );

        boolean listInvalidated = true;
        if(siteData != null){
            // Lists match only with equal size and the same uid at every index. An unchanged order
            // without forceRefresh leaves the adapter untouched.
            boolean sameLists = siteData.size() == publicSites.size();
            if(sameLists){
                int index = 0;
                for(FuelSite site : siteData){
                    if(!site.getUid().equals(publicSites.get( index ).getUid()))
                        sameLists = false;
                    index++;
                }
            }

            if(sameLists && !forceRefresh){
                listInvalidated = false;
            }
        }

        if(listInvalidated){
            siteData = publicSites;
            siteListViewEmptyView.setVisibility( siteData.isEmpty() ? View.VISIBLE : View.GONE );
            adapter.setData(siteData);
            forceRefresh = false;
        }
    }


    /**
     * Reads siteInRange's name when true, so callers set siteInRange before passing true.
     */
    private void setOnSiteState(boolean atSite){

        if(atSite){
            headerText1.setText( "You are at "+siteInRange.getName() );
            headerText2.setVisibility( View.GONE );
            headerText3.setVisibility( View.GONE );
            startFuellingLabel.setText( "Buy fuel" );
        }else{
            headerText2.setVisibility( View.VISIBLE );
            headerText3.setVisibility( View.VISIBLE );

            headerText1.setText( "You don’t seem to be at a station" );
            startFuellingLabel.setText( "I’m already at a station" );
        }

    }

    /**
     * Records the site as siteInRange even when it is null. With no saved cards the driver goes to
     * card entry first. Either screen receives the serialized site under the "site" key.
     */
    private void openSite(FuelSite site){
        siteInRange = site;
        if(site == null)
            return;

        Intent i = new Intent( SiteSearchActivity.this, SelectPumpActivity.class );
        if ( prefs.getCards().isEmpty() )
            i = new Intent( SiteSearchActivity.this, AddCardDetailsActivity.class );
        i.putExtra( "site", site.serialize() );
        startActivity( i );
    }

    DiscountGroup getNextNewDiscount(){
        return null;
    }

    /**
     * No-op LocationListener callbacks. Only location fixes matter to this screen.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(@NonNull String provider) {}

    @Override
    public void onProviderDisabled(@NonNull String provider) {}

}
