/*
 * Shows one fuel site passed in as JSON, lays its hoses out as cards two to a table row, and keeps
 * their availability current by polling the service while the screen is visible. Tapping an
 * enabled card or the go button sends the chosen hose and the site to SelectAmountActivity as
 * serialized extras. onCreate builds each card through addHoseView, which records it in hoseViews.
 * pollHoseStatus replaces selectedSite with each fresh response and restyles matching cards
 * through updateHoseViewStatus. The isVisible and polling flags, set by onResume and onPause,
 * decide whether each finished poll schedules another.
 */
package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.AlphanumComparator;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.FuelHose;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Allows the user to select a fuel hose at a site, and then passes the hose and site onwards to the
 * select amount activity.
 */
public class SelectPumpActivity extends AbstractActivity {

    /**
     * Intent extra key; its value is a JSON string that onCreate parses into selectedSite.
     */
    public final static String EXTRA_SITE = "site";
    String extraSite;

    NetworkInfoResponse networkInfo;

    FuelSite selectedSite;
    TextView siteNameView;
    TextView siteAddressView;
    TextView noPumpLabel;
    ImageView siteImageView;
    View siteFuelTypeHolder;
    ImageView siteFuelTypeImageView;
    ScrollView pumpScroll;

    ImageView backView;

    TableLayout pumpTableView;

    /**
     * Set by a card tap or by the single-free-hose shortcut in onCreate; goAhead refuses to
     * continue while it is null.
     */
    FuelHose selectedHose;

    View goButton;
    /**
     * Maps each hose object to the views of its card. addHoseView fills it, and each poll reads it
     * to find the card for a hose in the fresh response, so a polled hose with no equal key here
     * is left alone.
     */
    HashMap<FuelHose, HoseViewHolder> hoseViews = new HashMap<FuelHose, HoseViewHolder>();

    @Override
    public void requestCloseActivities(Class[] activities) {
        super.requestCloseActivities(activities);
        // This activity finishes itself only when its own class appears in the list.
        for (Class clazz : activities) {
            if (getClass().equals(clazz)) {
                finish();
            }
        }
    }

    @Override
    protected String getPageName() {
        return "SelectPumpPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_pump);

        networkInfo = prefs.getNetworkInfo();

        if (getIntent() != null && getIntent().getExtras() != null) {
            extraSite = getIntent().getExtras().getString(EXTRA_SITE);
        }

        selectedSite = FuelSite.fromJsonString(extraSite, FuelSite.class);
        siteAddressView = findViewById(R.id.siteAddressView);
        noPumpLabel = findViewById(R.id.noPumpLabel);
        siteNameView = findViewById(R.id.siteNameView);
        siteImageView = findViewById(R.id.siteImageView);
        siteFuelTypeHolder = findViewById(R.id.siteFuelTypeHolder);
        siteFuelTypeImageView = findViewById(R.id.siteFuelTypeImageView);
        goButton = findViewById(R.id.goButton);
        pumpScroll = findViewById(R.id.pumpScroll);
        pumpTableView = findViewById(R.id.pumpTableView);

        backView = findViewById(R.id.backView);

        PaymentProfile profile = selectedSite.getPaymentProfile();

        // The profile icon picks the image here: code 1 is the boat, code 0 the plane. Without a
        // profile or an icon, the whole fuel-type holder is hidden.
        if (profile != null && profile.getIcon() != null) {
            if (profile.getIcon() == 1) {
                siteFuelTypeImageView.setImageResource(R.drawable.profile_white_boat);
            } else if (profile.getIcon() == 0) {
                siteFuelTypeImageView.setImageResource(R.drawable.profile_white_plane);
            }
        } else {
            siteFuelTypeHolder.setVisibility(View.GONE);
        }

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        siteNameView.setText(selectedSite.getName());

        if (!Strings.isEmptyOrWhitespace(selectedSite.getLocation())) {
            siteAddressView.setText(selectedSite.getLocation());
            siteAddressView.setVisibility(View.VISIBLE);
        } else {
            siteAddressView.setVisibility(View.GONE);
        }

        // This later block sets the image that stays on screen: icon 0 gives the car, 1 the boat,
        // 2 the plane. Any other value keeps the image chosen above.
        if (profile != null && selectedSite.getPaymentProfile().getIcon() != null && selectedSite.getPaymentProfile().getIcon() == 0) {
            siteFuelTypeImageView.setImageResource(R.drawable.profile_white_car);

        } else if (profile != null && selectedSite.getPaymentProfile().getIcon() != null && selectedSite.getPaymentProfile().getIcon() == 1) {
            siteFuelTypeImageView.setImageResource(R.drawable.profile_white_boat);


        } else if (profile != null && selectedSite.getPaymentProfile().getIcon() != null && selectedSite.getPaymentProfile().getIcon() == 2) {
            siteFuelTypeImageView.setImageResource(R.drawable.profile_white_plane);
        }

        // These defaults assume the site has hoses; the empty case below swaps the two views.
        pumpScroll.setVisibility(View.VISIBLE);
        noPumpLabel.setVisibility(View.GONE);

        //Add the hoses into the scroller
        if (selectedSite != null) {
            if (selectedSite.getHoses().isEmpty()) {
                pumpScroll.setVisibility(View.GONE);
                noPumpLabel.setVisibility(View.VISIBLE);
            } else {

                //If we have a single free hose, go straight on to the next screen
                if (selectedSite.getHoses().size() == 1 && "free".equals(selectedSite.getHoses().get(0).getStatus())) {
                    // startActivity leaves this activity on the back stack, so onCreate goes on
                    // building the card grid and the user comes back to it on back.
                    selectedHose = selectedSite.getHoses().get(0);
                    goAhead();
                }

                //Ordinal order the hoses
                try {
                    // The sort works in place on the site's own hose list, which is the list the
                    // pairing loop below walks. If the comparator throws, the exception is printed
                    // and the list keeps its existing order.
                    final AlphanumComparator c = new AlphanumComparator();
                    Collections.sort(selectedSite.getHoses(), new Comparator<FuelHose>() {
                        @Override
                        public int compare(FuelHose lhs, FuelHose rhs) {
                            return c.compare(lhs.getName(), rhs.getName());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


                //Group the hoses into pairs
                int i = 0;
                // Trace for three hoses: i=0 opens row one with card 0 and a 10dp gap, i=1 adds
                // card 1, and i=2 opens row two with 10dp top padding, card 2 and a gap. The
                // odd-count block then fills the empty second column.
                TableRow row = null;
                for (FuelHose hose : selectedSite.getHoses()) {

                    if (i % 2 == 0) {
                        row = new TableRow(this);
                        pumpTableView.addView(row);

                        //Pad between vertical rows
                        if (i > 0) {
                            row.setPadding(0, (int) ViewUtils.convertDpToPixel(10, this), 0, 0);
                        }
                    }

                    addHoseView(hose, row, i);

                    //Pad between horizontal columns
                    if (i % 2 == 0) {
                        View pad = new View(this);
                        TableRow.LayoutParams lp = new TableRow.LayoutParams((int) ViewUtils.convertDpToPixel(10, this), TableRow.LayoutParams.MATCH_PARENT);
                        row.addView(pad);
                        pad.setLayoutParams(lp);
                    }

                    i++;
                }

                //we need to space the final view to the left if we have an odd hose count
                if (i % 2 != 0) {
                    // Weight 1 with zero width gives this spacer the same share of the row as a
                    // card. The lone card therefore keeps half the row width instead of stretching
                    // across it.
                    View pad = new View(this);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
                    lp.weight = 1f;
                    row.addView(pad);
                    pad.setLayoutParams(lp);
                }
            }
        }

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAhead();
            }
        });


        // The image task runs only when a logo is set. Any result other than a Bitmap leaves the
        // image view unchanged.
        if (selectedSite.getNetworkLogo() != null) {
            new CommonTasks.LoadSiteImage(selectedSite.getNetworkLogo(), new CommonTasks.CommonTaskListener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(Object results) {
                    if (results instanceof Bitmap) {
                        siteImageView.setImageBitmap((Bitmap) results);
                    }
                }
            }, false).execute();
        }

        //Load the cards in advance
        new CommonTasks.GetCardsTask(null, this).execute();

    }

    /**
     * Cleared in onPause and set again in onResume; each finished poll checks it to decide whether
     * to schedule another.
     */
    boolean isVisible = true;

    /**
     * True while a poll chain runs; a chain still in flight at resume goes on instead of a second
     * one starting.
     */
    boolean polling;

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // onResume also runs on first showing, so this starts the first poll after onCreate has
        // built the cards.
        if (!polling) {
            polling = true;
            pollHoseStatus();
        }
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    /**
     * Each call runs one request for the current site code and region, then either chains the next
     * call or ends the chain.
     */
    private void pollHoseStatus() {
        new AsyncTaskEx<Void, Void, Void>() {
            WsHTTPResponse<List<FuelSite>> response;

            @Override
            protected Void doInBackground(Void... params) {

                //brief pause before polling
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The network call runs off the main thread. The response is kept in the task
                // field for onPostExecute, which updates views on the UI thread.
                response = service.getSiteForCode(selectedSite.getSiteCode(), FlavourResourceProvider.getInstance().getFCRegion());
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Only the first site of a valid, non-empty response is used. An invalid or empty
                // response leaves the current site and cards as they are, but the chain still goes
                // on below.
                if (response.isValid() && response.getExpectedResponse().size() > 0) {
                    // The polled site replaces selectedSite, so goAhead always serializes the most
                    // recently received site rather than the one from the intent.
                    selectedSite = response.getExpectedResponse().get(0);
                    for (FuelHose hose : selectedSite.getHoses()) {
                        HoseViewHolder holder = hoseViews.get(hose);
                        if (holder != null) {
                            Log.e(getClass().getName(), "updating hose " + hose.getName() + " with status:" + hose.getStatus());
                            updateHoseViewStatus(hose, holder);
                        }
                    }
                }

                // Each finished request schedules the next one, so polling keeps going while the
                // activity is visible; onPause stops the chain and onResume starts it again, unless
                // the chain's last request was still out and it goes on.
                if (isVisible) {
                    pollHoseStatus();
                } else {
                    polling = false;
                }
            }
        }.execute();

    }


    /**
     * Holds the views of one hose card, so a poll can restyle the card without searching the view
     * tree.
     */
    private class HoseViewHolder {
        View backgroundView;
        TextView pumpNameView;
        TextView productNameView;
        TextView productPriceView;
        View hoseCard;
        TextView offlineLabel;
    }

    private void addHoseView(FuelHose hose, TableRow row, int pos) {

        SiteProduct product = null;

        HoseViewHolder holder = new HoseViewHolder();
        // Inflated with no parent, so the card has no layout params until it is added to the row.
        holder.hoseCard = LayoutInflater.from(this).inflate(R.layout.control_new_pump, null);

        // Re-read for every card, so each price uses the network info stored at the time that card
        // is built.
        networkInfo = prefs.getNetworkInfo();


        //Locate the product
        if (selectedSite.getProducts() != null) {
            // Takes the first product whose code equals the hose's product code and skips products
            // with no code. No match leaves product null, so the price shows N/A.
            for (SiteProduct p : selectedSite.getProducts()) {
                if (p.getProductCode() != null && p.getProductCode().intValue() == hose.getProductCode()) {
                    product = p;
                    break;
                }
            }
        }


        holder.backgroundView = holder.hoseCard.findViewById(R.id.backgroundView);
        holder.pumpNameView = holder.hoseCard.findViewById(R.id.pumpNameView);
        holder.productNameView = holder.hoseCard.findViewById(R.id.productNameView);
        holder.productPriceView = holder.hoseCard.findViewById(R.id.productPriceView);
        holder.offlineLabel = holder.hoseCard.findViewById(R.id.offlineLabel);

        int hoseColor = ColorUtils.resolveColor(hose.getProductCode(), hose.getProductColour());

        holder.backgroundView.setBackgroundColor(hoseColor);

        int textColor = ViewUtils.createContrastingColor(hoseColor);

        holder.pumpNameView.setTextColor(textColor);
        holder.productNameView.setTextColor(textColor);
        holder.offlineLabel.setTextColor(textColor);

        if (networkInfo != null && product != null) {
            if (networkInfo.getVolumeUnit() != null) {
                String volUnitLabel = networkInfo.getVolumeUnit().getUnitLabel().substring(0, 1);

                //The price is always shown in cents per litre
                volUnitLabel = "cpl";

                // Worked example: a product price of 1899 becomes 189.9 before the default CPL
                // currency format is applied, and " cpl" is appended. When the network info has no
                // volume unit, the price view keeps its layout text.
                String price = Formats.getDefaultCPLCurrencyFormat().format(product.getPrice().doubleValue() / 10.0);

                price += " " + volUnitLabel;

                holder.productPriceView.setText(price);
            }
        } else {
            holder.productPriceView.setText("N/A");
        }

        holder.pumpNameView.setText(hose.getName());
        holder.productNameView.setText(hose.getProduct());


        updateHoseViewStatus(hose, holder);

        //Add the view to the row
        row.addView(holder.hoseCard);

        holder.hoseCard.setTag(hose);

        //Space evenly by weight
        TableRow.LayoutParams params = (TableRow.LayoutParams) holder.hoseCard.getLayoutParams();
        // The params are read after row.addView because TableRow gives a child added without
        // params its own default TableRow.LayoutParams, which the cast relies on. Weight 1 with
        // width 0 gives every card in a row an equal share.
        params.weight = 1;
        params.width = 0;
        params.height = TableRow.LayoutParams.WRAP_CONTENT;
        holder.hoseCard.setLayoutParams(params);

        holder.hoseCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag holds this card's hose object, so a tap selects exactly the hose the
                // card shows.
                selectedHose = (FuelHose) v.getTag();

                goAhead();
            }
        });

        holder.hoseCard.setContentDescription("select pump number " + hose.getName());

        // Registering the holder under the hose object is what lets pollHoseStatus find this card
        // again.
        hoseViews.put(hose, holder);
    }

    /**
     * The card ends in one of three states. A free or null status gives an enabled card at full
     * opacity. "unknown" or "offline" dims and disables it and shows the offline label. Any other
     * status dims and disables it without the label.
     */
    private void updateHoseViewStatus(FuelHose hose, HoseViewHolder holder) {
        holder.offlineLabel.setVisibility(View.GONE);

        //Service mode treats every hose as free
        if (prefs.getServiceMode()) {
            // This changes the status stored on the hose object itself, not just how its card
            // looks.
            hose.setStatus("free");
        }

        if (hose.getStatus() != null && !hose.getStatus().equals("free")) {
            holder.hoseCard.setAlpha(0.6f);
            holder.hoseCard.setEnabled(false);
        } else {
            holder.hoseCard.setAlpha(1f);
            holder.hoseCard.setEnabled(true);
        }

        //Hose is not online
        if (hose.getStatus() != null && (hose.getStatus().equals("unknown") || hose.getStatus().equals("offline"))) {
            holder.offlineLabel.setVisibility(View.VISIBLE);
            holder.hoseCard.setAlpha(0.6f);
            holder.hoseCard.setEnabled(false);
        } else {
            holder.offlineLabel.setVisibility(View.GONE);
        }

    }

    /**
     * Passes the chosen hose and the current site as serialized extras and leaves this activity
     * open underneath. Without a selection, it only shows a toast.
     */
    private void goAhead() {
        if (selectedHose != null) {
            Intent i = new Intent(SelectPumpActivity.this, SelectAmountActivity.class);
            i.putExtra(SelectAmountActivity.EXTRA_PUMP, selectedHose.serialize());
            i.putExtra(SelectAmountActivity.EXTRA_SITE, selectedSite.serialize());
            startActivity(i);
        } else {
            Toast.makeText(SelectPumpActivity.this, "Please select a hose first", Toast.LENGTH_SHORT).show();
        }

    }
}
