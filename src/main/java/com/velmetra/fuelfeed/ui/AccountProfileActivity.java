/*
 * Shows and edits the driver's profile: first and last name, email and phone, read from the driver
 * profile stored in prefs. On resume it fills the fields, reloads profile and cards in the
 * background, and asks for accounts and contacts permissions. If a name field is still empty, it
 * may start Google sign-in once to take the account's given and family names. Saving trims the
 * names into the stored profile and sends it with UpdateProfileTask. The email is edited through
 * the receipt retriever's dialog over a blurred screen, or removed by DeleteEmailTask, and a
 * counting idling resource stays raised while a save runs.
 */
package com.velmetra.fuelfeed.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.faradaj.blurbehind.BlurBehind;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.Task;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.ReceiptRetriever;
import com.velmetra.fuelfeed.common.UserInfoRetriever;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;

import java.util.Locale;

/**
 * As the ReceiptRetriever delegate, the activity receives the rr callbacks, which drive the
 * loading overlay.
 */
public class AccountProfileActivity extends AbstractActivity implements ReceiptRetriever.ReceiptRetrieverDelegate, CommonTasks.SimpleTaskListener {
    MenuBarControl menuBar;
    View rootView;
    View loadingOverlay;
    View backButton;
    View saveButton;
    View emailDeleteImage;
    EditText userFirstNameView;
    EditText userLastNameView;
    TextView emailAddressView;
    TextView phoneNumberView;
    ReceiptRetriever retriever;
    Drawable decorBkg;
    /**
     * Set on the first fill of the name and phone fields, so later refreshes leave the user's
     * edits alone.
     */
    boolean profileFieldsLoaded;

    /**
     * Once true it stays true for this activity, so every later fillProfileFields call rewrites
     * names and phone from the stored profile.
     */
    boolean saveButtonTapped;
    /**
     * Limits the Google sign-in launch to one per activity instance, even when the account gives
     * no names.
     */
    boolean accountPickerStarted;

    /**
     * Request codes; the account picker code goes through startActivityForResult, not a permission
     * request.
     */
    private static int PERMISSIONS_CODE_CONTACTS  = 0x63;
    private static int PERMISSIONS_CODE_ACCOUNT_PICKER = 0x65;
    /**
     * Runs when both permissions are already held in requestContactsPermission, or after the grant
     * in onRequestPermissionsResult.
     */
    Runnable onContactsPermissionsGranted;

    private static CountingIdlingResource idlingResource;

    /**
     * Created lazily on first use and static, so all instances of this activity share one counter;
     * the true argument turns on debug logging of the count.
     */
    public static CountingIdlingResource getIdlingResource() {
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(AccountProfileActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrements only when the count is above zero, because CountingIdlingResource throws if it
     * goes negative.
     */
    private void calmIdlingResources() {
        if (!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }

    @Override
    protected String getPageName() {
        return "AccountProfilePage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_profile);

        menuBar = findViewById(R.id.menuBar);
        rootView = findViewById(R.id.rootView);
        backButton = findViewById(R.id.backButton);
        saveButton = findViewById(R.id.saveButton);
        userFirstNameView = findViewById(R.id.userFirstNameView);
        userLastNameView = findViewById(R.id.userLastNameView);
        emailAddressView = findViewById(R.id.emailAddressView);
        phoneNumberView = findViewById(R.id.phoneNumberView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        emailDeleteImage = findViewById(R.id.emailDeleteImage);

        // The retriever reports its loading and dialog events back through the rr methods below.
        retriever = new ReceiptRetriever(null, this);
        retriever.setDelegate(this);

        onContactsPermissionsGranted = () -> {
            UserInfoRetriever.getInstance().getUserFirstName();
        };


        emailDeleteImage.setOnClickListener((v) -> {
            showEmailDeleteDialog();
        });

        emailAddressView.setOnClickListener((v) -> {
            // BlurBehind captures the current screen first, and the callback then builds the
            // blurred backdrop.
            BlurBehind.getInstance().execute(AccountProfileActivity.this, () -> {
                BitmapDrawable blur = BlurBehind.getInstance().getBlur(AccountProfileActivity.this);

                rootView.setVisibility(View.INVISIBLE);
                decorBkg = getWindow().getDecorView().getBackground();

                AlertDialog dlg = retriever.showEmailDialog(UserInfoRetriever.getInstance().getUserEmail());
                dlg.setOnDismissListener((e) -> {
                    rootView.setVisibility(View.VISIBLE);
                    getWindow().getDecorView().setBackground(decorBkg);
                });

                getWindow().getDecorView().setBackground(blur);
            });
        });

        backButton.setOnClickListener((v) -> finish());
        saveButton.setOnClickListener((v) -> {
            // Set before the null check, so even with no stored profile, the next
            // fillProfileFields rewrites the fields.
            saveButtonTapped = true;
            DriverProfile driverProfile = prefs.getDriverProfile();
            if (driverProfile == null) {
                return;
            }

            // Raised only when a save really starts; onPostExecute lowers it through
            // calmIdlingResources.
            getIdlingResource().increment();

            // Whitespace around a name is dropped; "  Ann " is stored as "Ann".
            driverProfile.setFirstName(userFirstNameView.getText().toString().trim());
            driverProfile.setLastName(userLastNameView.getText().toString().trim());
            new CommonTasks.UpdateProfileTask(driverProfile, this, new CommonTasks.CommonTaskListener() {
                @Override
                public void onPreExecute() {
                    setLoading(true);
                }

                @Override
                public void onPostExecute(Object result) {
                    setLoading(false);
                    calmIdlingResources();
                    // On success the screen closes; on failure a generic toast shows, plus the
                    // server message when dev mode is on.
                    WsHTTPResponse response = (WsHTTPResponse) result;
                    if (response.isValid()) {
                        Toast.makeText(AccountProfileActivity.this, "Profile saved", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(AccountProfileActivity.this, "Error saving profile", Toast.LENGTH_SHORT).show();
                        if (response.getError() != null && getPrefs().getDevMode()) {
                            ViewUtils.showToastDark(AccountProfileActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                        }
                    }
                }
            }, true).execute();
        });
    }

    /**
     * If either permission is missing and a rationale is due, it only logs and requests nothing;
     * otherwise it requests both together. If both are held, the callback runs at once.
     */
    private void requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                Log.e(getClass().getName(), "Need to show permission rationale");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, PERMISSIONS_CODE_CONTACTS);
            }
        } else if (onContactsPermissionsGranted != null) {
            onContactsPermissionsGranted.run();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in result is handled; a cancelled sign-in leaves the retriever unchanged.
        if (requestCode == PERMISSIONS_CODE_ACCOUNT_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed, and the catch below takes
                    // it.
                    GoogleSignInAccount account = task.getResult(ApiException.class);

                    // The given or family name may be null; it is stored as it is, and empty
                    // fields then stay empty.
                    UserInfoRetriever.getInstance().setUserFirstName(account.getGivenName());
                    UserInfoRetriever.getInstance().setUserLastName(account.getFamilyName());
                    UserInfoRetriever.getInstance().setUserEmail(account.getEmail());

                    // Called after the account names are stored, so the empty fields receive them.
                    // The sign-in is not launched again, even when the account lacks a name.
                    fillRetrievedUserProfileIfFieldsEmpty();
                    Log.e(getClass().getName(), "Need to show permission rationale");
                } catch (ApiException e) {
                    Log.e(getClass().getName(), "Need to show permission rationale");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_CODE_CONTACTS) {
            // grantResults follows the order of the request array, so index 0 is the GET_ACCOUNTS
            // result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (onContactsPermissionsGranted != null) {
                    onContactsPermissionsGranted.run();
                }
            }
        }
    }

    /**
     * Yes starts DeleteEmailTask; Cancel only closes the dialog.
     */
    private void showEmailDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("Are you sure to remove email address?");
        builder.setPositiveButton("Yes",
                (dialog, which) -> {
                    new DeleteEmailTask(this).execute();
                });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onMenuBarSelectedItem(int index) {
        finish();
    }

    /**
     * Each resume fills the fields at once from the stored profile, then again when the reload
     * finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        menuBar.markProfile();

        new CommonTasks.LoadProfileAndCardsTask(this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object result) {
                fillProfileFields();
                // Retrieved account names are used only once the retriever reports it has
                // permissions.
                if (UserInfoRetriever.getInstance().hasPermissions()) {
                    fillRetrievedUserProfileIfFieldsEmpty();
                }
            }
        }).execute();
        // Runs before the reload finishes, so this synchronous call is the one that sets names and
        // phone; the later call after the reload updates only the email line, unless save was
        // tapped.
        fillProfileFields();
        requestContactsPermission();
    }

    /**
     * If either name field is empty and the retriever is missing either name, the Google account
     * picker is started, once per screen. The empty fields are then filled right away with
     * whatever the retriever holds, possibly null, which gives empty text.
     */
    private void fillRetrievedUserProfileIfFieldsEmpty() {
        if (userFirstNameView.getText().toString().isEmpty() || userLastNameView.getText().toString().isEmpty()) {
            if (!accountPickerStarted && (UserInfoRetriever.getInstance().getUserFirstName() == null || UserInfoRetriever.getInstance().getUserLastName() == null)) {
                accountPickerStarted = true;
                GoogleSignInClient signInClient =
                        GoogleSignIn.getClient(this,
                                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestEmail()
                                        .build());
                Intent accountPicker = signInClient.getSignInIntent();
                startActivityForResult(accountPicker, PERMISSIONS_CODE_ACCOUNT_PICKER);
            }
        }

        if (userFirstNameView.getText().toString().isEmpty()) {
            userFirstNameView.setText(UserInfoRetriever.getInstance().getUserFirstName());
        }
        if (userLastNameView.getText().toString().isEmpty()) {
            userLastNameView.setText(UserInfoRetriever.getInstance().getUserLastName());
        }
    }

    /**
     * The email line and its delete icon are refreshed on every call, and the icon shows only when
     * the profile has an email.
     */
    private void fillProfileFields() {
        DriverProfile driverProfile = prefs.getDriverProfile();


        if (driverProfile != null && driverProfile.getEmail() != null) {
            emailAddressView.setText(driverProfile.getEmail());
            emailDeleteImage.setVisibility(View.VISIBLE);
        } else {
            emailAddressView.setText("");
            emailDeleteImage.setVisibility(View.GONE);
        }

        // For example, on first resume profileFieldsLoaded is false, so names load here; the call
        // after the reload finds it true and skips them, so typing is kept.
        if (!profileFieldsLoaded || saveButtonTapped) {
            profileFieldsLoaded = true;

            if (driverProfile != null) {
                // Blank or whitespace names in the profile leave the field unchanged, so a name
                // from the Google account can stay.
                if (!Strings.isEmptyOrWhitespace(driverProfile.getFirstName())) {
                    userFirstNameView.setText(driverProfile.getFirstName());
                }
                if (!Strings.isEmptyOrWhitespace(driverProfile.getLastName())) {
                    userLastNameView.setText(driverProfile.getLastName());
                }

                if (driverProfile.getPhoneNumber() != null) {
                    // The second argument is the country code of the default locale. The phone
                    // field is left unchanged when the profile has no number.
                    String formatNumber = PhoneNumberUtils.formatNumber(driverProfile.getPhoneNumber(), Locale.getDefault().getCountry());
                    phoneNumberView.setText(formatNumber);
                }
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void setLoading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        rootView.setVisibility(View.VISIBLE);

        if (decorBkg != null) {
            getWindow().getDecorView().setBackground(decorBkg);
        }

        // Hiding the overlay also refreshes the fields, for example after the retriever finishes
        // loading.
        if (!loading) {
            fillProfileFields();
        }
    }

    @Override
    public void rrWillLoad() {
        setLoading(true);
    }

    @Override
    public void rrDidLoad() {
        setLoading(false);
    }

    @Override
    public void rrWillDiaplyCodeDialog(AlertDialog dlg) {
        setLoading(false);
    }

    @Override
    public void rrFinishedSendingCode() {

    }

    /**
     * Removes the email on a background thread, then reloads profile and cards whatever the
     * outcome, so the email line matches the server.
     */
    public class DeleteEmailTask extends AsyncTaskEx<Void, Void, Void> {
        WsHTTPResponse<String> response;
        AbstractActivity activity;

        public DeleteEmailTask(AbstractActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = DataplicityServiceImpl.getInstance(activity).removeEmail();
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            // A closing activity gets no UI updates and no reload.
            if (activity.isFinishing()) {
                return;
            }
            if (!response.isValid()) {
                //handle error
                if (response.getError() != null && getPrefs().getDevMode()) {
                    ViewUtils.showToastDark(AccountProfileActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                }
            }

            // The overlay stays up until this reload ends, and only then are the fields refilled.
            new CommonTasks.LoadProfileAndCardsTask(activity, new CommonTasks.CommonTaskListener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(Object result) {
                    setLoading(false);
                    fillProfileFields();
                }
            }).execute();
        }
    }
}
