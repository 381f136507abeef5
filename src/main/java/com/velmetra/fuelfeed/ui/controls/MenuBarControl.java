/*
 * Builds a four-option navigation bar from control_bar_menu and ties each option to an activity. A
 * tap starts that activity with FLAG_ACTIVITY_REORDER_TO_FRONT, then sends a broadcast whose
 * eventType marks a menu-bar selection and whose extra holds one of the MenuBarListener constants.
 * Highlighting is separate: each mark method first calls markNone to return all four icons and
 * labels to their default look, then gives one option its "on" drawable and the highlight color.
 * Tapping calls no mark method, and the mark methods neither navigate nor broadcast.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.basic.ActivityReceiverDef;
import com.velmetra.fuelfeed.ui.AccountActivity;
import com.velmetra.fuelfeed.ui.ReportsActivity;
import com.velmetra.fuelfeed.ui.SiteSearchActivity;
import com.velmetra.fuelfeed.ui.SitesActivity;

public class MenuBarControl extends LinearLayout {
    private MenuBarListener listener;

    public void setListener(MenuBarListener listener) {
        this.listener = listener;
    }

    public MenuBarControl(Context context) {
        super(context);
        init();
    }

    public MenuBarControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuBarControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * These constants are implicitly static and final. They are the values broadcastSelection puts
     * in the selection extra: home 1, locations 2, activity 3, account 4.
     */
    public interface MenuBarListener {

        final int MENU_HOME = 1;
        final int MENU_LOCATIONS = 2;
        final int MENU_ACTIVITY = 3;
        final int MENU_ACCOUNT = 4;


        void onMenuSelected(int menu);
    }

    /**
     * Clearing the tint that markNone left lets the "on" drawable show its own colors; the same
     * three steps repeat in each mark method.
     */
    public void markHome(){
        markNone();
        iconHome.setColorFilter(null);
        iconHome.setImageResource(R.drawable.fc_menu_fc_on);
        textHome.setTextColor(Color.parseColor("#00D1CC"));
    }
    public void markActivity(){
        markNone();
        iconActivity.setColorFilter(null);
        iconActivity.setImageResource(R.drawable.fc_menu_activity_on);
        textActivity.setTextColor(Color.parseColor("#00D1CC"));
    }

    public void markProfile(){
        markNone();

        iconProfile.setColorFilter(null);
        iconProfile.setImageResource(R.drawable.fc_menu_account_on);
        textProfile.setTextColor(Color.parseColor("#00D1CC"));
    }

    public void markLocations(){
        markNone();

        iconLocations.setColorFilter(null);
        iconLocations.setImageResource(R.drawable.fc_menu_locations_on);
        textLocations.setTextColor(Color.parseColor("#00D1CC"));
    }

    /**
     * Resets every option to its default drawable, a usual_text_color tint over it with SRC_ATOP,
     * and the same color on its label. Tints are reapplied to all four icons because each mark
     * method clears the tint on the option it highlights.
     */
    private void markNone(){
        iconHome.setImageResource(R.drawable.fc_menu_fc);
        iconActivity.setImageResource(R.drawable.fc_menu_activity);
        iconProfile.setImageResource(R.drawable.fc_menu_account);
        iconLocations.setImageResource(R.drawable.fc_menu_locations);

        iconHome.setColorFilter(null);
        iconHome.setColorFilter(ContextCompat.getColor(getContext(), R.color.usual_text_color), android.graphics.PorterDuff.Mode.SRC_ATOP);

        iconActivity.setColorFilter(null);
        iconActivity.setColorFilter(ContextCompat.getColor(getContext(), R.color.usual_text_color), android.graphics.PorterDuff.Mode.SRC_ATOP);

        iconProfile.setColorFilter(null);
        iconProfile.setColorFilter(ContextCompat.getColor(getContext(), R.color.usual_text_color), android.graphics.PorterDuff.Mode.SRC_ATOP);

        iconLocations.setColorFilter(null);
        iconLocations.setColorFilter(ContextCompat.getColor(getContext(), R.color.usual_text_color), android.graphics.PorterDuff.Mode.SRC_ATOP);

        textHome.setTextColor(ContextCompat.getColor(getContext(), R.color.usual_text_color));
        textActivity.setTextColor(ContextCompat.getColor(getContext(), R.color.usual_text_color));
        textProfile.setTextColor(ContextCompat.getColor(getContext(), R.color.usual_text_color));
        textLocations.setTextColor(ContextCompat.getColor(getContext(), R.color.usual_text_color));
    }

    /**
     * Looked up in init. markNone and every mark method dereference these, so init must have run,
     * which each constructor ensures.
     */
    private ImageView iconHome;
    private ImageView iconActivity;
    private ImageView iconProfile;
    private ImageView iconLocations;
    private TextView textHome;
    private TextView textActivity;
    private TextView textProfile;
    private TextView textLocations;

    /**
     * Inflates into this layout, so the option views become children of the bar and findViewById
     * on this bar finds them.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.control_bar_menu, this);
        View optionHome = findViewById(R.id.optionHome);
        View optionActivity = findViewById(R.id.optionActivity);
        View optionProfile = findViewById(R.id.optionProfile);
        View optionLocations = findViewById(R.id.optionLocations);

        iconHome = findViewById(R.id.iconHome);
        iconActivity = findViewById(R.id.iconActivity);
        iconProfile = findViewById(R.id.iconProfile);
        iconLocations = findViewById(R.id.iconLocations);

        textHome = findViewById(R.id.textHome);
        textActivity = findViewById(R.id.textActivity);
        textProfile = findViewById(R.id.textProfile);
        textLocations = findViewById(R.id.textLocations);

        // Loaded from assets once per bar and shared by all four labels.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bold.ttf");
        textHome.setTypeface(typeface);
        textActivity.setTypeface(typeface);
        textProfile.setTypeface(typeface);
        textLocations.setTypeface(typeface);

        // Home opens SiteSearchActivity. REORDER_TO_FRONT brings an existing instance of that
        // activity to the top of its task instead of adding another. The broadcast is sent after
        // startActivity has been requested.
        optionHome.setOnClickListener((view)->{
            Intent intent = new Intent(getContext(), SiteSearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(intent);
            broadcastSelection(MenuBarListener.MENU_HOME);

        });

        // Activity opens ReportsActivity and broadcasts MENU_ACTIVITY (3).
        optionActivity.setOnClickListener((view)->{
            Intent intent = new Intent(getContext(), ReportsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(intent);
            broadcastSelection(MenuBarListener.MENU_ACTIVITY);

        });

        // Profile opens AccountActivity but broadcasts MENU_ACCOUNT (4).
        optionProfile.setOnClickListener((view)->{
            Intent intent = new Intent(getContext(), AccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(intent);
            broadcastSelection(MenuBarListener.MENU_ACCOUNT);
        });

        // Locations opens SitesActivity and broadcasts MENU_LOCATIONS (2).
        optionLocations.setOnClickListener((view)->{
            Intent intent = new Intent(getContext(), SitesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(intent);
            broadcastSelection(MenuBarListener.MENU_LOCATIONS);
        });
    }

    /**
     * Sends a system-wide broadcast with action ACTION_ACTIVITY. Receivers tell it apart by the
     * "eventType" extra, and the item extra carries the MenuBarListener constant, e.g. 4 for the
     * profile option.
     */
    private void broadcastSelection(int item){
        Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        intent.putExtra("eventType", ActivityReceiverDef.EVENT_MENU_BAR_SELECTED_ITEM);
        intent.putExtra(ActivityReceiverDef.EXTRA_MENU_BAR_SELECTED_ITEM, item);
        getContext().sendBroadcast(intent);
    }
}
