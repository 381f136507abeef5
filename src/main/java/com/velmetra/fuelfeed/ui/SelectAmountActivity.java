/*
 * Runs the screen where a driver picks how much to spend on the chosen pump's product, optionally
 * applies a discount, and then moves on to the review-order screen. onCreate decodes the site and
 * hose from intent extras given as JSON. It finds the matching site product, keeps a second
 * SiteProduct built from it as the price template, and wires up the views. onResume rebuilds the
 * discount pager from cached groups, refreshes those groups from the network in the background,
 * and redraws the tier grid. Selecting a discount rewrites selectedProduct's price from the
 * template, and every litres estimate reads that price. The custom amount lives in
 * currentCustomAmount, which validation, back handling, the tier task and goAhead all read and
 * write.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.controls.FCTextView;
import com.velmetra.fuelfeed.ui.controls.HandleContainer;
import com.velmetra.fuelfeed.ui.controls.LockableViewPager;
import com.velmetra.fuelfeed.ui.controls.SwipeDirection;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelHose;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PriceTierFC;
import com.velmetra.hydip.wear.shared.network.messages.ProductLimit;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SelectAmountActivity extends AbstractActivity {

    /**
     * Intent extra keys; each carries a JSON string that onCreate turns back into a FuelSite and a
     * FuelHose.
     */
    static public final String EXTRA_SITE = "extra_site";
    static public final String EXTRA_PUMP = "extra_pump";

    /**
     * Fragment argument keys. newInstance sets them, and DiscountFragment.onCreateView reads them
     * to learn the page index and whether the page is the trailing blank one.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_LAST_SECTION = "last_section";

    /**
     * Amount typed into the custom "Other" input, or null when none is held. While it is non-null,
     * the Other tile shows it and preset tiles are not highlighted from the profile.
     * validateCustomAmount sets it from the text and clears it on a limit or maximum error.
     */
    Double currentCustomAmount;

    FuelSite selectedSite;
    FuelHose selectedHose;
    String extraSelectedSite;
    String extraSelectedPump;
    /**
     * selectedProduct's price is lowered by the chosen discount, while the template's price is
     * never set here. Every repricing starts from the template, so switching between discounts
     * does not stack them.
     */
    SiteProduct selectedProduct;
    SiteProduct selectedProductTemplate;
    /**
     * Replaced by a new adapter each time loadCachedDiscountGroups finds cached groups;
     * pagerListener and getAdapterGroups always read the current one.
     */
    DiscountPagerAdapter discountAdapter;
    /**
     * Chosen discount, or null when none is chosen; it can also be the prompt group, which goAhead
     * does not forward.
     */
    private DiscountGroup selectedDiscountGroup;
    View continueCard;
    View backView;
    FCTextView productNameView;
    TextView costPerUnitView;
    TextView minChargeView;
    View loadingOverlay;
    View discountScrollHolder;
    HorizontalScrollView discountScroll;
    View discountLeftArrow;
    LinearLayout discountScrollContentLayout;
    View discountRightArrow;
    LockableViewPager discountViewPager;
    TextView discountTitle;
    View discountHolder;
    View discountInfoHolder;
    View discountArrow;
    TextView discountInfoLabel;
    /**
     * Returned by contentScroll's touch listener, so while it is true every touch is consumed and
     * the content cannot scroll.
     */
    boolean scrollingDisabled;
    ScrollView contentScroll;
    TextView tierInputErrorView;
    TextView tierInputCurrencyView;
    TextView tierInputAmountView;
    View tierInputHolder;
    FlexboxLayout tiersHolder;
    HandleContainer handleContainer;
    /**
     * Tiles per row in the tier grid; setItemBackground uses it to pick corner borders.
     */
    final int PRICE_TIER_ROW_ITEM_COUNT = 3;
    Double maxTierValue;
    EditText tierInputView;

    View headerPart;
    View topPart;
    View bottomPart;
    View mainRootView;

    View handleView;
    /**
     * Limit taken from the matching site product; when it or its remaining amount is null,
     * getRemainingLimit returns null and no limit checks apply.
     */
    ProductLimit productLimit;

    /**
     * Set the first time getRemainingLimit finds nothing remaining. That method runs on every
     * redraw and keystroke, so the flag keeps the dialog to one showing per activity instance.
     */
    boolean limitInfoDisplayed;

    /**
     * Returns the current adapter's own list, which includes the trailing prompt group when
     * loadCachedDiscountGroups built it.
     */
    public ArrayList<DiscountGroup> getAdapterGroups(){
        return discountAdapter.validGroups;
    }

    public DiscountGroup getSelectedDiscount(){
        return selectedDiscountGroup;
    }

    /**
     * After the base class handles the request, finishes this screen if its own class is among
     * those asked to close.
     */
    @Override
    public void requestCloseActivities(Class[] activities) {
        super.requestCloseActivities(activities);
        for (Class activityClass : activities) {
            if (getClass().equals(activityClass)) {
                finish();
            }
        }
    }

    @Override
    protected String getPageName() {
        return "SelectAmountPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_amount);
        // Both extras are JSON strings; a missing extra leaves its field null before it is parsed
        // below.
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_SITE)) {
                extraSelectedSite = getIntent().getExtras().getString(EXTRA_SITE);
            }
            if (getIntent().hasExtra(EXTRA_PUMP)) {
                extraSelectedPump = getIntent().getExtras().getString(EXTRA_PUMP);
            }
        }
        // onCreate continues straight into the product lookup on both decoded objects.
        selectedSite = FuelSite.fromJsonString(extraSelectedSite, FuelSite.class);
        selectedHose = FuelHose.fromJsonString(extraSelectedPump, FuelHose.class);
        //fetch product from site
        if (selectedHose.getProductCode() != null) {
            // Matches on the integer value of the product code. If several site products match,
            // the last one wins, and the template is built from that same product.
            for (SiteProduct siteProduct : selectedSite.getProducts()) {
                if (siteProduct.getProductCode() != null && siteProduct.getProductCode().intValue() == selectedHose.getProductCode().intValue()) {
                    selectedProduct = siteProduct;
                    selectedProductTemplate = new SiteProduct(siteProduct);
                }
            }
        }
        // Nothing else on the screen can be priced without a product, so it shows a toast and
        // finishes before any view is bound.
        if (selectedProduct == null) {
            Toast.makeText(this, "Error identifying product", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Takes the limit from the site product whose code equals the selected one, and the last
        // match wins.
        for (SiteProduct siteProduct : selectedSite.getProducts()) {
            if (selectedProduct.getProductCode().equals(siteProduct.getProductCode())) {
                productLimit = siteProduct.getLimit();
            }
        }


        List<PriceTierFC> valueLimitChoices = prefs.getDriverProfile().getValueLimitChoices();
        if (valueLimitChoices != null && !valueLimitChoices.isEmpty()) {
            // maxTierValue is the largest preset tier value and caps the custom amount. It stays
            // null when there are no presets, which skips the maximum check in
            // validateCustomAmount.
            PriceTierFC higher = valueLimitChoices.get(0);
            // Keeps the largest preset; for example, presets 20, 50 and 100 give a maxTierValue of
            // 100.
            for (PriceTierFC choice : valueLimitChoices) {
                if (choice.getValue() > higher.getValue()) {
                    higher = choice;
                }
            }
            maxTierValue = higher.getValue();
        }
        contentScroll = findViewById(R.id.contentScroll);
        tierInputView = findViewById(R.id.tierInputView);
        tierInputCurrencyView = findViewById(R.id.tierInputCurrencyView);
        tierInputAmountView = findViewById(R.id.tierInputAmountView);
        tierInputErrorView = findViewById(R.id.tierInputErrorView);
        tierInputHolder = findViewById(R.id.tierInputHolder);

        tiersHolder = findViewById(R.id.tiersHolder);
        productNameView = findViewById(R.id.productNameView);
        costPerUnitView = findViewById(R.id.costPerUnitView);
        minChargeView = findViewById(R.id.minChargeView);
        continueCard = findViewById(R.id.continueCard);
        loadingOverlay = findViewById(R.id.loadingOverlay);


        discountScrollHolder = findViewById(R.id.discountScrollHolder);
        discountScroll = findViewById(R.id.discountScroll);
        discountScrollContentLayout = findViewById(R.id.discountScrollContentLayout);
        discountLeftArrow = findViewById(R.id.discountLeftArrow);
        discountRightArrow = findViewById(R.id.discountRightArrow);
        discountHolder = findViewById(R.id.discountHolder);
        discountTitle = findViewById(R.id.discountTitle);
        discountViewPager = findViewById(R.id.discountViewPager);
        discountInfoHolder = findViewById(R.id.discountInfoHolder);
        backView = findViewById(R.id.backView);

        handleView = findViewById(R.id.handleView);
        handleContainer = findViewById(R.id.handleContainer);
        discountInfoLabel = findViewById(R.id.discountInfoLabel);
        discount2separator = findViewById(R.id.discount2separator);
        discountArrow = findViewById(R.id.discountArrow);

        bottomPart = findViewById(R.id.bottomPart);
        headerPart = findViewById(R.id.headerPart);
        topPart = findViewById(R.id.topPart);
        mainRootView = findViewById(R.id.mainRootView);

        handleContainer.panelView = discountHolder;
        handleContainer.handleView = handleView;

        // Stays hidden until updateIfSelectedDiscount writes a count or "applied" message into it.
        discountInfoLabel.setVisibility(View.INVISIBLE);

        // Returning true consumes the event, which is how scrollingDisabled freezes the content
        // while the custom input is open.
        contentScroll.setOnTouchListener((v, event) -> scrollingDisabled);

        // These measure(0,0) calls are posted to run on the UI thread after onCreate returns. The
        // layout callback in updatePaymentOptions then compares the measured heights of these
        // parts.
        bottomPart.post(() -> bottomPart.measure(0, 0));
        headerPart.post(() -> headerPart.measure(0, 0));
        topPart.post(() -> topPart.measure(0, 0));
        contentScroll.post(() -> contentScroll.measure(0, 0));
        mainRootView.post(() -> mainRootView.measure(0, 0));

        // Starts the pager with an empty adapter until onResume installs the real one; getCount
        // still reports one blank page.
        discountAdapter = new DiscountPagerAdapter(getSupportFragmentManager(), new ArrayList<>());
        // Set up the ViewPager with the sections adapter.
        discountViewPager.setAdapter(discountAdapter);

        // The arrows nudge the horizontal discount strip by 90 pixels each way.
        discountLeftArrow.setOnClickListener(v -> {
            discountScroll.smoothScrollBy(-90, 0);
        });
        discountRightArrow.setOnClickListener(v -> {
            discountScroll.smoothScrollBy(90, 0);
        });
        // Keeps up to six pages on each side alive and lets neighbouring cards draw outside the
        // pager. getPageWidth makes each page narrower than the screen, so neighbouring cards stay
        // visible.
        discountViewPager.setOffscreenPageLimit(6);
        discountViewPager.setClipToPadding(false);
        discountViewPager.setClipChildren(false);

        discountHolder.post(() -> discountHolder.measure(0, 0));

        // Every edit reruns validation, which parses the text, refreshes the litres estimate and
        // error line, and may enable or disable Continue.
        tierInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateCustomAmount();
            }
        });

        // Colours the product name by product code and colour, and outlines it 1 dp in a
        // contrasting colour derived from that colour.
        int color = ColorUtils.resolveColor(selectedHose.getProductCode(), selectedHose.getProductColour());
        productNameView.setTextColor(color);
        int contrastingColor = ViewUtils.createContrastingColor(color);
        productNameView.strokeWidth = ViewUtils.convertDpToPixel(1, this);
        productNameView.strokeColor = contrastingColor;
        productNameView.setText(selectedProduct.getProductName());

        backView.setOnClickListener(v -> {
            onBackPressed();
        });

        continueCard.setOnClickListener(v -> goAhead());
        // The minimum-charge line and the per-unit price are shown only when cached network info
        // has a currency.
        String minChargeIs = getString(R.string.purchase_min_charge_is);
        NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
        if (networkInfo != null && networkInfo.getCurrency() != null) {
            tierInputCurrencyView.setText(networkInfo.getCurrencySymbol());
            Double minimumCharge = networkInfo.getMinimumCharge();
            // A missing minimum, or one of 5 or less, is shown as 5, the same floor
            // validateCustomAmount applies. For example, 3.0 displays as 5 and 7.5 displays as
            // 7.5.
            if (minimumCharge == null || minimumCharge <= 5) {
                minimumCharge = 5.0;
            }
            String chargeText = minChargeIs + " " + networkInfo.getCurrencySymbol() + Formats.getFC_FORMAT().format(minimumCharge);
            minChargeView.setText(chargeText);
            minChargeView.setVisibility(View.VISIBLE);
            updateCostPerUnit();
        }

        // Tapping the info strip opens or closes the discount panel.
        discountInfoHolder.setOnClickListener(v -> {
            handleContainer.toggle();
        });

        // Ties the separator and arrow to the panel's slide fraction. At yPercent 1 the separator
        // alpha is 0.9 and the arrow rotation 0. At 0.5 they are 0.4 and 45 degrees.
        handleContainer.listener = new HandleContainer.HandleContainerListener() {
            @Override
            public void onTranslationPercentChanged(double yPercent) {
                discount2separator.setAlpha(((float) yPercent) - 0.1f);
                double subPercent = 1 - yPercent;
                discountArrow.setRotation(((float) subPercent) * 90);
            }

            @Override
            public void onClosed() {

            }
        };

        discountViewPager.addOnPageChangeListener(pagerListener);

        // Measures the panel now and again after layout. The posted step sets the container's
        // maximum translation to the measured height minus 42 dp, then collapses the panel.
        discountHolder.measure(0, 0);
        discountHolder.post(new Runnable() {
            @Override
            public void run() {
                float translationSize = ViewUtils.convertDpToPixel(42, SelectAmountActivity.this);
                handleContainer.maxTranslation = discountHolder.getMeasuredHeight() - translationSize;
                handleContainer.collapse();
            }
        });
    }

    /**
     * Shows the template price divided by 10 with a " cpl" suffix. It reads the template, not
     * selectedProduct, so the figure ignores any discount. For example, a template price of 1899
     * becomes 189.9 before formatting.
     */
    private void updateCostPerUnit() {
        NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
        if (networkInfo != null && networkInfo.getCurrency() != null && networkInfo.getVolumeUnit() != null) {
            String cpl = Formats.getDefaultCPLCurrencyFormat().format(this.selectedProductTemplate.getPrice() / 10.0) + " cpl";
            costPerUnitView.setText(cpl);
        }
    }

    /**
     * Runs on every return to the screen. Cached discounts are shown first with the expiry check,
     * a network refresh follows, and the tier grid is redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCachedDiscountGroups(true);
        fetchDiscountGroups();
        updatePaymentOptions();
    }

    private ArrayList<DiscountGroup> getMockedGroups(){
        ArrayList<DiscountGroup> mocked = new ArrayList<>();

        DiscountGroup group = new DiscountGroup();
        group.setPrompt(false);
        group.setName("nano");
        group.setUid(UUID.randomUUID().toString());
        group.setExpiryDate("2033-12-01");
        group.setValueCpl(11.0);
        mocked.add(group);

        group = new DiscountGroup();
        group.setPrompt(false);
        group.setName("pequeno");
        group.setUid(UUID.randomUUID().toString());
        group.setExpiryDate("2033-12-01");
        group.setValueCpl(21.0);
        mocked.add(group);

        group = new DiscountGroup();
        group.setPrompt(false);
        group.setName("medio");
        group.setUid(UUID.randomUUID().toString());
        group.setExpiryDate("2033-12-01");
        group.setValueCpl(31.0);
        mocked.add(group);

        group = new DiscountGroup();
        group.setPrompt(false);
        group.setName("grande");
        group.setUid(UUID.randomUUID().toString());
        group.setExpiryDate("2033-12-01");
        group.setValueCpl(41.0);
        mocked.add(group);

        return mocked;
    }

    /**
     * Rebuilds the discount pager from the groups cached in prefs. With validate set, groups with
     * no expiry date or a passed expiry are dropped. Otherwise every group that is a prompt or has
     * a non-null, non-zero discount is kept. Survivors are sorted, numbered through cardIndex, and
     * followed by one prompt group.
     */
    private void loadCachedDiscountGroups(boolean validate){
        // Expiry dates are parsed as yyyy-MM-dd in UTC.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
        discountScrollContentLayout.removeAllViews();
        ArrayList<DiscountGroup> cachedDiscountGroups = prefs.getDiscountGroups();
        ArrayList<DiscountGroup> validDiscountGroups = new ArrayList<>();
        if (cachedDiscountGroups != null && !cachedDiscountGroups.isEmpty()) {
            if(validate) {
                for (DiscountGroup group : cachedDiscountGroups) {
                        /*
                        Add one day to the UTC expiry date, convert it to local time
                        and check that it is later than now
                         */
                    if (group.getExpiryDate() != null) {
                        DateTime dateTime = formatter.parseDateTime(group.getExpiryDate());
                        DateTime dateToValidate = dateTime
                                .plusDays(1)
                                .toDateTime(DateTimeZone.getDefault());
                        // Parsing gives the start of the expiry day in UTC, so adding one day
                        // keeps a group valid through the whole of that UTC day, whatever the
                        // local zone.
                        boolean valid = dateToValidate.compareTo(DateTime.now()) > 0;
                        // Even an unexpired group is kept only if it is a prompt or carries a
                        // non-null, non-zero discount.
                        if (valid && (group.isPrompt() || (group.getValueCpl() != null && group.getValueCpl() != 0))) {
                            validDiscountGroups.add(group);
                        }
                    }
                }
            }else{
                for (DiscountGroup group : cachedDiscountGroups) {
                    if (group.isPrompt() || (group.getValueCpl() != null && group.getValueCpl() != 0)) {
                        validDiscountGroups.add(group);
                    }
                }
            }
            // Sorts by discount value, highest first, so the largest discount becomes card 0 and
            // is the one preselected below.
            Collections.sort(validDiscountGroups, (o1, o2) -> o2.getValueCpl().compareTo(o1.getValueCpl()));

            // cardIndex records each group's position after sorting; onGroupSelected compares it
            // to tell cards apart.
            int cardIndex = 0;
            for(DiscountGroup group : validDiscountGroups){
                group.cardIndex = cardIndex;
                cardIndex++;
            }
            // The prompt card always follows the real discounts and shows "No discount applied".
            // The adapter then adds one more blank page after it.
            DiscountGroup promptGroup = new DiscountGroup();
            promptGroup.setPrompt(true);
            promptGroup.setUid("prompt");
            validDiscountGroups.add(promptGroup);

            discountTitle.setText("Discounts");
            discountViewPager.setVisibility(View.VISIBLE);

            discountAdapter = new DiscountPagerAdapter(getSupportFragmentManager(), validDiscountGroups);
            discountViewPager.setAdapter(discountAdapter);

            if(validDiscountGroups.isEmpty()){
                discountHolder.setVisibility(View.GONE);
                selectedDiscountGroup = null;
                return;
            }
            // For example, groups worth 30 and 10 become [30, 10, prompt]. The 30 card is
            // selected, onGroupSelected reprices the product, and onPageSelected(0) marks the card
            // and sets the swipe directions. A cache holding only zero-value, non-prompt groups
            // leaves just [prompt], so no discount is held.
            if (validDiscountGroups.size()>1 && !validDiscountGroups.get(0).isPrompt()) {
                //select the first discount card unless only the prompt card is present
                selectedDiscountGroup = validDiscountGroups.get(0);
                discountViewPager.setCurrentItem(0);
                discountAdapter.onGroupSelected(selectedDiscountGroup, true);
                pagerListener.onPageSelected(0);

            }else{
                discountHolder.setVisibility(View.GONE);
                selectedDiscountGroup = null;
            }

            // Recomputes the count label, the product price and the tier grid for the current
            // selection.
            updateIfSelectedDiscount(validDiscountGroups);
            discountTitle.setText("Discounts");
            discountHolder.setVisibility(View.VISIBLE);
        }else{
            // With no cached groups the panel is hidden, and the selection and adapter are left as
            // they were.
            discountHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading overlay and fetches the groups for this hose's product at this site off
     * the main thread; on success the fetch overwrites the cache in prefs. The pager is then
     * rebuilt. Fresh server data is shown without the expiry filter, while after a failure the
     * older cache is re-read with it. The overlay is hidden in both cases.
     */
    private void fetchDiscountGroups(){
        setLoading(true, false);
        new AsyncTaskEx<Void,Void,Void>(){

            // Written in doInBackground and read in onPostExecute.
            WsHTTPResponse<ArrayList<DiscountGroup>> response;

            @Override
            protected Void doInBackground(Void... voids) {
                response = DataplicityServiceImpl.getInstance(getApplication()).getDiscountGroups(selectedHose.getProductCode(), selectedSite.getUid());
                if(response.isValid()){
                    prefs.setDiscountGroups(response.getExpectedResponse());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ignore) {
                super.onPostExecute(ignore);
                if(response.isValid()) {
                    loadCachedDiscountGroups(false);
                }else{
                    loadCachedDiscountGroups(true);
                }
                setLoading(false, false);
            }
        }.execute();
    }

    /**
     * Sets the swipe mode and count label from groups, whose size includes the trailing prompt
     * group, so the count shown is size minus one. It then reprices selectedProduct from the
     * template and refreshes every view that depends on price.
     */
    private void updateIfSelectedDiscount(List<DiscountGroup> groups) {
        if (groups.size() == 1) {
            discountViewPager.setAllowedSwipeDirection(SwipeDirection.NONE);
            discountInfoLabel.setText((groups.size() - 1) + " discount available");
            discountInfoLabel.setVisibility(View.VISIBLE);
        } else {
            discountViewPager.setAllowedSwipeDirection(SwipeDirection.BOTH);
            discountInfoLabel.setText((groups.size() - 1) + " discounts available");
            discountInfoLabel.setVisibility(View.VISIBLE);
        }
        if (selectedDiscountGroup != null && selectedDiscountGroup.getValueCpl() != null
                && selectedDiscountGroup.getValueCpl() > 0) {
            // The discount is multiplied by 10 and taken off the template price. For example, 1899
            // with a 4.0 discount gives 1899 - 40 = 1859. No discount, or a zero one, restores the
            // template price.
            Double discountedPrice = selectedProductTemplate.getPrice() - selectedDiscountGroup.getValueCpl() * 10.0;
            selectedProduct.setPrice(discountedPrice);
            // A positive discount replaces the count text with the applied message.
            discountInfoLabel.setText("1 discount applied");
            discountInfoLabel.setVisibility(View.VISIBLE);
        } else {
            selectedProduct.setPrice(selectedProductTemplate.getPrice());
        }
        // The tier litres, the custom-amount estimate and the per-unit line all read the price set
        // above, so these calls must come after it.
        updatePaymentOptions();
        validateCustomAmount();
        updateCostPerUnit();
    }

    /**
     * Selecting a page marks its card and makes its group the chosen discount. On the prompt card,
     * which sits just before the trailing blank page, swipes are limited to SwipeDirection.LEFT.
     * Every other page allows both directions.
     */
    ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // fragments fills only as getItem creates pages; before any page exists, there is
            // nothing to mark.
            if(discountAdapter.fragments.isEmpty()){
                return;
            }
            Log.e(getClass().getName(), "position:" + position + " discountAdapter.getCount()-2:" + (discountAdapter.getCount() - 2));
            DiscountFragment fragment = discountAdapter.fragments.get(position);
            DiscountGroup group = fragment.group;
            fragment.markSelected(true);

            // Selecting through the adapter also unmarks the other cards and reprices the product.
            discountAdapter.onGroupSelected(group, true);

            if(position == discountAdapter.getCount() - 2){
                discountViewPager.setAllowedSwipeDirection(SwipeDirection.LEFT);
            }else{
                discountViewPager.setAllowedSwipeDirection(SwipeDirection.BOTH);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Pages are the groups in validGroups followed by one blank page. getItem builds a fresh
     * DiscountFragment on each call and appends it to fragments, which onGroupSelected walks to
     * clear other selections.
     */
    class DiscountPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<DiscountGroup> validGroups = new ArrayList<>();
        ArrayList<DiscountFragment> fragments = new ArrayList<>();

        /**
         * Keeps the list it is passed, so the count and index reads use whatever the caller built.
         */
        public DiscountPagerAdapter(FragmentManager fm, ArrayList<DiscountGroup> groups) {
            super(fm);
            this.validGroups = groups;
        }

        /**
         * Sets the activity's selection, or clears it when selected is false. On a select, every
         * bound card whose cardIndex differs from the chosen group's is unmarked. Price and labels
         * are then recomputed from validGroups.
         */
        public void onGroupSelected(DiscountGroup group, boolean selected){
            selectedDiscountGroup = selected ? group : null;
            if(selectedDiscountGroup != null){
                for (DiscountFragment fragment : fragments) {
                    if(fragment.group != null){
                        if(fragment.group.cardIndex != selectedDiscountGroup.cardIndex){
                            fragment.markSelected(false);
                        }
                    }
                }
            }
            updateIfSelectedDiscount(validGroups);
        }

        public void setValidGroups(ArrayList<DiscountGroup> groups){
            fragments.clear();
            notifyDataSetChanged();
            validGroups = groups;
            notifyDataSetChanged();
        }

        /**
         * The position equal to validGroups.size() is the trailing page; it is built with the last
         * flag, so it inflates the blank layout and gets no group. A page whose group uid matches
         * the current selection starts out marked when the pager creates it again.
         */
        @Override
        public Fragment getItem(int position) {
            DiscountFragment discountFragment = newInstance(position, (position == validGroups.size()));

            discountFragment.adapter = this;
            if(position < validGroups.size()) {
                DiscountGroup group = validGroups.get(position);
                discountFragment.setGroup(group);
                if(selectedDiscountGroup != null && group.getUid().equals(selectedDiscountGroup.getUid())){
                    discountFragment.markSelected(true);
                }
            }
            fragments.add(discountFragment);
            return discountFragment;
        }

        /**
         * Returns 283 dp as a fraction of the screen width in pixels, giving each card a fixed
         * physical width. For example, 283 dp at density 2.0 is 566 px, which on a 1080 px screen
         * gives about 0.524.
         */
        @Override
        public float getPageWidth(int position) {

            double pageWidth = ViewUtils.convertDpToPixel(283, SelectAmountActivity.this);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            return (float)(pageWidth/displaymetrics.widthPixels);
        }

        @Override
        public int getCount() {
            // one extra blank page after the groups
            return validGroups.size() + 1;
        }

    }

    /**
     * Builds a page bound to this pager and adapter. Its index and blank-page flag go in as
     * arguments, and its width fraction comes from getPageWidth.
     */
    DiscountFragment newInstance(int sectionNumber, boolean last) {
        DiscountFragment fragment = new DiscountFragment(discountViewPager);
        fragment.adapter = discountAdapter;
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putBoolean(ARG_LAST_SECTION, last);
        fragment.pageWidthPercent = discountAdapter.getPageWidth(0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A pager page showing a single discount group.
     */
    public static class DiscountFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        int section = 0;
        boolean lastSection = false;
        double pageWidthPercent = 0;
        /**
         * Remembered selection. updateViews reads it when views are bound, so a card marked
         * earlier shows as selected once it draws.
         */
        boolean selected = false;
        DiscountPagerAdapter adapter;

        TextView discountNameView;
        TextView discountPriceView;
        TextView discountDetailsLabel;
        DiscountGroup group;
        View mainHolder;
        View backgroundPrompt;
        View backgroundUnselected;
        View backgroundSelected;
        /**
         * Set only by the package constructor. An instance made through the no-argument
         * constructor has no pager and skips the centring step.
         */
        ViewPager pager;

        /**
         * Fragments recreated by the framework go through this constructor, so pager, adapter and
         * group start out null.
         */
        public DiscountFragment() {
        }

        DiscountFragment(ViewPager pager){
            this.pager = pager;
        }

        /**
         * Prompt cards are never marked. The flag is stored even before the views exist. The fade
         * runs only once the views are bound and the state actually changes, and it animates the
         * selected background's alpha between 0 and 1 over 300 ms.
         */
        void markSelected(boolean selected){
            if(group.isPrompt()){
                return;
            }
            boolean modified = this.selected != selected;
            this.selected = selected;
            if(backgroundSelected == null || !modified){
                return;
            }
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(selected ? 0f : 1f, selected ? 1f : 0f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    backgroundSelected.setAlpha(value);
                }
            });
            valueAnimator.start();
        }

        void setGroup(DiscountGroup group){
            this.group = group;
            updateViews();
        }

        void updateViews(){
            // Nothing to update until onCreateView has bound the views and setGroup has given the
            // group; either may come first, and a page restored by the system has no group.
            if(discountNameView == null || group == null){
                return;
            }
            // The prompt card hides both card backgrounds and its details line, and shows fixed
            // text.
            if(group.isPrompt()){
                discountNameView.setText("No discount applied");
                discountPriceView.setText("Swipe to choose one");
                backgroundUnselected.setAlpha(0f);
                backgroundSelected.setAlpha(0f);
                backgroundPrompt.setAlpha(1f);
                discountDetailsLabel.setVisibility(View.GONE);
            }else{
                backgroundUnselected.setAlpha(1f);
                backgroundSelected.setAlpha(selected ? 1f : 0f);
                backgroundPrompt.setAlpha(0f);
                discountNameView.setText(group.getName());
                String discountValue = "-" + Formats.getDefaultCPLCurrencyFormat().format(group.getValueCpl()) + " cpl";
                discountPriceView.setText(discountValue);
                // The details line joins the volume limit and the expiry with three spaces, and
                // either part is left out when absent. A group with neither still shows the label,
                // empty.
                String discountDetails = "";
                if(group.getVolumeLimit() != null && group.getVolumeLimit() > 0){
                    discountDetails = "Up to " + Formats.getDefaultAUDiscountVolumeFormat().format(group.getVolumeLimit()) + "L";
                }
                if(group.getExpiryDate() != null){
                    if(!discountDetails.isEmpty()){
                        discountDetails = discountDetails + "   ";
                    }
                    discountDetails = discountDetails + "Exp " + group.getExpiryDate();
                }
                discountDetailsLabel.setVisibility(View.VISIBLE);
                discountDetailsLabel.setText(discountDetails);
            }
            // Registering a listener makes the holder clickable, so taps on the card are consumed
            // here.
            mainHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            if(selected){
                markSelected(true);
            }
        }

        /**
         * The trailing page inflates the blank layout and binds no views.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            section = getArguments().getInt(ARG_SECTION_NUMBER);
            lastSection = getArguments().getBoolean(ARG_LAST_SECTION);

            if(lastSection){
                return inflater.inflate(R.layout.fragment_discount_blank, null);
            }
            View view = inflater.inflate(R.layout.fragment_discount_view, null);

            View pageHolder = view.findViewById(R.id.pageHolder);
            backgroundUnselected = view.findViewById(R.id.backgroundUnselected);
            backgroundUnselected.measure(0,0);
            pageHolder.measure(0,0);

            // Runs 100 ms after the pager is measured and shifts the card so its centre sits at
            // the pager's centre. For example, a 1080 px pager and a 566 px card give a shift of
            // 540 - 283 = 257 px.
            if(this.pager != null) {
                this.pager.measure(0, 0);
                this.pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // center the page inside the pager
                        double pageHolderWidth = pageHolder.getMeasuredWidth();
                        double targetX = (DiscountFragment.this.pager.getMeasuredWidth() / 2.0) - (pageHolderWidth / 2);
                        pageHolder.setTranslationX((float)targetX);
                    }
                }, 100);
            }

            backgroundSelected = view.findViewById(R.id.backgroundSelected);
            mainHolder = view.findViewById(R.id.mainHolder);
            discountNameView = view.findViewById(R.id.discountNameView);
            discountDetailsLabel = view.findViewById(R.id.discountDetailsLabel);
            discountPriceView = view.findViewById(R.id.discountPriceView);
            backgroundPrompt = view.findViewById(R.id.backgroundPrompt);

            // Fills the views if setGroup already ran; otherwise setGroup calls updateViews later.
            updateViews();

            return view;
        }
    }

    /**
     * Enables and brightens Continue, or disables it and dims it to half alpha. With filterInput
     * set, disabling caps the custom input at its current length so no more characters fit, and
     * enabling removes every filter. Without it, the input is left alone.
     */
    void setPurchaseEnabled(boolean enabled, boolean filterInput){
        continueCard.setEnabled(enabled);
        continueCard.setAlpha(enabled ? 1.0f : 0.5f);
        if(filterInput){
            if(!enabled) {
                tierInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tierInputView.getText().length())});
            }else{
                tierInputView.setFilters(new InputFilter[0]);
            }
        }
    }

    /**
     * While the custom input is open, back closes it rather than leaving. An input showing an
     * error is cleared along with the held amount, an empty input drops the amount, and the grid
     * is redrawn so the Other tile reflects what is kept.
     */
    @Override
    public void onBackPressed() {
        if (tierInputHolder.getVisibility() != View.GONE) {
            if (tierInputErrorView.getVisibility() == View.VISIBLE) {
                tierInputErrorView.setVisibility(View.INVISIBLE);
                tierInputView.setText(null);
                currentCustomAmount = null;
            }
            if (tierInputView.getText().length() == 0) {
                currentCustomAmount = null;
            }
            setTierInputVisible(false);
            updatePaymentOptions();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the tier grid with one tile per preset plus an Other tile valued -1. Tiles above
     * the remaining daily limit, and Other when nothing remains, are dimmed and flagged
     * unavailable. Tapping a preset saves it through SetPriceTier, and tapping Other opens the
     * custom input. With no custom amount held, the tile matching the profile's tier is
     * highlighted. If that tier is unavailable, a replacement is chosen at the end.
     */
    private void updatePaymentOptions() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        tiersHolder.removeAllViews();
        List<PriceTierFC> choices = prefs.getDriverProfile().getValueLimitChoices();
        if (choices == null) {
            choices = new ArrayList<>();
        }
        // The -1 value marks the Other tile; every check below that treats a negative value as
        // Other depends on it.
        choices.add(new PriceTierFC("Other", -1.0));

        DriverProfile profile = prefs.getDriverProfile();
        final NetworkInfoResponse networkInfo = prefs.getNetworkInfo();

        int itemCounter = 0;

        double lowestValue = 100;
        boolean forceSelection = false;
        // getRemainingLimit may also disable Continue and show the limit dialog.
        Double remaining = getRemainingLimit();
        if (choices != null && profile != null && networkInfo != null) {
            if (!choices.isEmpty()) {
                lowestValue = choices.get(0).getValue();
            }
            for (PriceTierFC choice : choices) {
                String description = "";
                boolean disabled = false;
                // For example, with 40 remaining, tiers 20 and 40 stay enabled, 50 is disabled,
                // and Other stays enabled. With 0 remaining, every tile is disabled.
                if (remaining != null) {
                    if (choice.getValue() > remaining) {
                        disabled = true;
                    }
                    if (choice.getValue() < 0 && remaining <= 0) {
                        disabled = true;
                    }
                }
                lowestValue = Math.min(lowestValue, choice.getValue());


                final View priceView = layoutInflater.inflate(R.layout.payment_option, null);
                TextView valueView = priceView.findViewById(R.id.valueView);
                TextView descriptionView = priceView.findViewById(R.id.descriptionView);
                View backgroundView =
                        priceView.findViewById(R.id.wrappingBackgroundView);
                TextView approxLabel = priceView.findViewById(R.id.approxLabel);

                // The tag holds the tile's position in the grid; setItemBackground reads it to
                // choose a border.
                backgroundView.setTag(itemCounter);
                if (disabled) {
                    valueView.setAlpha(0.3f);
                    descriptionView.setAlpha(0.3f);
                }
                if(disabled){
                    choice.setAvailable(false);
                }else{
                    choice.setAvailable(true);
                }
                final boolean finalDisabled = disabled;
                // Taps are ignored while the custom input is open and on unavailable tiles.
                // Otherwise every tile's value text is reset to the same colour before the new
                // choice is acted on.
                backgroundView.setOnClickListener(v -> {
                    boolean inputVisible = tierInputHolder.getVisibility() == View.VISIBLE;
                    if (inputVisible) {
                        return;
                    }
                    if (finalDisabled) {
                        return;
                    }
                    for (int i = 0; i < tiersHolder.getChildCount(); i++) {
                        TextView tv = tiersHolder.getChildAt(i).findViewById(R.id.valueView);
                        tv.setTextColor(Color.parseColor("#979899"));
                    }
                    if (choice.getValue() < 0) {
                        setTierInputVisible(true);
                    } else {
                        new SetPriceTier(choice).execute();
                    }
                });


                String valueText = "?";
                if (choice.getValue() < 0) {
                    //Other
                    approxLabel.setVisibility(View.GONE);
                    approxLabel.setPadding(0, (int) ViewUtils.convertDpToPixel(10, this), 0, 0);
                    // With a held amount, the Other tile is highlighted and shows the amount and
                    // its litres. For example, 50 at a price of 1859 gives 50 * 1000 / 1859, about
                    // 26.9.
                    if (currentCustomAmount != null) {
                        String currencySymbol = networkInfo.getCurrencySymbol();
                        DecimalFormat currencyFormat = Formats.getFC_FORMAT();
                        valueText = "Other ( " + currencySymbol + currencyFormat.format(currentCustomAmount) + " )";
                        approxLabel.setPadding(0, (int) ViewUtils.convertDpToPixel(2, this), 0, 0);
                        approxLabel.setVisibility(View.VISIBLE);
                        valueView.setText(valueText);
                        valueView.setTextColor(Color.parseColor("#ffffff"));
                        setItemBackground(backgroundView, true);

                        double litres = ((currentCustomAmount * 1000.0) / selectedProduct.getPrice());
                        description = Formats.getFC_FORMAT().format(litres) + " " + networkInfo.getVolumeUnit().getUnit();
                        descriptionView.setText(description);
                        descriptionView.setTextColor(Color.parseColor("#ffffff"));

                        approxLabel.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        valueView.setText(choice.getLabel());
                        descriptionView.setText("Select amount");
                    }
                } else {
                    // Preset tiles show the litres their value buys at the current, possibly
                    // discounted, price.
                    if (selectedProduct != null) {
                        double litres = ((choice.getValue() * 1000.0) / selectedProduct.getPrice());
                        description = Formats.getFC_FORMAT().format(litres) + " " + networkInfo.getVolumeUnit().getUnit();

                        descriptionView.setText(description);
                        descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        descriptionView.setVisibility(View.INVISIBLE);
                    }

                    valueText = networkInfo.getCurrencySymbol() + choice.getLabel();
                    valueView.setText(valueText);
                }

                float percentWidth = 0.32333335f;// a third of the row less 0.01
                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setFlexBasisPercent(percentWidth);
                //
                int rowIndex = itemCounter / PRICE_TIER_ROW_ITEM_COUNT;
                int columnIndex = itemCounter % PRICE_TIER_ROW_ITEM_COUNT;

                priceView.setLayoutParams(layoutParams);
                tiersHolder.addView(priceView);
                //
                if (currentCustomAmount == null) {
                    // This highlighting runs only when no custom amount is held. Double.equals
                    // compares exact values, so the profile's tier must equal a preset exactly. An
                    // unavailable current tier is drawn unselected and forces a new selection
                    // after the loop.
                    if (choice.getValue().equals(profile.getValueLimitDouble())) {
                        if (!choice.isAvailable()) {
                            setItemBackground(backgroundView, false);
                            forceSelection = true;
                        } else {
                            setItemBackground(backgroundView, true);

                            valueView.setTextColor(Color.parseColor("#ffffff"));
                            descriptionView.setTextColor(Color.parseColor("#ffffff"));
                            approxLabel.setTextColor(Color.parseColor("#ffffff"));
                        }
                    } else {
                        setItemBackground(backgroundView, false);
                    }
                }
                itemCounter++;
            }
        }

        // After layout, the custom input takes the grid's height so the two can swap in place. The
        // discount panel opens if the room left by the header, top part and grid exceeds the
        // bottom part plus the panel. For example, root 1800 minus 200, 500 and 400 leaves 700,
        // and a bottom part of 300 plus a panel of 350 totals 650, so the panel opens.
        if (tiersHolder.getVisibility() != View.GONE) {
            tiersHolder.measure(0, 0);
            tiersHolder.post(() -> {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tierInputHolder.getLayoutParams();
                layoutParams.height = tiersHolder.getMeasuredHeight();

                tierInputHolder.setLayoutParams(layoutParams);

                int tiersHeight = tiersHolder.getMeasuredHeight();
                int bottomPartHeight = bottomPart.getMeasuredHeight();
                int contentScrollHeight = contentScroll.getMeasuredHeight();
                int headerPartHeight = headerPart.getMeasuredHeight();
                int topPartHeight = topPart.getMeasuredHeight();
                int rootHeight = mainRootView.getMeasuredHeight();
                int usedHeight = headerPartHeight + topPartHeight + tiersHeight;

                float freeSpace = rootHeight - usedHeight;
                int bottomPartExpandedSize = bottomPartHeight + discountHolder.getMeasuredHeight();
                // expand the discount panel when there is room for it
                if (bottomPartExpandedSize < freeSpace && !handleContainer.isExpanded()) {
                    handleContainer.toggle();
                    Log.e("", "breakpoint");
                }
            });
        }
        // The first available choice in list order replaces an unavailable profile tier. A
        // positive preset is saved through SetPriceTier and the method stops. Other comes last, so
        // it is reached only when no positive preset is available; it then takes the whole
        // remaining limit as the custom amount and triggers one redraw.
        if (forceSelection) {
            for (Iterator<PriceTierFC> iterator = choices.iterator(); iterator.hasNext(); ) {
                PriceTierFC choice = iterator.next();
                if (choice.isAvailable()) {
                    if (choice.getValue() > 0) {
                        new SetPriceTier(choice).execute();
                        return;
                    } else {
                        if (currentCustomAmount == null) {
                            currentCustomAmount = remaining;
                            updatePaymentOptions();
                        }
                    }
                }
            }
        } else {
            // When no forced selection is needed, Continue is enabled and the input filter
            // removed.
            setPurchaseEnabled(true, true);
        }
    }

    /**
     * Divides the limit's remaining amount by 1000, so 40000 becomes 40.0, or returns null when
     * there is no limit, which means no cap. At zero or below, it disables Continue, freezes the
     * input and shows the info dialog, the dialog only on the first call.
     */
    private Double getRemainingLimit(){
        Double remaining = null;
        if (productLimit != null && productLimit.getRemaining() != null) {
            remaining = this.productLimit.getRemaining().getAmount() / 1000.0;
        }
        if(remaining != null && remaining <= 0){
            setPurchaseEnabled(false, true);
            if (!limitInfoDisplayed) {
                limitInfoDisplayed = true;
                new AlertDialog.Builder(SelectAmountActivity.this)
                        .setMessage("Daily limit remaining for this product: $0")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", null)
                        .setCancelable(true)
                        .show();
            }
        }
        return remaining;
    }

    /**
     * Validates again and, when the input is open, reads the amount fresh from the text. It then
     * starts the review screen with the possibly discounted product, the undiscounted template,
     * the pump and the site. A custom amount is sent only when one is held.
     */
    private void goAhead() {
        boolean valid = validateCustomAmount();
        if (!valid) {
            Toast.makeText(this, "Invalid price value", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ReviewOrderActivity.class);
        boolean customPriceInputVisible = tierInputHolder.getVisibility() == View.VISIBLE;
        if (customPriceInputVisible) {
            try {
                currentCustomAmount = Double.parseDouble(tierInputView.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid price value", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (currentCustomAmount != null) {
            intent.putExtra(ReviewOrderActivity.EXTRA_CUSTOM_AMOUNT, currentCustomAmount);
        }

        intent.putExtra(ReviewOrderActivity.EXTRA_PRODUCT, selectedProduct.serialize());
        intent.putExtra(ReviewOrderActivity.EXTRA_PRODUCT_TEMPLATE, selectedProductTemplate.serialize());
        intent.putExtra(ReviewOrderActivity.EXTRA_PUMP, selectedHose.serialize());
        intent.putExtra(ReviewOrderActivity.EXTRA_SITE, selectedSite.serialize());
        // The prompt group stands for no discount, so only a real discount is sent.
        if(selectedDiscountGroup != null && !selectedDiscountGroup.isPrompt()) {
            intent.putExtra(ReviewOrderActivity.EXTRA_DISCOUNT, selectedDiscountGroup.serialize());
        }
        startActivity(intent);
    }

    /**
     * Parses the custom input into currentCustomAmount, shows the litres it buys, and checks it in
     * turn against the remaining limit, the largest preset and the minimum charge. Its own enable
     * and disable calls on Continue happen only while the input is visible.
     */
    private boolean validateCustomAmount() {
        try {
            boolean customPriceInputVisible = tierInputHolder.getVisibility() == View.VISIBLE;
            final NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
            String inputString = tierInputView.getText().toString();
            // An empty input shows zero litres and, while the input is open, disables Continue.
            // Parsing the empty string then throws, so control reaches the final return with
            // currentCustomAmount unchanged.
            if (inputString.isEmpty()) {
                if (customPriceInputVisible) {
                    setPurchaseEnabled(false, false);
                }
                if (networkInfo != null && networkInfo.getVolumeUnit() != null && networkInfo.getVolumeUnit().getUnit() != null) {
                    String price = Formats.getFC_FORMAT().format(0) + " " + networkInfo.getVolumeUnit().getUnit();
                    tierInputAmountView.setText(price);
                }
            }

            // Input starting with two zeros disables Continue and caps the length. It is still
            // parsed and checked below, so a later branch can enable Continue again.
            if (inputString.startsWith("00")) {
                setPurchaseEnabled(false, true);
            }
            currentCustomAmount = Double.parseDouble(inputString);
            if (networkInfo != null && networkInfo.getVolumeUnit() != null && networkInfo.getVolumeUnit().getUnit() != null) {
                Double remaining = getRemainingLimit();
                double litres = ((currentCustomAmount * 1000.0) / selectedProduct.getPrice());
                String price = Formats.getFC_FORMAT().format(litres) + " " + networkInfo.getVolumeUnit().getUnit();
                tierInputAmountView.setText(price);
                // The checks run in order: remaining daily limit, then the largest preset
                // tier (when there are presets), then the minimum charge. Only the first two
                // clear currentCustomAmount.
                if (remaining != null && currentCustomAmount > remaining) {
                    tierInputErrorView.setVisibility(View.VISIBLE);
                    tierInputErrorView.setText("Daily limit remaining " + networkInfo.getCurrencySymbol() + remaining);
                    currentCustomAmount = null;
                    if (customPriceInputVisible) {
                        // Disabling with the length filter stops more digits once the amount is
                        // already too large.
                        setPurchaseEnabled(false, true);
                    }
                    return false;
                } else {
                    if (maxTierValue != null && maxTierValue < currentCustomAmount) {
                        tierInputErrorView.setVisibility(View.VISIBLE);
                        tierInputErrorView.setText("Error : maximum value is " + networkInfo.getCurrencySymbol() + Formats.getFC_FORMAT().format(maxTierValue));
                        currentCustomAmount = null;
                        if (customPriceInputVisible) {
                            setPurchaseEnabled(false, true);
                        }
                        return false;
                    } else {
                        //check minimum limit
                        Double minimumLimit = 5.0;
                        //read minimum limit from network info
                        if (networkInfo.getMinimumCharge() != null && networkInfo.getMinimumCharge() > 5) {
                            minimumLimit = networkInfo.getMinimumCharge();
                        }
                        // The floor is 5 unless the network minimum is higher; for example, 7.5
                        // raises it to 7.5 and 3 leaves it at 5. An amount below the floor shows
                        // an error but stays held. The input is not capped, so the user can keep
                        // typing toward a valid amount.
                        if (currentCustomAmount != null && currentCustomAmount < minimumLimit) {
                            tierInputErrorView.setVisibility(View.VISIBLE);
                            tierInputErrorView.setText("Error : minimum charge is " + networkInfo.getCurrencySymbol() + Formats.getFC_FORMAT().format(minimumLimit));
                            if (customPriceInputVisible) {
                                setPurchaseEnabled(false, false);
                            }
                            return false;
                        } else {
                            tierInputErrorView.setVisibility(View.INVISIBLE);
                            if (customPriceInputVisible) {
                                setPurchaseEnabled(true, true);
                            }
                        }
                        return true;
                    }
                }
            }
        } catch (NumberFormatException e) {
        }
        // This is reached when parsing fails or when volume information is missing. It yields true
        // only if no custom amount is held at that point.
        return currentCustomAmount == null;
    }

    /**
     * Swaps the tier grid and the custom input with 400 ms cross-fades, and the outgoing view goes
     * GONE only when its fade ends. Opening validates the current text, scrolls to the top, locks
     * scrolling, and shows the keyboard and focus after 200 ms. Closing unlocks scrolling, hides
     * the keyboard and brings the grid forward before it fades in.
     */
    private void setTierInputVisible(boolean inputVisible) {
        if (inputVisible) {
            validateCustomAmount();
            contentScroll.fullScroll(ScrollView.FOCUS_UP);

            scrollingDisabled = true;
            tierInputHolder.bringToFront();
            tierInputHolder.setVisibility(View.VISIBLE);

            tierInputView.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) tierInputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                tierInputView.requestFocus();
            }, 200);
        } else {
            scrollingDisabled = false;
            hideKeyboard();
            tiersHolder.bringToFront();
            tiersHolder.setVisibility(View.VISIBLE);
        }
        ViewUtils.applyFadeAnimation(!inputVisible, tiersHolder, 400, () -> {
            if (inputVisible) {
                tiersHolder.setVisibility(View.GONE);
            }
        }, 0.0f);
        ViewUtils.applyFadeAnimation(inputVisible, tierInputHolder, 400, () -> {
            if (!inputVisible) {
                tierInputHolder.setVisibility(View.GONE);
            }
        }, 0.0f);
    }

    /**
     * Picks a border by the tile's tagged index, each with a selected variant. Index 0 is
     * top-left, index 2 top-right, choices.size()-2 bottom-left and choices.size() bottom-right,
     * and any other index gets the centre border. Earlier tests win. For example, with 5 entries
     * in choices, index 3 is bottom-left, 5 bottom-right, and 1 and 4 centre.
     */
    private void setItemBackground(View itemView, boolean selected) {
        List<PriceTierFC> choices = prefs.getDriverProfile().getValueLimitChoices();
        if (choices == null) {
            choices = new ArrayList<>();
        }
        int itemIndex = (int) itemView.getTag();
        int numRows = choices.size() / PRICE_TIER_ROW_ITEM_COUNT;
        int itemsInLastRow = (choices.size() + 1) % PRICE_TIER_ROW_ITEM_COUNT;

        int columnIndex = itemIndex % PRICE_TIER_ROW_ITEM_COUNT;

        if (itemIndex == 0) {
            itemView.setBackgroundResource(selected ? R.drawable.price_border_left_top_selected : R.drawable.price_border_left_top);
        } else if (itemIndex == PRICE_TIER_ROW_ITEM_COUNT - 1) {
            itemView.setBackgroundResource(selected ? R.drawable.price_border_right_top_selected : R.drawable.price_border_right_top);
        } else if (itemIndex == choices.size() - 2) {
            itemView.setBackgroundResource(selected ? R.drawable.price_border_left_bottom_selected : R.drawable.price_border_left_bottom);
        } else if (itemIndex == choices.size()) {
            itemView.setBackgroundResource(selected ? R.drawable.price_border_right_bottom_selected : R.drawable.price_border_right_bottom);
        } else {
            itemView.setBackgroundResource(selected ? R.drawable.price_border_center_center_selected : R.drawable.price_border_center_center);
        }
    }

    /**
     * Only the first flag is used; it shows or hides the loading overlay.
     */
    private void setLoading(boolean visible, boolean ignore) {
        loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    View discount2separator;

    /**
     * Saves the chosen preset as the driver's default tier. Before the call, the overlay shows and
     * Continue is disabled. On success, the custom input and amount are cleared and the returned
     * profile is stored, so the redraw highlights the new tier. On failure, the profile is
     * unchanged, and the error is shown only in dev mode.
     */
    private class SetPriceTier extends AsyncTaskEx<Void, Void, Void> {

        PriceTierFC tier;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        WsHTTPResponse<DriverProfile> response;

        public SetPriceTier(PriceTierFC tier) {
            this.tier = tier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true, false);
            setPurchaseEnabled(false, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; the result is handled in onPostExecute.
            response = service.setDefaultPriceTier(tier);
            return null;
        }

        @Override
        protected void onPostExecute(Void ignore) {
            super.onPostExecute(ignore);
            boolean success = response.isValid();
            if (success) {
                tierInputView.setText(null);
                currentCustomAmount = null;
                prefs.setDriverProfile(response.getExpectedResponse());
            } else {
                if (response.getError() != null && getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(SelectAmountActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
            // When the activity is finishing, no views are touched, and the overlay and disabled
            // button are left as they are.
            if (isFinishing()) {
                return;
            }
            updatePaymentOptions();
            setLoading(false, false);
            setPurchaseEnabled(true, true);
        }
    }

}
