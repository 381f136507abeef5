/*
 * Shows one payment profile as a tappable card with an icon and display name, and toggles a
 * selected state on each tap. A tap goes through select(), which reports the new state to the
 * listener, announces it for accessibility and then redraws through markSelected() and reload().
 * markSelected() on its own redraws without notifying anyone. reload() draws nothing until
 * setPaymentProfile() supplies a profile, so a selection flag set earlier only takes effect once a
 * profile arrives.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;

public class NewProfileFilterControl extends LinearLayout {
    TextView profileNameView;
    CardView rootView;
    ImageView profileImageView;
    View separator;
    View bottomView;
    PaymentProfile profile;
    NewProfileFilterControlListener listener;

    public void setListener(NewProfileFilterControlListener listener) {
        this.listener = listener;
    }

    public NewProfileFilterControl(Context context) {
        super(context);
        init();
    }

    public NewProfileFilterControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewProfileFilterControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Overrides View.getRootView(), so callers get the inflated card rather than the top of the
     * window's view hierarchy.
     */
    public View getRootView() {
        return rootView;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.control_new_filter_profile, this);

        rootView = findViewById(R.id.rootView);
        profileImageView = findViewById(R.id.profileImageView);
        profileNameView = findViewById(R.id.profileNameView);
        separator = findViewById(R.id.separator);
        bottomView = findViewById(R.id.bottomView);

        // The lambda reads the field at tap time, so each tap flips whatever the current state is.
        rootView.setOnClickListener(v -> select(!selected));
    }

    private boolean selected = false;

    /**
     * The listener is told before the field changes, so isSelected() inside its callback still
     * returns the previous state.
     */
    public void select(boolean selected) {
        if (listener != null) {
            listener.onProfileSelected(profile, selected);
        }
        rootView.announceForAccessibility("Vehicle type " + profileNameView.getText() + "," + (selected ? "selected" : "unselected"));
        markSelected(selected);
    }

    /**
     * Updates state and visuals without calling the listener or announcing, so state can be set
     * from code without producing a selection event.
     */
    public void markSelected(boolean selected) {
        this.selected = selected;
        reload();
    }

    private void reload() {
        // With no profile there is nothing to draw, so the call returns and leaves the views as
        // they are.
        if (profile != null) {
            if (selected) {
                rootView.setBackgroundResource(R.drawable.rounded_corners_vehicle_selection_selected);
            } else {
                rootView.setBackgroundResource(R.drawable.rounded_corners_vehicle_selection);
            }

            profileImageView.setImageResource(getIcon());
            profileNameView.setText(profile.getDisplayName());
            profileNameView.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.usual_text_color));
            separator.setVisibility(selected ? INVISIBLE : VISIBLE);
            // When selected, a faint white wash (alpha 0x22) sits under the card; when unselected,
            // the colour is fully transparent.
            bottomView.setBackgroundColor(Color.parseColor(selected ? "#22ffffff" : "#00ffffff"));
            // The description ends in "selected" only when selected; when unselected, the text
            // after the comma is empty.
            rootView.setContentDescription("Vehicle type " + profileNameView.getText() + "," + (selected ? "selected" : ""));
        }
    }

    public void setPaymentProfile(PaymentProfile profile) {
        this.profile = profile;

        reload();
    }

    public PaymentProfile getProfile() {
        return profile;
    }

    /**
     * Picks the white image when selected and the stock one otherwise; any icon other than plane
     * or boat falls back to the car images, and a missing profile or icon gives 0.
     */
    private int getIcon() {
        if (profile == null || profile.getIcon() == null) return 0;

        if (profile.getIcon() == PaymentProfile.ICON_PLANE) {
            if (selected) {
                return R.drawable.profile_white_plane;
            } else {
                return R.drawable.profile_stock_plane;
            }
        } else if (profile.getIcon() == PaymentProfile.ICON_BOAT) {
            if (selected) {
                return R.drawable.profile_white_boat;
            } else {
                return R.drawable.profile_stock_boat;
            }
        } else {
            if (selected) {
                return R.drawable.profile_white_car;
            } else {
                return R.drawable.profile_stock_car;
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public interface NewProfileFilterControlListener {
        void onProfileSelected(PaymentProfile profile, boolean isSelected);
    }
}
