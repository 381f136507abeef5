/*
 * Shows one payment profile as a selectable card: icon, display name, a description chosen by the
 * profile's icon type, and an accessibility label. A tap calls select with the opposite of the
 * current flag. select reports that request to the listener and announces it, but leaves the flag
 * and the look unchanged. Only markSelected changes them, redrawing through reload.
 * setPaymentProfile stores the profile and redraws.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;

public class NewProfileControl extends LinearLayout {
    NewProfileControlListener listener;

    /**
     * Must be set before a tap, since select reads its display name.
     */
    PaymentProfile profile;

    public void setListener(NewProfileControlListener listener) {
        this.listener = listener;
    }

    public NewProfileControl(Context context) {
        super(context);
        init();
    }

    public NewProfileControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewProfileControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    View rootView;
    ImageView profileImageView;
    TextView profileNameView;
    TextView profileDescriptionView;

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.control_new_profile_item, this);

        rootView = findViewById(R.id.rootView);
        profileImageView = findViewById(R.id.profileImageView);
        profileNameView = findViewById(R.id.profileNameView);
        profileDescriptionView = findViewById(R.id.profileDescriptionView);

        rootView.setOnClickListener((view) -> {
            this.select(!selected);
        });
    }

    private boolean selected;

    /**
     * E.g. a tap on an unselected card passes true to the listener and announces the name followed
     * by " selected". The card still draws as unselected until markSelected(true) is called.
     */
    public void select(boolean selected) {
        if (listener != null) {
            listener.onProfileSelected(profile, selected, this);
        }
        rootView.announceForAccessibility(profile.getDisplayName() + (selected ? " selected" : " unselected"));
    }

    public void markSelected(boolean selected) {
        this.selected = selected;
        reload();
    }

    /**
     * Nothing is drawn until a profile is set. Every view is recomputed from profile and selected,
     * so this can run any number of times.
     */
    private void reload() {
        if (profile != null) {
            rootView.setBackgroundResource(selected ? R.drawable.rounded_corners_vehicle_selection_selected : R.drawable.rounded_corners_vehicle_selection);
            profileImageView.setImageResource(getIcon());

            profileNameView.setText(profile.getDisplayName());


            // Stays empty for a missing icon or any type other than car, boat or plane, which
            // leaves the description blank.
            String vehicleDetails = "";

            if ( profile.getIcon() != null ) {
                if (profile.getIcon().intValue() == PaymentProfile.ICON_CAR) {
                    vehicleDetails = "Includes motorcycles, cars, trucks, buses";
                } else
                if (profile.getIcon().intValue() == PaymentProfile.ICON_BOAT) {
                    vehicleDetails = "Includes cruise ships, racing boats,  boats, riverboats, jet skis, yachts etc";
                } else
                if (profile.getIcon().intValue() == PaymentProfile.ICON_PLANE) {
                    vehicleDetails = "Includes airplanes, helicopters";
                }
            }


            // Comma-separated: the name, the details, "selected" or an empty slot, then the
            // double-tap hint.
            String accessiblity = profile.getDisplayName() + "," + vehicleDetails + "," + (selected?"selected":"") + ", double-tap to change selection";
            rootView.setContentDescription(accessiblity);

            // The icon tint changes only outside night mode: unselected icons get a fixed tint and
            // selected ones none. In night mode the tint is left as it was.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                if (!selected) {
                    profileImageView.setColorFilter(Color.parseColor("#12124B"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    profileImageView.setColorFilter(null);
                }
            }

            profileDescriptionView.setText(vehicleDetails);
            // Selected cards use white name and description text; unselected ones use
            // usual_text_color.
            profileNameView.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.usual_text_color));
            profileDescriptionView.setTextColor(ContextCompat.getColor(getContext(), !selected ? R.color.usual_text_color : R.color.white));
        }
    }

    public void setPaymentProfile(PaymentProfile profile) {
        this.profile = profile;
        reload();
    }

    /**
     * Plane and boat get their own drawables. Any other non-null icon value falls back to the car
     * drawable, and a missing profile or icon gives 0.
     */
    private @DrawableRes
    int getIcon() {
        if (profile != null && profile.getIcon() != null) {
            if (profile.getIcon().intValue() == PaymentProfile.ICON_PLANE) {
                return R.drawable.profile_white_plane;
            }
            if (profile.getIcon().intValue() == PaymentProfile.ICON_BOAT) {
                return R.drawable.profile_white_boat;
            }
            return R.drawable.profile_white_car;
        }
        return 0;
    }

    /**
     * Returns this card's own flag from markSelected, not the state that View.setSelected keeps.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public interface NewProfileControlListener {

        /**
         * Receives the requested state; the card stays as it was unless markSelected is then
         * called.
         */
        void onProfileSelected(PaymentProfile profile, boolean selected, NewProfileControl sender);
    }
}
