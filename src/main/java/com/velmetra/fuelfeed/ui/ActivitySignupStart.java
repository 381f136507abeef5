/*
 * Runs the sign-up start screen: a button that opens phone sign-up, a footer whose link shows the
 * privacy policy, and a hidden service-mode entry. Network info is fetched in the background on
 * create and on each link tap, stored in prefs when valid, and each merchant logo is downloaded.
 * Every touch event reaching the activity is checked against four corner zones of the multitouch
 * layout. When exactly four pointers lie in those zones, a numeric code dialog opens, and the
 * right code turns on service mode and starts sign-up.
 */
package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velmetra.dataplicity.core.common.SpannablePart;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.hydip.wear.shared.network.messages.FuelMerchant;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;

import java.util.ArrayList;
import java.util.List;

public class ActivitySignupStart extends AbstractActivity {
    View signUpButton;
    TextView footerText;
    LinearLayout multitouchInterpreter;

    /**
     * Holds at most one event, the latest one, which is cleared on every call.
     */
    List<MotionEvent> activeEvents = new ArrayList<>();

    /**
     * Corner thresholds in pixels, set after layout by updateTouchReferenceView.
     */
    PointF topLeft = new PointF();
    PointF topRight = new PointF();
    PointF bottomLeft = new PointF();
    PointF bottomRight = new PointF();

    float referenceX;
    float referenceY;
    float referenceWidth;
    float referenceHeight;
    /**
     * Keeps repeated touch events, which keep the count at four, from stacking code dialogs.
     */
    boolean displayedCodeInput;

    /**
     * The privacy policy dialog that is open, if any, so a new tap can close it first.
     */
    AlertDialog currentDialog;

    /**
     * The framework reuses and recycles its events, so only the event in hand is kept; it holds
     * every finger on the screen, and nothing once the last one lifts or the touch is cancelled.
     * Corner positions and the count are recomputed on every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        activeEvents.clear();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            activeEvents.add(event);
        }

        // The corner update is posted, so the analysis below still uses corners from an earlier
        // run.
        updateTouchReferenceView();
        analyzeActiveEvents();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_start);

        signUpButton = findViewById(R.id.signUpButton);
        footerText = findViewById(R.id.footerText);
        multitouchInterpreter = findViewById(R.id.multitouchInterpreter);

        signUpButton.setOnClickListener((v) -> {
            onSignupClicked();
        });

        updateTouchReferenceView();

        new GetNetworkInfoTask().execute();

        linkifyTerms();
    }

    private void linkifyTerms() {
        // Plain leading text; the second part is the coloured link that runs the runnable.
        SpannablePart part1 = new SpannablePart("We use your phone number to securely validate your account. ", null);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Read before the refresh starts, so the dialog shows the stored policy and the
                // new fetch only helps later taps.
                NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
                new GetNetworkInfoTask().execute();

                // A dialog still showing from an earlier tap is hidden before a new one opens.
                if (currentDialog != null) {
                    if (currentDialog.isShowing()) {
                        currentDialog.hide();
                        currentDialog = null;
                    }
                }

                if (networkInfo != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignupStart.this);
                    // The second setMessage replaces the first, so the dialog shows the policy
                    // text.
                    currentDialog = builder
                            .setMessage(R.string.signup_footer2)
                            .setNegativeButton(R.string.general_ok, null)
                            .setMessage(networkInfo.getPrivacyPolicy()).show();
                }
            }
        };
        SpannablePart part2 = new SpannablePart(Color.parseColor("#00D1CC"), "Click here to read our Privacy Policy.", runnable);

        ViewUtils.linkifyView(false, footerText, part1, part2);
    }

    @Override
    public void onLoginDone() {
        finish();
    }

    void onSignupClicked() {
        Intent intent = new Intent(this, SignupPhoneActivity.class);
        startActivity(intent);
    }

    /**
     * Counts pointers in any corner zone. Four fingers near four corners give 4 and open the
     * dialog; a fifth finger in the middle changes nothing, but one in a corner makes 5 and opens
     * nothing.
     */
    void analyzeActiveEvents() {
        int foundPoints = 0;
        for (MotionEvent event: this.activeEvents) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                // A finger lifting in this event is no longer on the screen
                boolean lifting = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex();
                if (!lifting && checkPoint(event.getX(i), event.getY(i))) {
                    foundPoints++;
                }
            }
        }

        Log.e(getClass().getName(), "touch event: right points:" + foundPoints);

        if (foundPoints == 4) {
            displayCodeInput();
        }
    }

    /**
     * Each zone runs from a screen corner to its threshold point, edges included. With width 1080,
     * the top-right zone is x >= 900 and y <= 180.
     */
    boolean checkPoint(float x, float y) {
        if (x <= topLeft.x && y <= topLeft.y)
            return true;

        if (x >= topRight.x && y <= topRight.y)
            return true;

        if (x <= bottomLeft.x && y >= bottomLeft.y)
            return true;

        if (x >= bottomRight.x && y >= bottomRight.y)
            return true;

        return false;
    }

    private class GetNetworkInfoTask extends AsyncTaskEx<Void, Void, Void> {
        WsHTTPResponse<NetworkInfoResponse> response;

        @Override
        protected Void doInBackground(Void... voids) {
            // The FuelCharge product flavour asks by region, and every other flavour asks by
            // network id.
            String flavor = BuildConfig.FLAVOR;
            if ("productFuelCharge".equals(flavor)) {
                response = service.getNetworkInfoFuelcharge(FlavourResourceProvider.getInstance().getFCRegion());
            } else {
                String networkId = FlavourResourceProvider.getInstance().getNetworkId(ActivitySignupStart.this);
                response = service.getNetworkInfo(networkId);
            }

            if (response.getExpectedResponse() != null && response.getExpectedResponse().getMerchants() != null) {
                for (FuelMerchant merchant : response.getExpectedResponse().getMerchants()) {
                    if (merchant.getLogoUrl() != null) {
                        String url = merchant.getLogoUrl().replace("http:/", "https:/");
                        String filename = url.replace("/", "");
                        CommonTasks.downloadAndStoreImage(url, filename);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only a valid response replaces the network info in prefs, so a failed fetch keeps
            // the older one.
            if (response.isValid()) {
                prefs.setNetworkInfo(response.getExpectedResponse());
            } else {
                //show error
                Toast.makeText(ActivitySignupStart.this, R.string.signup_error_loading_ni, Toast.LENGTH_SHORT).show();
                if (response.getError() != null && prefs.getDevMode()) {
                    ViewUtils.showToastDark(ActivitySignupStart.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }
        }
    }

    private void displayCodeInput() {
        // Stops a second dialog while one is open; both buttons clear the flag.
        if (displayedCodeInput) {
            return;
        }
        displayedCodeInput = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Service mode");
        final EditText edittext = new EditText(this);
        alert.setView(edittext);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setHint("Service password");

        alert.setPositiveButton("OK", (dialog, idx) -> {
            String value = edittext.getText().toString();

            // Compared with a fixed code; a wrong entry just closes the dialog.
            if ("813813813813".equals(value)) {
                prefs.setServiceMode(true);
                onSignupClicked();
            }

            dialog.cancel();
            displayedCodeInput = false;
        });

        alert.setNegativeButton("Cancel", (dialog, idx) -> {
            dialog.cancel();
            displayedCodeInput = false;
        });

        // The margins are set after show, once the dialog has placed the field in its frame with
        // FrameLayout params.
        alert.show();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edittext.getLayoutParams();
        params.leftMargin = (int) ViewUtils.convertDpToPixel(20, this);
        params.rightMargin = (int) ViewUtils.convertDpToPixel(20, this);
        edittext.setLayoutParams(params);

        Log.e(getClass().getName(), "touch event: got topRight");
    }

    private void updateTouchReferenceView() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measures with unspecified specs; the post below reads the real size once layout has run.
        multitouchInterpreter.measure(widthSpec, heightSpec);

        multitouchInterpreter.post(() -> {
            referenceX = multitouchInterpreter.getX();
            referenceY = multitouchInterpreter.getY();
            referenceWidth  = multitouchInterpreter.getWidth();
            referenceHeight = multitouchInterpreter.getHeight();

            // Thresholds sit 180 px in from each edge; a 1080 x 1920 view gives bottomRight (900,
            // 1740).
            topLeft.x = 180.f;
            topLeft.y = 180.f;
            topRight.x = referenceWidth - 180.f;
            topRight.y = 180.f;
            bottomLeft.x = 180.f;
            bottomLeft.y = referenceHeight - 180.f;
            bottomRight.x = referenceWidth - 180.f;
            bottomRight.y = referenceHeight - 180.f;
        });
    }
}
