/*
 * Collects a driver's first name, last name and email, then saves them as the profile and moves on
 * to site search. Fields are filled first from the stored driver profile, then from
 * UserInfoRetriever once the accounts and contacts permissions are granted, and from the Google
 * sign-in account picker when the retriever has no name. A shared text watcher re-checks the
 * fields and animates the verify card between enabled and disabled. Tapping the card sends an
 * UpdateProfileTask; success, pressing back or a ReceiptRetriever code-sent callback all end in
 * allDone, which forwards any discount code result.
 */
package com.velmetra.fuelfeed.ui;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.Task;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.ReceiptRetriever;
import com.velmetra.fuelfeed.common.UserInfoRetriever;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;

import java.util.regex.Pattern;

/**
 * Implements the ReceiptRetriever delegate so the retriever's load and code callbacks drive the
 * loading overlay and leave the screen.
 */
public class SignupOnboardingActivity extends AbstractActivity implements ReceiptRetriever.ReceiptRetrieverDelegate, CommonTasks.SimpleTaskListener {

	/**
	 * Request codes that tell the permission result (contacts) apart from the sign-in activity
	 * result (account picker).
	 */
	private static int PERMISSIONS_CODE_CONTACTS = 99;
	private static int PERMISSIONS_CODE_ACCOUNT_PICKER = 101;

	TextView modeSwitchButton;
	View backButton;
	View rootView;
	View loadingOverlay;
	EditText userFirstNameView;
	EditText userLastNameView;
	EditText userEmailView;
	CardView verifyCard;
	Drawable decorBkg;
	DriverProfile profile;
	/**
	 * Runs once the permissions are confirmed, either at once from requestContactsPermission or
	 * later from onRequestPermissionsResult.
	 */
	Runnable onContactsPermissionsGranted;
	ReceiptRetriever retriever;
	/**
	 * Null means the launching intent carried no discount code result, and allDone then adds no
	 * extra.
	 */
	Integer extraDiscountResponse;
	/**
	 * Keeps the account picker to one launch per activity instance, because the fill method runs
	 * again after a permission grant and after the picker result.
	 */
	boolean accountPickerStarted;

	static String savedFName;
	static String savedLName;
	static String savedEmail;

	Pattern emailPattern = Pattern.compile(".+@.+\\..+", Pattern.CASE_INSENSITIVE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_onboarding);

		modeSwitchButton = findViewById(R.id.modeSwitchButton);
		backButton = findViewById(R.id.backButton);
		userFirstNameView = findViewById(R.id.userFirstNameView);
		userLastNameView = findViewById(R.id.userLastNameView);
		userEmailView = findViewById(R.id.userEmailView);
		verifyCard = findViewById(R.id.verifyCard);
		loadingOverlay = findViewById(R.id.loadingOverlay);
		rootView = findViewById(R.id.rootView);

		// May be null, so both the prefill below and the click handler check for it.
		profile = prefs.getDriverProfile();
		// Its delegate is this activity, so the rr callbacks below are what the retriever calls.
		retriever = new ReceiptRetriever(null, this);
		retriever.setDelegate(this);

		onContactsPermissionsGranted = new Runnable() {
			@Override
			public void run() {
				UserInfoRetriever.getInstance().getUserFirstName();
				populateFieldsIfEmpty();
			}
		};

		backButton.setOnClickListener(v -> onBackPressed());
		modeSwitchButton.setVisibility(View.GONE);

		verifyCard.setOnClickListener(v -> {

			// The profile is cleared first, so only email, first name and last name are sent by
			// the update below. With no stored profile an empty one carries them.
			if(profile == null)
				profile = new DriverProfile();
			profile.nullify();
			profile.setEmail(userEmailView.getText().toString().trim());
			profile.setFirstName(userFirstNameView.getText().toString().trim());
			profile.setLastName(userLastNameView.getText().toString().trim());
			// onPreExecute shows the overlay and onPostExecute hides it; only a valid response
			// leaves the screen, and any other response keeps the user here with a toast.
			CommonTasks.UpdateProfileTask updateProfileTask = new CommonTasks.UpdateProfileTask(profile, this,
				new CommonTasks.CommonTaskListener() {
				@Override public void onPreExecute() {
					setLoading(true);
				}
				@Override
				public void onPostExecute(Object data) {
					setLoading(false);
					WsHTTPResponse resp = (WsHTTPResponse) data;
					if(resp.isValid()) {
						allDone();
					} else {
						Toast.makeText(SignupOnboardingActivity.this, "Error saving profile", Toast.LENGTH_SHORT).show();
						// In dev mode the server error message is shown as well, for diagnosis.
						if(resp.getError() != null && getPrefs().getDevMode())
							ViewUtils.showToastDark(SignupOnboardingActivity.this, resp.getError().getMessage(), Toast.LENGTH_LONG);
					}
				}
			}, false);

			updateProfileTask.execute();

		});

		// One watcher serves all three fields, so any edit re-evaluates the verify card.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void afterTextChanged(Editable editable) {
				handleButtonValidState();
			}
		};

		userFirstNameView.addTextChangedListener(textWatcher);
		userLastNameView.addTextChangedListener(textWatcher);
		userEmailView.addTextChangedListener(textWatcher);

		// Starts as valid, so the first check with empty fields differs from it and animates the
		// card to its disabled look.
		verifyCard.setTag(true);

		// Stored profile values go in first, and populateFieldsIfEmpty then fills only fields that
		// are still empty.
		if(profile != null) {
			if(!Strings.isEmptyOrWhitespace(profile.getFirstName())) {
				userFirstNameView.setText(profile.getFirstName());
			}
			if(!Strings.isEmptyOrWhitespace(profile.getLastName())) {
				userLastNameView.setText(profile.getLastName());
			}
			if(!Strings.isEmptyOrWhitespace(profile.getEmail())) {
				userEmailView.setText(profile.getEmail());
			}
		}

		populateFieldsIfEmpty();

		// Posted to the message queue, so the first validity check runs after onCreate has
		// returned.
		verifyCard.post(() -> handleButtonValidState());

		// If permissions are already held, this runs the fill runnable at once.
		requestContactsPermission();

		// The default 0 is never used, because the extra is read only when it is present.
		if (getIntent().hasExtra(SiteSearchActivity.EXTRA_DISCOUNT_CODE_RESULT)) {
			extraDiscountResponse = getIntent().getIntExtra(SiteSearchActivity.EXTRA_DISCOUNT_CODE_RESULT, 0);
		}
	}

	private void populateFieldsIfEmpty() {
		if(UserInfoRetriever.getInstance().hasPermissions()) {
			fillRetrievedUserProfileIfFieldsEmpty();
		}
	}
	private void fillRetrievedUserProfileIfFieldsEmpty() {
		// Fall back to the Google account picker when the retriever has no name
		if (userFirstNameView.getText().toString().isEmpty() || userLastNameView.getText().toString().isEmpty()) {
			// Launches the picker only when a name field is empty, the retriever lacks a first or
			// last name, and no picker has been started yet.
			if (!accountPickerStarted && (UserInfoRetriever.getInstance().getUserFirstName() == null || UserInfoRetriever.getInstance().getUserLastName() == null)) {
				accountPickerStarted = true;
				GoogleSignInClient googleSignInClient =
					GoogleSignIn.getClient(this,
						new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
				Intent intent = googleSignInClient.getSignInIntent();
				startActivityForResult(intent, PERMISSIONS_CODE_ACCOUNT_PICKER);
			}
		}

		// Each empty field is filled on its own from whatever the retriever holds now; the picker
		// result arrives later and calls this method again.
		if (userFirstNameView.getText().toString().isEmpty())
				userFirstNameView.setText(UserInfoRetriever.getInstance().getUserFirstName());

		if (userLastNameView.getText().toString().isEmpty())
				userLastNameView.setText(UserInfoRetriever.getInstance().getUserLastName());

		if (userEmailView.getText().toString().isEmpty())
			userEmailView.setText(UserInfoRetriever.getInstance().getUserEmail());
		
	}

	private void requestContactsPermission() {
		if(!UserInfoRetriever.getInstance().hasPermissions()) {

			// If a rationale is due for either permission, nothing is requested and the fields
			// stay as they are.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

				String[] perms = new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS };
				ActivityCompat.requestPermissions(this, perms, PERMISSIONS_CODE_CONTACTS);
			} else {
				Log.e(this.getClass().getName(), "Need to show permission rationale");
			}

		} else {

			if (onContactsPermissionsGranted != null) {
				onContactsPermissionsGranted.run();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed picker result is ignored.
		if (requestCode == PERMISSIONS_CODE_ACCOUNT_PICKER && resultCode == RESULT_OK) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

			try {
				// Throws ApiException when sign-in failed, which skips storing the account values.
				GoogleSignInAccount account = task.getResult(ApiException.class);

				UserInfoRetriever.getInstance().setUserFirstName(account.getGivenName());
				UserInfoRetriever.getInstance().setUserLastName(account.getFamilyName());
				UserInfoRetriever.getInstance().setUserEmail(account.getEmail());
				// Fills fields from the account values just stored; accountPickerStarted is
				// already true, so this cannot open the picker again.
				fillRetrievedUserProfileIfFieldsEmpty();
				Log.e(this.getClass().getName(), "Need to show permission rationale");

			} catch (ApiException e) {
				Log.e(this.getClass().getName(), "Need to show permission rationale");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);

		// Both permissions must be granted, in the order they were requested (accounts, then
		// contacts).
		if (requestCode == PERMISSIONS_CODE_CONTACTS && results.length > 0 &&
				results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {

			if (onContactsPermissionsGranted != null) {
				onContactsPermissionsGranted.run();
			}
		}
	}

	@Override
	public void setLoading(boolean loading) {
		loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
		// Puts the saved decor background back on the window when one has been set.
		if(decorBkg != null)
			getWindow().getDecorView().setBackground(decorBkg);
	}

	void handleButtonValidState() {
		// With any text missing, the card's tag and enabled state are left unchanged.
		if(userFirstNameView.getText() == null || userLastNameView.getText() == null || userEmailView.getText() == null) {
			return;
		}
		boolean isValid = (userFirstNameView.getText().length() > 0 &&
				userLastNameView.getText().length() > 0 &&
				emailPattern.matcher(userEmailView.getText()).find());

		// The tag holds the last validity, so the animation runs only on a change; going from true
		// to false fades alpha from 1.0 to 0.4 and colours teal to gray over 400 ms.
		Object tag = verifyCard.getTag();
		if(tag instanceof Boolean) {
			if(((Boolean)tag) != isValid) {
				AlphaAnimation textAnim = new AlphaAnimation(isValid ? 0.4f : 1.0f, isValid ? 1.0f : 0.4f);
				textAnim.setDuration(400);
				// Keeps the final alpha after the animation ends instead of snapping back.
				textAnim.setFillAfter(true);
				int gray = Color.parseColor("#B4B4B4");
				int teal = Color.parseColor("#00D1CC");
				ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), isValid ? gray : teal, isValid ? teal : gray);
				colorAnimation.setDuration(400);
				colorAnimation.addUpdateListener(valueAnimator -> verifyCard.setCardBackgroundColor((int)valueAnimator.getAnimatedValue()));
				verifyCard.startAnimation(textAnim);
				colorAnimation.start();
			}
		}
		// The tag and enabled state are updated on every call, whether or not they changed.
		verifyCard.setTag(isValid);
		verifyCard.setEnabled(isValid);

	}

	/**
	 * The overlay follows the retriever's loading state.
	 */
	@Override
	public void rrWillLoad() {
		setLoading(true);
	}

	@Override
	public void rrDidLoad() {
		setLoading(false);
	}

	/**
	 * The overlay is hidden before the code dialog appears.
	 */
	@Override
	public void rrWillDiaplyCodeDialog(AlertDialog dialog) {
		setLoading(false);
	}

	/**
	 * Finishing sending the code leaves the screen the same way a saved profile does.
	 */
	@Override
	public void rrFinishedSendingCode() {
		allDone();
	}

	/**
	 * Back goes forward to site search rather than to the previous screen.
	 */
	@Override
	public void onBackPressed() {
		allDone();
	}

	/**
	 * finish() removes this activity, so going back from site search does not return here.
	 */
	private void allDone() {
		Intent siteSearch = new Intent(SignupOnboardingActivity.this, SiteSearchActivity.class);
		if (extraDiscountResponse != null) {
			siteSearch.putExtra(SiteSearchActivity.EXTRA_DISCOUNT_CODE_RESULT, extraDiscountResponse);
		}
		startActivity(siteSearch);
		finish();
	}

}
