/*
 * Base activity that hides both action bars, fades on startActivity, startActivityForResult and
 * finish, and listens for app-wide events through an ActivityReceiver. The receiver is registered
 * in onCreate and unregistered in onDestroy. onEvent takes an optional Bundle from its first
 * parameter and routes each event code to an overridable hook. Most hooks are empty, while
 * onSignOut finishes the activity and onNoSessionOrExpired clears user data, queues an update and
 * returns to phone sign-up. Subclasses reach shared prefs and the service through fields set in
 * onCreate.
 */
package com.velmetra.fuelfeed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.common.basic.ActivityReceiverDef;
import com.velmetra.fuelfeed.services.UpdateIntentService;
import com.velmetra.fuelfeed.ui.SignupPhoneActivity;
import com.velmetra.hydip.wear.shared.network.DataplicityService;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

public class AbstractActivity extends AppCompatActivity implements ActivityReceiver.ActivityReceiverListener {
	protected SharedPrefsStorage prefs;
	protected DataplicityService service;
	private ActivityReceiver receiver;
	LinearLayout wrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before prefs and service are set, so overrides must not
		// use them.
		onBeforeCreate();
		super.onCreate(savedInstanceState);

		prefs = SharedPrefsStorage.getInstance(this);
		service = DataplicityServiceImpl.getInstance(this);
		// requestFeature must precede any content, so subclasses set their layout only after this
		// super.onCreate returns.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		if (this.getActionBar() != null) this.getActionBar().hide();
		if (this.getSupportActionBar() != null) this.getSupportActionBar().hide();

		this.setUpReceivers();
	}

	public SharedPrefsStorage getPrefs() {return prefs;}
	public DataplicityService getService() {return service;}


	protected void onBeforeCreate() {
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration made in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void setUpReceivers() {
		receiver = new ActivityReceiver(this);
		// Only this app's broadcasts reach the receiver: from Android 13 on through
		// RECEIVER_NOT_EXPORTED, before it (where that flag is ignored) through the app's own
		// signature permission, which senders must hold.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ApiCompat.registerReceiver(this, receiver, new IntentFilter(ActivityReceiver.ACTION_ACTIVITY), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, new IntentFilter(ActivityReceiver.ACTION_ACTIVITY), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	public void hideKeyboard() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view == null) {
			view = new View(this);
		}
		if (view != null) {
			InputMethodManager imm = (android.view.inputmethod.InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void onBroadcastLoading(boolean loading, int callerHashCode) {

	}

	@Override
	protected void onStart() {
		super.onStart();

		// wrapper is package-private and not set in this class; when set, it is hidden each time
		// the activity starts.
		if (wrapper != null) wrapper.setVisibility(View.GONE);

	}

	@Override
	public void finish() {
		// Hidden before super.finish, while the focused view is still in the window.
		this.hideKeyboard();

		super.finish();

		// Called after super.finish so the fade replaces the default exit animation; startActivity
		// and startActivityForResult do the same for entry.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	protected String getPageName() {
		return null;
	}

	public void onMenuBarSelectedItem(int selectedItem) {
	}

	public void onVersionExpired() {
	}

	public void onShutDown() {
	}

	public void onSignOut() {
		// Resets FlavourResourceProvider state before finishing on the sign-out event.
		FlavourResourceProvider.reset();
		finish();
	}

	@Override
	public void onEvent(int eventType, Object... params) {
		// A Bundle in params[0] supplies the extras; getInt returns 0 when the caller-hash key is
		// absent.
		Integer callerHashCode = null;
		Bundle bundle = null;
		if (params.length > 0 && params[0] instanceof Bundle) {
			bundle = (Bundle)params[0];
			callerHashCode = bundle.getInt(ActivityReceiverDef.EXTRA_CALLER_HASH);
		}

		// Codes are tested in order, only the first match runs, and unknown codes are ignored.
		if (eventType == ActivityReceiverDef.EVENT_OFFLINE) {
			onOffline();
		} else if (eventType == ActivityReceiverDef.EVENT_ONLINE) {
			onOnline();
		} else if (eventType == ActivityReceiverDef.EVENT_LOADING) {
			// Both loading events pass the sender's hash, so subclasses can tell overlapping tasks
			// apart.
			onBroadcastLoading(true, callerHashCode);
		} else if (eventType == ActivityReceiverDef.EVENT_LOADED) {
			onBroadcastLoading(false, callerHashCode);
		} else if (eventType == ActivityReceiverDef.EVENT_SHUTDOWN) {
			onShutDown();
		} else if (eventType == ActivityReceiverDef.EVENT_SIGNOUT) {
				onSignOut();
		} else if (eventType == ActivityReceiverDef.EVENT_HOME) {
			onHomeRequested();
		} else if (eventType == ActivityReceiverDef.EVENT_SESSION_EXPIRED) {
			onNoSessionOrExpired();
		} else if (eventType == ActivityReceiverDef.EVENT_VERSION_EXPIRED) {
			onVersionExpired();
		} else if (eventType == ActivityReceiverDef.EVENT_LOGIN_DONE) {
			onLoginDone();
		} else if (eventType == ActivityReceiverDef.EVENT_CLOSE_SINGLE_TASKS) {
			onCloseSingleTasks();
		} else if (eventType == ActivityReceiverDef.EVENT_OPEN_ACTIVITY) {
			// The three events with payloads are dropped when no Bundle arrived.
			if (bundle != null) {
				onOpenActivity((Class<? extends AbstractActivity>)bundle.getSerializable(ActivityReceiverDef.EXTRA_OPEN_ACTIVITY));
			}
		} else if (eventType == ActivityReceiverDef.EVENT_CLOSE_SPECIFIED_ACTIVITIES) {
			if (bundle != null) {
				requestCloseActivities((Class<? extends AbstractActivity>[])bundle.getSerializable(ActivityReceiverDef.EXTRA_ACTIVITIES_TO_CLOSE));
			}
		} else if (eventType == ActivityReceiverDef.EVENT_MENU_BAR_SELECTED_ITEM) {
			if (bundle != null) {
				onMenuBarSelectedItem(bundle.getInt(ActivityReceiverDef.EXTRA_MENU_BAR_SELECTED_ITEM));
			}
		}
	}
	public void onOffline() {
	}

	public void onOnline() {
	}

	public void onNoSessionOrExpired() {
		// The three mode flags are read before clearUserData and written back, so a user with dev
		// mode on keeps it after the wipe.
		boolean devMode = prefs.getDevMode();
		boolean serviceMode = prefs.getServiceMode();
		boolean showcaseMode = prefs.getShowcaseMode();
		prefs.clearUserData();
		prefs.setDevMode(devMode);
		prefs.setServiceMode(serviceMode);
		prefs.setShowcaseMode(showcaseMode);

		Intent intent = new Intent(this, UpdateIntentService.class);
		intent.setAction(UpdateIntentService.ACTION_UPDATE);
		// Queued through enqueueWork before the activity finishes.
		UpdateIntentService.enqueueWork(this, intent);

		this.finish();
		Intent signUpIntent = new Intent(this, SignupPhoneActivity.class);
		// REORDER_TO_FRONT brings an existing sign-up activity forward instead of stacking a new
		// one; both this start and the finish above use the fade transition.
		signUpIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(signUpIntent);
	}

	public void onLoginDone() {
	}

	public void onOpenActivity(Class<? extends AbstractActivity> activityClass) {
	}

	public void onReceiveCompanySelected(long companyId) {
	}

	public void requestCloseActivities(Class<? extends AbstractActivity>[] activitiesToClose) {
	}

	public void onCloseSingleTasks() {

	}

	public void onHomeRequested() {

	}
}
