/*
 * Builds a bar of vehicle-type choices from a list of payment profiles and reports which one the
 * user taps. setOptions() puts at most one profile per icon type into fixed slots and inflates one
 * item view per filled slot. When there are more than five profiles, it instead wires a text view
 * that opens a popup list, and it then calls update(). On every call, update() reads the auth
 * token and the stored driver profile, hides the bar when signed out or when there is a single
 * item, highlights items whose uuid is among the driver's vehicle types, and, when signed out,
 * picks the default profile once. Onboard-only mode must be set before setOptions(), because item
 * styling reads it while the items are built.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.Strings;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.views.PopupWindowHelper;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.ArrayList;
import java.util.List;

public class ProfileSelector extends LinearLayout {
    /**
     * Icon codes compared against PaymentProfile.getIcon() throughout this class.
     */
    private static final int ICON_CAR = 0;
    private static final int ICON_BOAT = 1;
    private static final int ICON_PLANE = 2;

    TextView dropdownTextView;
    CardView cardTableView;
    View selectorView;
    PopupWindow pop;
    private ProfileSelectorListener listener;
    private List<PaymentProfile> profiles = new ArrayList<>();
    private List<LinearLayout> items = new ArrayList<>();
    private LinearLayout itemsHolder;
    /**
     * Keeps update() from applying the signed-out default profile more than once per instance.
     */
    private boolean noAuthDefaultProfileSet;
    private boolean isOnboardOnly = false;

    public ProfileSelector(Context context) {
        super(context);
        inflate();
    }

    public ProfileSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
    }

    public ProfileSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate();
    }

    public void setListener(ProfileSelectorListener listener) {
        this.listener = listener;
    }

    private void inflate() {
        selectorView = LayoutInflater.from(getContext()).inflate(R.layout.control_profile_selector, this);
        cardTableView = findViewById(R.id.cardTableView);
        dropdownTextView = findViewById(R.id.dropdownTextView);
        itemsHolder = findViewById(R.id.itemsHolder);
    }

    /**
     * Only the card background changes here; item tinting happens in setOptions(), and update()
     * skips all of its work while this flag is set.
     */
    public void setOnboardOnly(boolean onboardOnly) {
        isOnboardOnly = onboardOnly;
        if (isOnboardOnly) {
            cardTableView.setCardBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * More than five profiles switches from a row of items to a popup list; a null list counts as
     * no dropdown.
     */
    private boolean isDropdown() {
        return this.profiles == null ? false : this.profiles.size() > 5;
    }

    public void setOptions(List<PaymentProfile> profiles) {
        if (profiles == null) {
            return;
        }

        // Fixed slots: boat, car, plane
        List<PaymentProfile> retProfiles = new ArrayList<>();
        retProfiles.add(null);
        retProfiles.add(null);
        retProfiles.add(null);

        // Each profile lands in the slot for its icon, and a later profile with the same icon
        // replaces an earlier one. Profiles with no icon or an unknown code are left out. For
        // example, input [car A, boat B, car C] gives [B, C, null].
        for (PaymentProfile profile : profiles) {
            if (profile == null) {
                continue;
            }
            if (profile.getIcon() != null) {
                if (profile.getIcon() == ICON_BOAT) {
                    retProfiles.set(0, profile);
                } else if (profile.getIcon() == ICON_CAR) {
                    retProfiles.set(1, profile);
                } else if (profile.getIcon() == ICON_PLANE) {
                    retProfiles.set(2, profile);
                }
            }
        }

        if (retProfiles.isEmpty()) {
            this.profiles = profiles;
        } else {
            this.profiles = retProfiles;
        }

        // Old item views and their references are dropped, so repeated calls rebuild the bar from
        // scratch.
        itemsHolder.removeAllViews();

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bold.ttf");

        items.clear();
        if (!isDropdown()) {
            for (PaymentProfile profile : this.profiles) {
                // Empty slots produce no view, so the bar shows only the vehicle types that were
                // supplied.
                if (profile == null) continue;
                LinearLayout v = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.control_profile_item, null);
                // Every item gets zero width and a weight of 1/size of the slot list, so the shown
                // items share the row evenly. With two of three slots filled, each still gets 1/3,
                // and together they split the row in half.
                v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f / this.profiles.size()));
                TextView itemName = v.findViewById(R.id.itemName);
                itemName.setText(profile.getName());
                ImageView itemIcon = v.findViewById(R.id.itemIcon);
                View itemCard = v.findViewById(R.id.itemCard);
                itemName.setTypeface(tf);
                if (isOnboardOnly) {
                    itemCard.setBackgroundColor(Color.TRANSPARENT);
                }
                // Known icons replace the profile name with a fixed label string; other codes keep
                // the name and show no icon.
                if (profile.getIcon() != null) {
                    if (profile.getIcon() == ICON_CAR) {
                        itemIcon.setImageResource(R.drawable.profile_car);
                        itemName.setText(R.string.profile_selector_car);
                    } else if (profile.getIcon() == ICON_BOAT) {
                        itemIcon.setImageResource(R.drawable.profile_boat);
                        itemName.setText(R.string.profile_selector_marine);
                    } else if (profile.getIcon() == ICON_PLANE) {
                        itemIcon.setImageResource(R.drawable.profile_plane);
                        itemName.setText(R.string.profile_selector_air);
                    } else {
                        itemIcon.setImageDrawable(null);
                    }
                } else {
                    itemIcon.setImageDrawable(null);
                }
                if (isOnboardOnly) {
                    itemIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    itemName.setTextColor(Color.WHITE);
                }
                itemsHolder.addView(v);
                // The tag carries the profile to the click handler and lets update() match the
                // item against the driver's vehicle types.
                v.setTag(profile);
                // Taps are reported only when a listener is set. update() runs afterwards, so the
                // highlight reflects the driver profile as stored after the callback.
                v.setOnClickListener(v1 -> {
                    if (listener != null) {
                        PaymentProfile pp = (PaymentProfile) v1.getTag();
                        listener.onProfileSelected(pp);
                        update();
                    }
                });
                items.add(v);
            }
        } else {
            dropdownTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap on the text closes an open popup; otherwise a fresh popup is
                    // built each time from the current profiles.
                    if (pop != null && pop.isShowing()) {
                        pop.dismiss();
                        pop = null;
                    } else {
                        ViewGroup layout = PopupWindowHelper.createLayout(getContext());

                        pop = new PopupWindow(layout,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        pop.setOnDismissListener(() -> {

                        });

                        // Items whose tag is not a PaymentProfile only close the popup; a valid
                        // pick is reported and followed by update() before the dismiss.
                        OnClickListener itemListener = v1 -> {
                            if (v1.getTag() instanceof PaymentProfile) {
                                PaymentProfile pp = (PaymentProfile) v1.getTag();
                                if (listener != null) {
                                    listener.onProfileSelected(pp);
                                    update();
                                }
                            }
                            pop.dismiss();
                        };

                        for (PaymentProfile profile : profiles) {
                            layout.addView(PopupWindowHelper.createItem(getContext(), profile, itemListener));
                        }

                        pop.setBackgroundDrawable(new BitmapDrawable());
                        // A BadTokenException, raised when the anchor's window token is not valid,
                        // is logged, and the popup is simply not shown.
                        try {
                            pop.showAsDropDown(dropdownTextView);
                        } catch (WindowManager.BadTokenException e) {
                            Log.e(getClass().getName(), e.toString());
                        }
                    }
                }
            });
        }

        // Applies visibility and highlighting to the freshly built items.
        update();
    }

    /**
     * Re-reads the token and driver profile from storage on each call, so it can be rerun after
     * the stored state changes.
     */
    public void update() {
        String token = SharedPrefsStorage.getInstance(getContext()).getAuthToken();
        if (!isOnboardOnly) {
            // The bar is hidden when there is exactly one item or the token is blank. For example,
            // three items and a token show the bar, while a blank token hides it whatever the
            // count.
            this.setVisibility(items.size() == 1 || Strings.isEmptyOrWhitespace(token) ? View.GONE : View.VISIBLE);
            DriverProfile profile = SharedPrefsStorage.getInstance(getContext()).getDriverProfile();
            // Only one of the card row and the dropdown text is shown, chosen by isDropdown().
            cardTableView.setVisibility(isDropdown() ? View.GONE : View.VISIBLE);
            dropdownTextView.setVisibility(!isDropdown() ? View.GONE : View.VISIBLE);
            if (!isDropdown()) {
                for (LinearLayout linearLayout : items) {
                    PaymentProfile itemProfile = (PaymentProfile) linearLayout.getTag();
                    TextView name = linearLayout.findViewById(R.id.itemName);
                    ImageView icon = linearLayout.findViewById(R.id.itemIcon);
                    boolean active = false;
                    // An item is active when the stored driver profile lists its uuid among its
                    // vehicle types; a missing profile or type list leaves every item inactive.
                    if (profile != null && profile.getVehicleTypes() != null && profile.getVehicleTypes().contains(itemProfile.getUuid())) {
                        active = true;
                        linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.usual_bkg_darker));
                        name.setTextColor(ContextCompat.getColor(getContext(), R.color.sites_selected_profile_txt));
                    } else {
                        linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.usual_bkg));
                        name.setTextColor(Color.parseColor("#B4B4B4"));
                    }
                    // Icons switch to their _on variant when active; an item with no icon keeps
                    // the empty image set in setOptions().
                    if (itemProfile.getIcon() != null) {
                        if (itemProfile.getIcon() == ICON_CAR) {
                            icon.setImageResource(active ? R.drawable.profile_car_on : R.drawable.profile_car);
                        } else if (itemProfile.getIcon() == ICON_BOAT) {
                            icon.setImageResource(active ? R.drawable.profile_boat_on : R.drawable.profile_boat);
                        } else if (itemProfile.getIcon() == ICON_PLANE) {
                            icon.setImageResource(active ? R.drawable.profile_plane_on : R.drawable.profile_plane);
                        } else {
                            icon.setImageDrawable(null);
                        }
                    }
                }
            }
            // When signed out, the first item flagged as default is added to the driver's vehicle
            // types, saved and reported, at most once per instance. The flag is set even when no
            // driver profile is stored or no listener is set. Only row items are scanned, so
            // dropdown mode never picks a default here.
            if (Strings.isEmptyOrWhitespace(token) && !noAuthDefaultProfileSet) {
                for (LinearLayout linearLayout : items) {
                    PaymentProfile itemProfile = (PaymentProfile) linearLayout.getTag();
                    if (itemProfile.getDefaultProfile() != null && itemProfile.getDefaultProfile()) {
                        if (profile != null) {
                            profile.getVehicleTypes().add(itemProfile.getUuid());
                            SharedPrefsStorage.getInstance(getContext()).setDriverProfile(profile);
                        }
                        if (listener != null) {
                            listener.onProfileSelected(itemProfile);
                        }
                        noAuthDefaultProfileSet = true;
                        break;
                    }
                }
            }
        }
    }

    public interface ProfileSelectorListener {
        void onProfileSelected(PaymentProfile profile);
    }
}
