/*
 * Shows a driver's fuel spending in two panes: a monthly report pane with a scrollable row of
 * month bars and summary cards, and a transactions pane with a paged list. onResume calls
 * loadData, which resets the paging state, fills both panes at once from results cached in prefs,
 * lights the fuel-type indicators from the current filter, and starts GetReportsTask and
 * GetTransactionsTask. When those tasks return, their results are cached again and the views are
 * rebuilt: the month bars through prepareReports, the summary through displayCurrentReport and the
 * list through fillWithData. The transaction loader, the scroll listener and
 * resetPaginationSettings share the flags loadingInProgress, endOfStream and
 * attemptedToLoadYearBelow, the two date bounds and currentFlats. A static CountingIdlingResource
 * is raised when a first load starts and lowered once the widened transaction request finishes, so
 * Espresso tests can wait for data.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.common.util.Strings;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.filter.FilterMonth;
import com.velmetra.fuelfeed.common.filter.FilterStatus;
import com.velmetra.fuelfeed.ui.adapter.TransactionRecyclerAdapter;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.fuelfeed.ui.controls.MonthBarUsageControl;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransactionFilterResult;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.network.messages.ReportForMonthFC;
import com.velmetra.hydip.wear.shared.network.messages.SiteFC;
import com.velmetra.hydip.wear.shared.network.messages.TransactionFC;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implements the month-bar listener so that each MonthBarUsageControl created in prepareReports
 * can report a tap back through onMonthBarSelected.
 */
public class ReportsActivity extends AbstractActivity implements MonthBarUsageControl.MonthBarUsageControlListener {
    View costPerDayCard;
    /**
     * The previous-month card and its separator are shown or hidden together by
     * displayCurrentReport, depending on whether a report for month selectedMonth - 1 exists.
     */
    View costPerDayPrevMonthCard;
    View costPerDayPrevMonthCardSeparator;
    TextView costPerDayPrevMonthView;

    /**
     * These are the two values currentView can hold; showTransactions and showReports compare
     * against it so that the pane already on screen is not animated again.
     */
    private final int VIEW_TYPE_REPORTS = 0;
    private final int VIEW_TYPE_TRANSACTIONS = 1;

    /**
     * When no explicit date filter is set, these bounds are sent as the transaction date range.
     * They start at January 1 of the current year with the hour zeroed, and one year later; for a
     * year Y that is Y-01-01 to (Y+1)-01-01.
     */
    DateTime currentUpperBoundDate;
    DateTime currentBottomBoundDate;

    TransactionRecyclerAdapter adapter;
    RecyclerView transactionRecyclerView;
    SwipeRefreshLayout transactionRefreshLayoutView;
    LinearLayoutManager recyclerLayoutManager;
    /**
     * loadingInProgress keeps the scroll listener from starting a second request while one is
     * pending. endOfStream stops scroll paging entirely once the widened request has answered.
     */
    private boolean loadingInProgress;
    private boolean endOfStream;
    TextView transactionsTotalSpentLabel;
    TextView transactionSpentThisMonthLabel;

    View filterButton;

    View extraProgressView;
    View headerReports;
    View headerTransactions;
    View switchReports;
    View switchTransactions;
    TextView refuellingsView;
    RadioButton segmentedTabButtonTransactions;
    RadioButton segmentedTabButtonReports;
    SegmentedGroup segmentedTabSelector;

    ViewGroup chartsHolder;
    HorizontalScrollView chartsScroll;
    ViewGroup chartsScrollContent;
    View preferredStationCard;
    /**
     * Month of the year of the shown report, 1 to 12 as Joda returns it. displayCurrentReport
     * looks for the previous month as selectedMonth - 1, so for January (1) it searches for month
     * 0.
     */
    int selectedMonth;

    TextView reportsCostPerDayLabel;
    TextView reportsTotalVolumeLabel;
    TextView reportTotalSpentView;
    ImageView reportsStationImage;

    /**
     * The report whose figures are on screen; when it is null, displayCurrentReport fills every
     * figure with zeros.
     */
    ReportForMonthFC currentReport;

    MenuBarControl menuBar;
    /**
     * Static, so every instance of this activity and the test code reading it share one counter.
     */
    private static CountingIdlingResource idlingResource;

    View tFuelIndicatorMarine;
    View tFuelIndicatorRoad;
    View tFuelIndicatorAviation;

    TextView tFuelIndicatorAviationLabel;
    TextView tFuelIndicatorMarineLabel;
    TextView tFuelIndicatorRoadLabel;

    CardView tFuelIndicatorAviationStripe;
    CardView tFuelIndicatorMarineStripe;
    CardView tFuelIndicatorRoadStripe;

    TextView reportsStationName;
    TextView reportsStationAddress;

    View reportsContentScroll;
    View transactionsContentView;

    View loadingOverlay;

    /**
     * Duration in milliseconds for every fade and background-colour animation in this screen.
     */
    static int transitionSpeed = 300;

    /**
     * CountingIdlingResource throws if its counter goes below zero, so this decrements only while
     * the counter is above zero. Repeated calls therefore cannot break a test.
     */
    private void calmIdlingResources(){
        if(!getIdlingResource().isIdleNow()){
            getIdlingResource().decrement();
        }
    }

    /**
     * Created on first use; the true argument turns on Espresso's debug logging of each increment
     * and decrement.
     */
    public static CountingIdlingResource getIdlingResource(){
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(ReportsActivity.class.getName(), true);
        }
        return idlingResource;
    }
    /**
     * Replaced by fillWithData with a new copy on each fill, so tests see the rows from the most
     * recent fill.
     */
    ArrayList<Object> loadedFlatResults = new ArrayList<>();

    public ArrayList<Object> getLoadedFlatResultsForTests(){
        return loadedFlatResults;
    }

    @Override
    protected String getPageName() {
        return "ReportsPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        costPerDayCard = findViewById(R.id.costPerDayCard);
        extraProgressView = findViewById(R.id.extraProgressView);
        extraProgressView.setVisibility(View.GONE);

        costPerDayPrevMonthCard = findViewById(R.id.costPerDayPrevMonthCard);
        costPerDayPrevMonthCardSeparator = findViewById(R.id.costPerDayPrevMonthCardSeparator);

        transactionsTotalSpentLabel = (TextView) findViewById(R.id.transactionsTotalSpentLabel);
        transactionSpentThisMonthLabel = (TextView)findViewById(R.id.transactionSpentThisMonthLabel);

        filterButton = findViewById(R.id.filterButton);


        transactionRecyclerView = (RecyclerView)findViewById(R.id.transactionRecyclerView);
        transactionRefreshLayoutView = (SwipeRefreshLayout)findViewById(R.id.transactionRefreshLayoutView);

        headerReports = findViewById(R.id.headerReports);
        headerTransactions = findViewById(R.id.headerTransactions);
        switchReports = findViewById(R.id.switchReports);
        switchTransactions = findViewById(R.id.switchTransactions);



        refuellingsView = (TextView)findViewById(R.id.refuellingsView);

        segmentedTabSelector = (SegmentedGroup)findViewById(R.id.segmentedTabSelector);
        segmentedTabButtonTransactions = (RadioButton)findViewById(R.id.segmentedTabButtonTransactions);
        segmentedTabButtonReports = (RadioButton)findViewById(R.id.segmentedTabButtonReports);

        preferredStationCard = findViewById(R.id.preferredStationCard);

        chartsHolder= (ViewGroup)findViewById(R.id.chartsHolder);
        chartsScroll= (HorizontalScrollView)findViewById(R.id.chartsScroll);
        chartsScrollContent = (ViewGroup)findViewById(R.id.chartsScrollContent);

        reportTotalSpentView = (TextView)findViewById(R.id.reportTotalSpentView);
        reportsTotalVolumeLabel = (TextView)findViewById(R.id.reportsTotalVolumeLabel);
        reportsCostPerDayLabel = (TextView)findViewById(R.id.reportsCostPerDayLabel);
        costPerDayPrevMonthView = (TextView)findViewById(R.id.costPerDayPrevMonthView);

        reportsStationImage = (ImageView)findViewById(R.id.reportsStationImage);

        reportsStationName = (TextView)findViewById(R.id.reportsStationName);
        reportsStationAddress = (TextView)findViewById(R.id.reportsStationAddress);

        menuBar = (MenuBarControl)findViewById(R.id.menuBar);

        tFuelIndicatorMarine = findViewById(R.id.tFuelIndicatorMarine);
        tFuelIndicatorRoad = findViewById(R.id.tFuelIndicatorRoad);
        tFuelIndicatorAviation = findViewById(R.id.tFuelIndicatorAviation);

        reportsContentScroll = findViewById(R.id.reportsContentScroll);
        transactionsContentView = findViewById(R.id.transactionsContentView);
        tFuelIndicatorAviationStripe = (CardView) findViewById(R.id.tFuelIndicatorAviationStripe);
        tFuelIndicatorMarineStripe = (CardView)findViewById(R.id.tFuelIndicatorMarineStripe);
        tFuelIndicatorRoadStripe = (CardView)findViewById(R.id.tFuelIndicatorRoadStripe);

        tFuelIndicatorMarineLabel = (TextView)findViewById(R.id.tFuelIndicatorMarineLabel);
        tFuelIndicatorRoadLabel = (TextView)findViewById(R.id.tFuelIndicatorRoadLabel);
        tFuelIndicatorAviationLabel = (TextView) findViewById(R.id.tFuelIndicatorAviationLabel);


        // The reports pane starts visible, which matches the initial value of currentView,
        // VIEW_TYPE_REPORTS.
        transactionsContentView.setVisibility(View.GONE);
        headerTransactions.setVisibility(View.GONE);

        reportsContentScroll.setVisibility(View.VISIBLE);
        headerReports.setVisibility(View.VISIBLE);

        // This runs before the check listener is attached below, so it only sets the tab's state
        // without switching panes. The switch happens through the showTransactions call at the end
        // of onCreate.
        segmentedTabButtonTransactions.setChecked(true);


        segmentedTabSelector.setOnCheckedChangeListener((group,checkedId)->{

            if(checkedId == R.id.segmentedTabButtonTransactions){
                showTransactions();
            }else if(checkedId == R.id.segmentedTabButtonReports){
                showReports();
            }
            Log.e(getClass().getName(), "" + checkedId);

        });

        // The adapter is built once, with the driver profile and network info prefs held when the
        // activity was created.
        adapter = new TransactionRecyclerAdapter(this, prefs.getDriverProfile(), prefs.getNetworkInfo());
        recyclerLayoutManager = new LinearLayoutManager(this);
        transactionRecyclerView.setLayoutManager(recyclerLayoutManager);
        transactionRecyclerView.setAdapter(adapter);

        transactionRefreshLayoutView.setColorSchemeColors(ContextCompat.getColor(this, R.color.usual_text_color),
                ContextCompat.getColor(this, R.color.usual_text_color),
                ContextCompat.getColor(this, R.color.usual_text_color));
        transactionRefreshLayoutView.setProgressBackgroundColorSchemeResource(R.color.reloader_bkg);

        // A pull-to-refresh empties the list, puts the paging state back to a first load and
        // requests both data sets again. This includes the two-step transaction load, because
        // attemptedToLoadYearBelow is cleared.
        transactionRefreshLayoutView.setOnRefreshListener(()->{
            if(adapter != null){
                adapter.setData(new ArrayList<>());
            }

            resetPaginationSettings();
            new GetTransactionsTask().execute();
            new GetReportsTask().execute();


        });

        // Loads older transactions as the user nears the end of the list; see scrollListener.
        transactionRecyclerView.addOnScrollListener(scrollListener);

        // Only TransactionFC rows open the details dialog; any other row type in the flat list is
        // ignored on click.
        adapter.setListener((Object row)->{
            if(row instanceof TransactionFC){
                TransactionFC transactionFC = (TransactionFC)row;

                Intent intent = new Intent(ReportsActivity.this, TransactionDetailsDialog.class);
                // The transaction is handed to the dialog in serialized form, as an intent extra.
                intent.putExtra(TransactionDetailsDialog.EXTRA_TRANSACTION, transactionFC.serialize());
                startActivity(intent);

            }
        });

        // RefineResultsActivity edits the shared FilterStatus. When the user returns, onResume
        // calls loadData, which queries again with the new filter.
        filterButton.setOnClickListener(v->{
            Intent intent = new Intent(ReportsActivity.this, RefineResultsActivity.class);
            startActivity(intent);
        });

        // The filter button starts hidden; showTransactions makes it visible and showReports hides
        // it again.
        filterButton.setVisibility(View.INVISIBLE);
        switchReports.setOnClickListener(v -> {
            showReports();
        });

        switchTransactions.setOnClickListener(v -> {
            showTransactions();
        });

        // Because currentView starts as VIEW_TYPE_REPORTS, this call passes its guard and runs the
        // full switch to the transactions pane.
        showTransactions();

    }

    /**
     * Reports from the cache or from the last non-empty API response; null until either one
     * provides data. prepareReports and displayCurrentReport both read it.
     */
    List<ReportForMonthFC> reports;


    //loads the monthly reports from the API
    private class GetReportsTask extends AsyncTaskEx<Void, Void, Void> {


        /**
         * Filled by doInBackground and read in onPostExecute.
         */
        WsHTTPResponse<List<ReportForMonthFC>> result;

        @Override
        protected Void doInBackground(Void... voids) {



            // Requests reports with every parameter null, so none of the current filter settings
            // are applied here.
            result = service.getFCReports(null, null, null, null, null, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The loading overlay is hidden whether or not the response is valid.
            setLoading(false);

            if(result.isValid()){

                List<ReportForMonthFC> reportFC = result.getExpectedResponse();

                // The response is cached even when empty. loadData treats an empty cache the same
                // as no cache and shows the overlay.
                prefs.setReportsLastResult(reportFC);
                // An empty list leaves the previous reports and currentReport in place, and the
                // views are rebuilt from them.
                if(reportFC.size() > 0) {
                    reports = reportFC;

                    DateTime dt = DateTime.now();
                    selectedMonth = dt.getMonthOfYear();
                    // Only the month number is compared, and the last matching report wins. If no
                    // report matches, currentReport keeps its earlier value.
                    for (ReportForMonthFC rp : reports) {
                        if(rp.getMonth() == dt.getMonthOfYear()){
                            currentReport = rp;
                        }
                    }
                }

                prepareReports();
                displayCurrentReport();

            }else{
                // Errors reach the user only in developer mode; otherwise a failed response
                // changes nothing on screen.
                if(result.getError() != null && getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(ReportsActivity.this, result.getError().getMessage(), Toast.LENGTH_LONG);
                }

            }
        }

    }

    /**
     * Pages backwards in time. When the last visible position is within three rows of the end (for
     * example, position 17 or more out of 20 items), both bounds move back one year and another
     * request starts. Nothing starts while a request is pending or after endOfStream is set.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if(!loadingInProgress && !endOfStream){
                if (recyclerLayoutManager.findLastVisibleItemPosition() >= adapter.getItemCount()-3) {
                    // The flag is set before execute, so scroll events that arrive before the task
                    // starts cannot start a second request.
                    loadingInProgress = true;
                    currentBottomBoundDate = currentBottomBoundDate.withYear(currentBottomBoundDate.getYear()-1);
                    currentUpperBoundDate = currentUpperBoundDate.withYear(currentUpperBoundDate.getYear()-1);
                    new GetTransactionsTask().execute();
                }
            }

        }

    };

    /**
     * currentFlats gathers the rows to display from the transaction responses. currentTotal holds
     * the total from the latest valid response.
     */
    List<Object> currentFlats = new ArrayList<>();
    Double currentTotal = 0.0;

    //loads the filtered transactions from the API, a date span at a time
    private class GetTransactionsTask extends AsyncTaskEx<Void, Void, Void> {


        WsHTTPResponse<FuelTransactionFilterResult> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the calling thread, so a scroll cannot start another request before this
            // one runs.
            loadingInProgress = true;
            extraProgressView.setVisibility(View.VISIBLE);

        }
        @Override
        protected Void doInBackground(Void... voids) {
            loadingInProgress = true;



            // The filter state shared with RefineResultsActivity, read fresh on every request.
            FilterStatus current = FilterStatus.getCurrent();

            //frame network request
            List<Integer> fuelTypes = null;
            // fuelTypes stays null when there is no network info, no profiles or no selection.
            // Otherwise it holds the icons of the selected profiles that have both a UUID and an
            // icon, which may be an empty list.
            NetworkInfoResponse networkInfo = prefs.getNetworkInfo();

            if( networkInfo != null && networkInfo.getPaymentProfiles() != null && current.getSelectedProfiles() != null){
                fuelTypes = new ArrayList<>();
                for(PaymentProfile pp : networkInfo.getPaymentProfiles()){
                    if(pp.getUuid() != null && pp.getIcon() != null && current.getSelectedProfiles().contains(pp.getUuid())){
                        fuelTypes.add(pp.getIcon());
                    }
                }
            }

            // An explicit date filter takes the place of the paging bounds, so while it is set,
            // moving the bounds in the scroll listener or after the first response does not change
            // the query.
            result = service.getFCTransactions(fuelTypes, current.getSelectedRange1(),
                    current.getSelectedRange2(),current.isDateFilterSet()?current.getDate1AsParam():Formats.apiDateFormatter.print(currentBottomBoundDate),
                    current.isDateFilterSet()?current.getDate2AsParam():Formats.apiDateFormatter.print(currentUpperBoundDate), current.getMerchantsUIDs());



            // Only a response with at least one month of transactions is cached, so an empty
            // result never overwrites the cached list that loadData shows.
            if(result.isValid() && result.getExpectedResponse() != null && result.getExpectedResponse().getTransactionsPerMonth() != null
                    && !result.getExpectedResponse().getTransactionsPerMonth().isEmpty()){
                prefs.setFilteredTransactionLastResult(result.getExpectedResponse());

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // loadingInProgress is cleared before a follow-up request may be started below; that
            // request's onPreExecute sets it again.
            setLoading(false);
            extraProgressView.setVisibility(View.GONE);

            transactionRefreshLayoutView.setRefreshing(false);

            loadingInProgress = false;
            if(result.isValid() ){

                FuelTransactionFilterResult monthTransactions = result.getExpectedResponse();
                // The total is replaced, not added to, so after the widened request it shows the
                // wider span's total.
                currentTotal = monthTransactions.getAmountTotalWithDiscountIncluded();
                // This expects prefs to hold network info for the currency symbol, as do the other
                // labels in this screen.
                transactionsTotalSpentLabel.setText(prefs.getNetworkInfo().getCurrencySymbol() + Formats.getFC_FORMAT().format(currentTotal));

                // The "this month" figure is taken only from the first response, which covers the
                // current year, and the widened response does not overwrite it.
                if(!attemptedToLoadYearBelow){
                    transactionSpentThisMonthLabel.setText(prefs.getNetworkInfo().getCurrencySymbol() + Formats.getFC_FORMAT().format(monthTransactions.getAmountTotalThisMonthWithDiscountIncluded())+" this month");
                }

                // flat rows for the paginated recyclerView
                List<Object> flats = result.getExpectedResponse().getFlatResults();

                currentFlats.addAll(flats);

                // The first successful page covers only the current calendar year; it then widens
                // the lower bound by ten years and the upper bound by a day, clears the rows
                // gathered so far and starts one more request, so the second response replaces
                // the first rather than adding to it.
                if(!attemptedToLoadYearBelow){
                    attemptedToLoadYearBelow = true;

                    // For a year Y the bounds Y-01-01 to (Y+1)-01-01 become (Y-10)-01-01 to
                    // (Y+1)-01-02 after this line and the plusDays below.
                    currentBottomBoundDate = currentBottomBoundDate.withYear(currentBottomBoundDate.getYear()-10);
                    currentUpperBoundDate = currentUpperBoundDate.withYear(currentUpperBoundDate.getYear());
                    currentUpperBoundDate = currentUpperBoundDate.plusDays(1);

                    currentFlats.clear();

                    new GetTransactionsTask().execute();

                }else{
                    // After the widened response, scroll paging is switched off until
                    // resetPaginationSettings runs again.
                    endOfStream = true;
                }

                // On the first pass currentFlats was just cleared, so this loop, the fill and the
                // idling update below act only on the rows of the widened response.
                for(Object o : currentFlats){
                    if(o instanceof TransactionFC){
                        TransactionFC item = (TransactionFC)o;


                        // Each transaction's merchant logo loads on its own. As each one arrives,
                        // it is stored on the item and the whole adapter is refreshed.
                        new CommonTasks.LoadSiteImage(item.getSite().getMerchantLogo(),new CommonTasks.CommonTaskListener(){
                            @Override
                            public void onPreExecute() {

                            }

                            @Override
                            public void onPostExecute(Object result) {
                                item.setLogoBitmap((Bitmap)result);
                                adapter.notifyDataSetChanged();
                            }
                        }, false).execute();
                    }

                }

                // An empty row list leaves the adapter as it was, so rows filled from the cache in
                // loadData stay on screen.
                if(!currentFlats.isEmpty()){
                    fillWithData(currentFlats, false);
                    if(attemptedToLoadYearBelow){
                        calmIdlingResources();
                    }

                }



            }else if(result.getError() != null){
                // A failed widened request also lowers the idling counter, so tests waiting on it
                // do not hang.
                if(attemptedToLoadYearBelow){
                    calmIdlingResources();
                }
                if(getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(ReportsActivity.this, result.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }


        }
    }

    //resets the paging state to the values a query or refresh begins with
    private void resetPaginationSettings(){
        endOfStream = false;
        loadingInProgress = false;
        currentFlats.clear();
        currentTotal = 0.0;
        // Clearing this makes the next transaction response take the first-pass path again: widen
        // the bounds, then issue the second request.
        attemptedToLoadYearBelow = false;

        currentBottomBoundDate = DateTime.now().withMonthOfYear(1).withDayOfMonth(1).withHourOfDay(0);
        currentUpperBoundDate = DateTime.now().withMonthOfYear(1).withDayOfMonth(1).withHourOfDay(0).plusYears(1);
    }
    boolean attemptedToLoadYearBelow;

    /**
     * Gives the adapter the new rows and copies them into loadedFlatResults for tests. With clear
     * set, an empty list hides the refresh layout; without it, a non-empty list shows it. In all
     * other cases visibility is left unchanged.
     */
    private void fillWithData(List<Object> freshAdd, boolean clear){
        if(freshAdd == null){
            // A null list is treated as empty, so the adapter and the tests' copy never hold null.
            freshAdd = new ArrayList<>();
        }

        adapter.setData(freshAdd);

        ArrayList<Object> loaded = new ArrayList<>();
        loaded.addAll(freshAdd);
        loadedFlatResults = loaded;
        if(clear){
            if (freshAdd.size() <= 0) {
                transactionRefreshLayoutView.setVisibility(View.GONE);
            }
        }else{
            if(freshAdd.size() > 0){
                transactionRefreshLayoutView.setVisibility(View.VISIBLE);


            }
        }

    }

    /**
     * The idling counter is raised only while attemptedToLoadYearBelow is false. On the first
     * resume it goes to 1 and the widened response brings it back to 0. Later resumes find the
     * flag already true and skip the raise.
     */
    private void loadData(){
        if(!attemptedToLoadYearBelow){
            getIdlingResource().increment();
        }


        currentBottomBoundDate = DateTime.now().withMonthOfYear(1).withDayOfMonth(1).withHourOfDay(0);
        currentUpperBoundDate = DateTime.now().withMonthOfYear(1).withDayOfMonth(1).withHourOfDay(0).plusYears(1);

        resetPaginationSettings();

        // Cached transactions appear at once; without a cache, the overlay stays until a task's
        // onPostExecute hides it.
        if(prefs.getFilteredTransactionLastResult() != null) {
            fillWithData(prefs.getFilteredTransactionLastResult().getFlatResults(), false);

        }else{
            setLoading(true);
        }

        // Cached reports are shown at once and later replaced by GetReportsTask; with no cached
        // reports, the overlay is shown instead.
        List<ReportForMonthFC> cachedReports = prefs.getReportsLastResult();
        reports = cachedReports;
        if(cachedReports  == null || cachedReports.isEmpty()){
            setLoading(true);
        }else{
            DateTime dt = DateTime.now();
            selectedMonth = dt.getMonthOfYear();

            // As in GetReportsTask, the last report with the current month number wins; with no
            // match, currentReport keeps its earlier value.
            for(ReportForMonthFC rp: cachedReports){
                if(rp.getMonth() == dt.getMonthOfYear()){
                    currentReport = rp;
                }
            }
            prepareReports();
            displayCurrentReport();
        }

        FilterStatus current = FilterStatus.getCurrent();
        //with no profile selected all three fuel indicators are lit, otherwise only those of the selected profiles
        if(current.getSelectedProfiles() == null || current.getSelectedProfiles().size() <= 0){
            setRoadIndicatorOn(true);
            setMarineIndicatorOn(true);
            setAviationIndicatorOn(true);
        }else{
            setRoadIndicatorOn(false);
            setMarineIndicatorOn(false);
            setAviationIndicatorOn(false);
            // When a profile selection exists, this expects prefs to hold network info with a list
            // of payment profiles.
            NetworkInfoResponse response = prefs.getNetworkInfo();
            for(PaymentProfile pp : response.getPaymentProfiles()){
                if(current.getSelectedProfiles().contains(pp.getUuid())){
                    if(pp.getIcon() == PaymentProfile.ICON_CAR){
                        setRoadIndicatorOn(true);
                    }else if(pp.getIcon() == PaymentProfile.ICON_BOAT){
                        setMarineIndicatorOn(true);
                    }else if(pp.getIcon() == PaymentProfile.ICON_PLANE){
                        setAviationIndicatorOn(true);
                    }
                }
            }
        }


        // Both requests run on every resume, after the cached data is already on screen.
        new GetTransactionsTask().execute();
        new GetReportsTask().execute();


    }
    @Override
    protected void onResume() {
        super.onResume();
        loadData(); // on each return too, so the filters chosen on RefineResults apply


    }

    /**
     * On, the indicator is fully opaque and its stripe and label use the aviation colour. Off, the
     * stripe and label turn white and the indicator drops to 30% opacity. The marine and road
     * versions below follow the same pattern with their own colours.
     */
    private void setAviationIndicatorOn(boolean on){
        if(on){
            tFuelIndicatorAviation.setAlpha(1.f);
            tFuelIndicatorAviationStripe.setCardBackgroundColor(Color.parseColor("#DE6969"));
            tFuelIndicatorAviationLabel.setTextColor(Color.parseColor("#DE6969"));
        }else{
            tFuelIndicatorAviationStripe.setCardBackgroundColor(Color.parseColor("#ffffff"));
            tFuelIndicatorAviationLabel.setTextColor(Color.parseColor("#ffffff"));
            tFuelIndicatorAviation.setAlpha(.3f);
        }
    }
    private void setMarineIndicatorOn(boolean on){
         if(on){
             tFuelIndicatorMarine.setAlpha(1.f);
             tFuelIndicatorMarineStripe.setCardBackgroundColor(Color.parseColor("#91EBFF"));
             tFuelIndicatorMarineLabel.setTextColor(Color.parseColor("#91EBFF"));
         }else{
             tFuelIndicatorMarineStripe.setCardBackgroundColor(Color.parseColor("#ffffff"));
             tFuelIndicatorMarineLabel.setTextColor(Color.parseColor("#ffffff"));
             tFuelIndicatorMarine.setAlpha(.3f);
         }
    }

    private void setRoadIndicatorOn(boolean on){
        if(on){
            tFuelIndicatorRoad.setAlpha(1.f);
            tFuelIndicatorRoadStripe.setCardBackgroundColor(Color.parseColor("#FFD9B7"));
            tFuelIndicatorRoadLabel.setTextColor(Color.parseColor("#FFD9B7"));
        }else{
            tFuelIndicatorRoadStripe.setCardBackgroundColor(Color.parseColor("#ffffff"));
            tFuelIndicatorRoadLabel.setTextColor(Color.parseColor("#ffffff"));
            tFuelIndicatorRoad.setAlpha(.3f);
        }
    }


    /**
     * Starts as REPORTS to match the pane that onCreate shows first; the two show methods switch
     * it.
     */
    int currentView = VIEW_TYPE_REPORTS;

    /**
     * Swaps the two switch backgrounds and fades the transactions pane in and the reports pane
     * out. The reports content is set to GONE only when its fade ends, and the guard makes a
     * repeated call do nothing.
     */
    private void showTransactions(){
        if(currentView != VIEW_TYPE_TRANSACTIONS){
            filterButton.setVisibility(View.VISIBLE);
            currentView = VIEW_TYPE_TRANSACTIONS;
            animateBackgroundForView(switchReports, Color.parseColor("#dddddd"), Color.parseColor("#ffffff"));
            animateBackgroundForView(switchTransactions, Color.parseColor("#ffffff"), Color.parseColor("#dddddd"));

            transactionsContentView.setVisibility(View.VISIBLE);
            headerTransactions.setVisibility(View.VISIBLE);

            ViewUtils.applyFadeAnimation(true, transactionsContentView, transitionSpeed);
            ViewUtils.applyFadeAnimation(true, headerTransactions, transitionSpeed);

            ViewUtils.applyFadeAnimation(false, reportsContentScroll, transitionSpeed, ()->{
                reportsContentScroll.setVisibility(View.GONE);
            }, 0.0f);
            // The reports header is hidden at once, before its fade-out starts, so it does not
            // overlap the transactions header while both animate.
            headerReports.setVisibility(View.GONE);
            ViewUtils.applyFadeAnimation(false, headerReports, transitionSpeed, ()->{

            }, 0.0f);

            transactionsContentView.bringToFront();

        }
    }

    /**
     * This mirrors showTransactions. The month charts are also scrolled to their right end
     * whenever reports exist, even when this pane is already showing.
     */
    private void showReports(){
        if(currentView != VIEW_TYPE_REPORTS){
            filterButton.setVisibility(View.INVISIBLE);
            currentView = VIEW_TYPE_REPORTS;
            animateBackgroundForView(switchTransactions, Color.parseColor("#dddddd"), Color.parseColor("#ffffff"));
            animateBackgroundForView(switchReports, Color.parseColor("#ffffff"), Color.parseColor("#dddddd"));
            reportsContentScroll.setVisibility(View.VISIBLE);
            headerReports.setVisibility(View.VISIBLE);

            ViewUtils.applyFadeAnimation(true, reportsContentScroll, transitionSpeed);
            ViewUtils.applyFadeAnimation(true, headerReports, transitionSpeed);

            ViewUtils.applyFadeAnimation(false, transactionsContentView, transitionSpeed, ()->{
                transactionsContentView.setVisibility(View.GONE);
            }, 0.0f);
            headerTransactions.setVisibility(View.GONE);
            ViewUtils.applyFadeAnimation(false, headerTransactions, transitionSpeed, ()->{
                headerTransactions.setVisibility(View.GONE);
            }, 0.0f);

            reportsContentScroll.bringToFront();
        }
        if(reports != null){
            // post waits until after the pending layout, so fullScroll works with the measured
            // width of the newly added bars.
            chartsScroll.post(()->{
                chartsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            });
        }



    }

    /**
     * ArgbEvaluator blends each colour channel between from and to, and every animation frame sets
     * that colour as the view's background.
     */
    private void animateBackgroundForView(View view, int from, int to){
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        anim.setDuration(transitionSpeed);

        anim.addUpdateListener ( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        anim.start();
    }

    @Override
    protected void onStart() {
        super.onStart();


        menuBar.markActivity();
    }

    /**
     * Deselects every other bar. For the tapped bar, it takes that bar's month and report and
     * redraws the summary; a month with no report gives a null report and the summary shows zeros.
     */
    @Override
    public void onMonthBarSelected(MonthBarUsageControl selectedControl) {
        for(MonthBarUsageControl ctrl : monthBarControls){
            if(ctrl != selectedControl){
                ctrl.setBarSelected(false);
            }else{
                selectedMonth = ctrl.getMonth().getMonthOfTheYear();
                currentReport = ctrl.getReport();
                displayCurrentReport();
            }
        }
    }

    private void setLoading(boolean loading){
        if(loading) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }else{
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilt by prepareReports and walked by onMonthBarSelected to deselect the bars that were
     * not tapped.
     */
    List<MonthBarUsageControl> monthBarControls = new ArrayList<>();

    /**
     * Builds one bar per month returned by FilterMonth.generateMonthSpanUntil for the current
     * month, in that order (the LinkedHashMap keeps it). Each bar gets the matching report or
     * null, and every bar gets the same maximum amount so they share one scale. The bar whose
     * report is for the current month starts selected, and the row then scrolls to its right end.
     */
    private void prepareReports(){
        DateTime dt = DateTime.now();
        if(reports != null){
            // The maximum starts at 0, so if every amount is zero or below, 0 is passed as the
            // maximum.
            Double maxUsage = 0.;
            for(ReportForMonthFC month : reports){

                if(month.getAmountSum() > maxUsage){
                    maxUsage = month.getAmountSum();
                }
            }



            List<FilterMonth> selectable = FilterMonth.generateMonthSpanUntil(dt.getMonthOfYear());

            Map<FilterMonth, ReportForMonthFC> reportsByMonth = new LinkedHashMap<>();
            for(FilterMonth month: selectable){
                ReportForMonthFC monthReport = null;
                // Only the month number is matched, and the last matching report wins, as in the
                // loaders.
                for(ReportForMonthFC rp : reports){
                    if(rp.getMonth() == month.getMonthOfTheYear()){
                        monthReport = rp;
                    }
                }

                reportsByMonth.put(month, monthReport);
            }

            // The old bars are dropped from both the list and the layout before new ones are
            // added, so repeated calls do not stack duplicates.
            this.monthBarControls.clear();



            this.chartsScrollContent.removeAllViews();

            for(FilterMonth month : reportsByMonth.keySet()){
                MonthBarUsageControl tile = new MonthBarUsageControl(this);
                ReportForMonthFC report = reportsByMonth.get(month);


                this.chartsScrollContent.addView(tile);

                tile.setReport(report, month, maxUsage);

                tile.setListener(this);

                this.monthBarControls.add(tile);

                if(report != null && dt.getMonthOfYear() == report.getMonth()) {
                    tile.setBarSelected(true);
                }else{
                    tile.setBarSelected(false);
                }


            }

            chartsScroll.post(()->{
                chartsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            });
        }
    }

    /**
     * The day count comes from today's date whatever month is selected. On the 1st the text reads
     * "in 1 day"; on the 15th, "in 15 days". The previous-month report is found by month number
     * selectedMonth - 1, and the last match wins.
     */
    private void displayCurrentReport(){
        DateTime dateTime = DateTime.now();
        int day = dateTime.getDayOfMonth();
        String days = " days";
        if(day == 1){
            days = " day";
        }

        ReportForMonthFC previous = null;
        if(reports != null) {
            for (ReportForMonthFC pastReport : reports) {
                if (pastReport.getMonth() == (selectedMonth - 1)) {
                    previous = pastReport;
                }
            }
        }

        if(currentReport != null){

            refuellingsView.setText(currentReport.getTransactionCount() + " refuellings in " + day + days);

            reportTotalSpentView.setText(prefs.getNetworkInfo().getCurrencySymbol() + Formats.getFC_FORMAT().format(currentReport.getAmountSum()));
            reportsTotalVolumeLabel.setText(Formats.getFC_FORMAT().format(currentReport.getVolumeSum()) + " " +prefs.getNetworkInfo().getVolumeUnit().getUnit());
            reportsCostPerDayLabel.setText(prefs.getNetworkInfo().getCurrencySymbol() + Formats.getFC_FORMAT().format(currentReport.getAmountPerDay()));

            SiteFC preferred = currentReport.getPreferredSite();
            if(preferred != null){
                preferredStationCard.setVisibility(View.VISIBLE);

                // Name and address are each shown only when they are not empty or whitespace-only;
                // otherwise that line is hidden.
                if(!Strings.isEmptyOrWhitespace(preferred.getName())){
                    reportsStationName.setText(preferred.getName());
                    reportsStationName.setVisibility(View.VISIBLE);

                }else{
                    reportsStationName.setVisibility(View.GONE);
                }

                if(!Strings.isEmptyOrWhitespace(preferred.getAddress())){
                    reportsStationAddress.setText(preferred.getAddress());
                    reportsStationAddress.setVisibility(View.VISIBLE);
                }else{
                    reportsStationAddress.setVisibility(View.GONE);
                }
            }else{

                preferredStationCard.setVisibility(View.GONE);
                reportsStationName.setVisibility(View.GONE);
                reportsStationAddress.setVisibility(View.GONE);
            }


            if(preferred != null){
                CommonTasks.LoadSiteImage imageLoader = new CommonTasks.LoadSiteImage(preferred.getMerchantLogo(), new CommonTasks.CommonTaskListener() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // A result that is not a Bitmap clears the image, so the logo of an
                        // earlier station is not left showing.
                        if (result instanceof Bitmap) {
                            reportsStationImage.setImageBitmap((Bitmap) result);
                        }else{
                            reportsStationImage.setImageBitmap(null);
                        }

                    }
                }, false);
                imageLoader.execute();
            }

        }else{
            preferredStationCard.setVisibility(View.GONE);
            refuellingsView.setText("0 refuellings in " + day + days);

            reportTotalSpentView.setText(prefs.getNetworkInfo().getCurrencySymbol() + "0");
            reportsTotalVolumeLabel.setText("0" + " " + prefs.getNetworkInfo().getVolumeUnit().getUnit());
            reportsCostPerDayLabel.setText(prefs.getNetworkInfo().getCurrencySymbol() +"0");
            reportsStationName.setText("N/A");
            reportsStationAddress.setText("N/A");


        }
        // The previous month's cost per day is shown only when a report for month selectedMonth -
        // 1 was found above.
        if(previous != null){
            costPerDayPrevMonthView.setText(prefs.getNetworkInfo().getCurrencySymbol()  + Formats.getFC_FORMAT().format(previous.getAmountPerDay()));

            costPerDayPrevMonthCard.setVisibility(View.VISIBLE);
            costPerDayPrevMonthCardSeparator.setVisibility(View.VISIBLE);

        }else{

            costPerDayPrevMonthCard.setVisibility(View.GONE);
            costPerDayPrevMonthCardSeparator.setVisibility(View.GONE);

        }


    }

}
