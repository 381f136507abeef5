/*
 * Shows fuel sites in a RecyclerView. onCreateViewHolder inflates a card and caches its child
 * views. onBindViewHolder fills the card with the site's name, location, a logo loaded
 * asynchronously, a payment-profile chip, a price grid of products, a navigation button and a
 * distance. Because holders are recycled, every bind first clears what a previous site may have
 * left behind: the logo, the product-type chips and the product table. It also uses the logo
 * view's tag to discard late image results. Network info is read from the activity's prefs at
 * construction.
 */
package com.velmetra.fuelfeed.ui.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.basic.UnitLocale;
import com.velmetra.fuelfeed.ui.controls.FCTextView;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SiteRecyclerAdapter extends RecyclerView.Adapter {

    List<FuelSite> data = new ArrayList<>();
    NetworkInfoResponse ni;

    private LayoutInflater inflater;

    public SiteRecyclerAdapter(AbstractActivity context) {
        this.ni = context.getPrefs().getNetworkInfo();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list and redraws every row. getItemCount treats a null list as empty.
     */
    public void setData(List<FuelSite> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching lets the card's root layout params apply
        // while RecyclerView attaches it later.
        View view = inflater.inflate(R.layout.adapter_site, parent, false);
        ViewHolder holder = new ViewHolder(view);

        holder.parent = view;
        holder.siteLogoView = view.findViewById(R.id.siteLogoView);
        holder.productsTableEmptyView = view.findViewById(R.id.productsTableEmptyView);
        holder.closestSiteNameView = view.findViewById(R.id.closestSiteNameView);
        holder.siteLocationView = view.findViewById(R.id.siteLocationView);
        holder.siteFuelProviderView = view.findViewById(R.id.siteFuelProviderView);
        holder.navCard = view.findViewById(R.id.navCard);
        holder.navDistanceView = view.findViewById(R.id.navDistanceView);
        holder.productsTable = view.findViewById(R.id.productsTable);
        holder.productTypeHolder = view.findViewById(R.id.productTypeHolder);

        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {

        ViewHolder holder = (ViewHolder) h;
        final FuelSite item = data.get(position);

        holder.closestSiteNameView.setText(item.getName());
        if (item.getLocation() != null) {
            holder.siteLocationView.setText(item.getLocation());
            holder.siteLocationView.setVisibility(View.VISIBLE);
        } else {
            holder.siteLocationView.setVisibility(View.GONE);
        }
        // Cleared and tagged with the site on every bind, as holders are reused while logos load.
        holder.siteLogoView.setImageDrawable(null);
        holder.siteLogoView.setTag(item.getUid());
        // With no logo URL the view stays blank, since it was just cleared above.
        if (item.getNetworkLogo() != null) { // url is specified load from url
            new CommonTasks.LoadSiteImage(item.getNetworkLogo(), new CommonTasks.CommonTaskListener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(Object o) {
                    // Logos load asynchronously, so a recycled holder may receive a bitmap after
                    // being rebound to another site; only the site it still shows takes it.
                    if (item.getUid().equals(holder.siteLogoView.getTag()) && o != null) {
                        holder.siteLogoView.setImageBitmap((Bitmap) o);
                    }
                }
            }, false).execute();
        }
        holder.siteFuelProviderView.setText("Fuel by " + item.getFuelProvider());

        // Chips from a previously bound site are removed before any new one is added.
        holder.productTypeHolder.removeAllViews();

        // Only the three known icon codes add the chip. For any other or a null icon the chip is
        // inflated but never attached, so no profile is shown.
        if(item.getPaymentProfile()!=null){
            View productTypeParent = inflater.inflate(R.layout.view_product_type,null);
            ImageView paymentProfileLogo = productTypeParent.findViewById(R.id.productTypeImage);
            TextView paymentProfileName = productTypeParent.findViewById(R.id.productTypeName);

            // Set text
            paymentProfileName.setText(item.getPaymentProfile().getName());

            // Set icon
            if(item.getPaymentProfile().getIcon()!=null && item.getPaymentProfile().getIcon()==PaymentProfile.ICON_CAR) {
                // Car icon
                paymentProfileLogo.setImageResource(R.drawable.profile_white_car);
                holder.productTypeHolder.addView(productTypeParent);
            }else if(item.getPaymentProfile().getIcon()!=null && item.getPaymentProfile().getIcon()==PaymentProfile.ICON_BOAT) {
                // Boat icon
                paymentProfileLogo.setImageResource(R.drawable.profile_white_boat);
                holder.productTypeHolder.addView(productTypeParent);
            }else if(item.getPaymentProfile().getIcon()!=null && item.getPaymentProfile().getIcon()==PaymentProfile.ICON_PLANE) {
                // Plane icon
                paymentProfileLogo.setImageResource(R.drawable.profile_white_plane);
                holder.productTypeHolder.addView(productTypeParent);
            }


        }

        // Products info table
        holder.productsTable.removeAllViews();
        if (item.getProducts() != null) {
            // An empty product list hides the table and shows the empty-state view, while a null
            // list does the same through the else branch.
            setNoProducts(holder, item.getProducts().isEmpty());

            TableRow row = null;
            int i = 0;
            for (SiteProduct p : item.getProducts()) {

                // The text colour comes from the product's code and colour. The contrasting and
                // alpha-adjusted colours computed next are not applied to any view in this loop.
                int col = ColorUtils.resolveColor(p.getProductCode(), p.getProductColour());
                int cCol = ViewUtils.createContrastingColor(col);
                int lightCol = ViewUtils.adjustAlpha(cCol, 120f);
                View productView = inflater.inflate(R.layout.view_product, null);
                FCTextView priceTView = productView.findViewById(R.id.productPriceView);
                FCTextView nameTView = productView.findViewById(R.id.productNameView);
                View barView = productView.findViewById(R.id.productBarView);
                // The price is divided by ten before formatting, so a stored value of 1899 is
                // formatted from 189.9 and suffixed with " cpl".
                String price = Formats.getDefaultCPLCurrencyFormat().format(p.getPrice().doubleValue() / 10.0) + " cpl";

                priceTView.setTextColor(col);
                nameTView.setTextColor(col);

                // The bar takes the same colour just set on the name.
                barView.setBackgroundColor(nameTView.getCurrentTextColor());
                priceTView.setText(price);
                nameTView.setText(p.getProductName());

                // Start a new row every four products
                if (i == 0) {
                    row = new TableRow(inflater.getContext());
                    holder.productsTable.addView(row);
                }

                row.addView(productView);

                i++;
                if (i >= 4) i = 0;
            }
        } else {
            // No products supplied
            setNoProducts(holder, true);
        }

        // Set navigation on click
        holder.navCard.setOnClickListener(view -> {

            // Create a Uri from an intent string. Use the result to create an Intent.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + item.getLatitude() + ","+item.getLongitude());

            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Make the Intent explicit by setting the Google Maps package
            mapIntent.setPackage("com.google.android.apps.maps");
            // The flag is needed because the context used below comes from the inflater and may
            // not be an activity.
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Attempt to start an activity that can handle the Intent
            try {
                inflater.getContext().startActivity(mapIntent);
            }catch(ActivityNotFoundException e){
                Toast.makeText(inflater.getContext(),R.string.nav_no_app,Toast.LENGTH_LONG).show();
            }
        });

        // Set the distance
        String distString = inflater.getContext().getString(R.string.site_distance);
        if (item.distance != null) {
            DecimalFormat format = new DecimalFormat("#");
            // The distance is divided by 1000 and, for imperial locales, then by 1.609344. For
            // example, 16093.44 becomes 16.09344 and then 10, shown as "10" plus the imperial
            // label.
            double dis = (item.distance.doubleValue() / 1000.0);
            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) dis = dis / 1.609344;
            // The "#" pattern prints whole numbers with DecimalFormat's default half-even
            // rounding, so 2500 gives 2.5, which prints as "2".
            distString = format.format(dis) + " ";
            if (UnitLocale.getDefault().equals(UnitLocale.Imperial))
                distString += inflater.getContext().getString(R.string.site_distance_imperial);
            else distString += inflater.getContext().getString(R.string.site_distance);
        } else {
            distString = "? " + distString;
        }
        holder.navDistanceView.setText(distString);

    }

    /**
     * Shows exactly one of the product table and its empty-state text.
     */
    private void setNoProducts(ViewHolder holder, boolean noProducts) {

        holder.productsTable.setVisibility(noProducts ? View.GONE : View.VISIBLE);
        holder.productsTableEmptyView.setVisibility(noProducts ? View.VISIBLE : View.GONE);
    }



    public Object getItem(int index) {
        return data.get(index);
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }


    /**
     * Holds the card's child views. It is filled once in onCreateViewHolder and reused across
     * binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View parent;
        ImageView siteLogoView;
        TextView closestSiteNameView;
        TextView siteFuelProviderView;
        View navCard;
        TextView navDistanceView;
        TableLayout productsTable;
        TextView productsTableEmptyView;
        TextView siteLocationView;
        LinearLayout productTypeHolder;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
