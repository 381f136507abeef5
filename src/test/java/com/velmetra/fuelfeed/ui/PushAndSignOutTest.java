/*
 * Robolectric journeys covering the push-notification setting, a survey delivered by push, a
 * survey that fails to send, a data-only push, sign out and account deletion. Most tests sign a
 * driver in on the AppBackend server and then walk from the launcher. The helper next waits until
 * one screen starts another, then builds that screen from the intent that was started. The home
 * field is set during navigation so the sign-out test can later check that Home was closed.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.services.FCFirebaseMessagingService;
import com.velmetra.fuelfeed.ui.controls.SurveyManagerControl;
import com.velmetra.fuelfeed.ui.controls.SwitchView;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.Survey;
import com.velmetra.hydip.wear.shared.network.messages.SurveyQuestion;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J12 to J14: the push setting, a pushed survey, sign out and delete account. */
@RunWith(RobolectricTestRunner.class)
public class PushAndSignOutTest {
    @Rule public final AppBackend backend = new AppBackend();
    /**
     * This field is set by account() and by the survey test, and the sign-out test reads it.
     */
    private SiteSearchActivity home;

    /** The screen the activity starts for cls, once started. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        // AppHost.awaitStarted returns the intent that from started for cls. Robolectric does not
        // run started activities by itself, so the screen is built from that intent and taken
        // through setup.
        return Robolectric.buildActivity(cls, AppHost.awaitStarted(from, cls)).setup().get();
    }

    /** From the launcher to Home, then Account. */
    private AccountActivity account() throws Exception {
        home = next(AppHost.launch().get(), SiteSearchActivity.class);
        home.findViewById(R.id.optionProfile).performClick();
        return next(home, AccountActivity.class);
    }

    @Test
    public void notificationSettingShowsTheProfilesValueAndSavesTheToggle() throws Exception {
        // signIn returns the store's record of the driver, so the test can read the server-side
        // profile directly.
        Store.Driver driver = backend.signIn("+61400000030");
        AccountActivity account = account();
        account.findViewById(R.id.notificationsView).performClick();
        NotificationsActivity screen = next(account, NotificationsActivity.class);
        // Pending work is allowed to finish before the toggle is read, so its state comes from the
        // loaded profile.
        AppHost.awaitTasks();
        SwitchView toggle = screen.findViewById(R.id.notificationToggle);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The wait is on the server's copy of the profile, which proves the toggle change was sent
        // and not just drawn.
        AppHost.await(() -> !driver.profile.get("push_notifications_enabled").getAsBoolean());
        AppHost.await(() -> screen.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);
        // The toggle is checked only after the loading overlay is gone, so it reflects the saved
        // result.
        assertFalse(toggle.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.disclaimerLabel).getVisibility());
    }

    @Test
    public void pushedSurveyOpensFromTheNotificationAndHomeThanksForTheAnswers() throws Exception {
        Store.Driver driver = backend.signIn("+61400000031");
        FCFirebaseMessagingService fcm = Robolectric.setupService(FCFirebaseMessagingService.class);
        // A new FCM token must be registered as a device linked to the signed-in driver's id.
        fcm.onNewToken("fcm-31");
        assertEquals(driver.id, backend.server.store.devices.get("fcm-31").get("driver").getAsInt());

        Bundle message = new Bundle();
        // The gcm.n.* keys form the message's notification part (title and body). action_click and
        // survey_id travel as its data.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Two questions");
        message.putString("gcm.n.body", "How was your last fill?");
        message.putString("action_click", "DISPLAY_SURVEY");
        message.putString("survey_id", "3");
        fcm.onMessageReceived(new RemoteMessage(message));
        // onMessageReceived posts the notification itself, and the first one posted is the one
        // checked.
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Two questions", shown.extras.getString(Notification.EXTRA_TITLE));

        // The tap is replayed by building SplashActivity from the PendingIntent's saved intent, so
        // the survey data has to pass through the splash and then Home.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        home = next(splash, SiteSearchActivity.class);
        Intent surveyIntent = AppHost.awaitStarted(home, SurveyActivity.class);
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup().get();
        // The view tagged 4 is an answer option; its value appears as "4" for question 31 in the
        // answers checked below.
        AppHost.await(() -> survey.getWindow().getDecorView().findViewWithTag(4) != null);
        survey.getWindow().getDecorView().findViewWithTag(4).performClick();
        ViewGroup parts = survey.findViewById(R.id.surveyContentView);
        // There is one part per question, 31 and 32, so two children.
        assertEquals(2, parts.getChildCount());
        // given its survey again once on screen, the form still asks each question once
        survey.surveyControl.setSurvey(survey.surveyControl.getSurvey());
        assertEquals(2, parts.getChildCount());
        // a form put on screen before its survey comes shows it when it comes
        SurveyManagerControl late = new SurveyManagerControl(survey);
        ViewGroup holder = survey.findViewById(R.id.surveyHolder);
        holder.addView(late);
        // Idling the main looper runs the work queued by attaching, so setSurvey arrives after the
        // form is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        late.setSurvey(survey.surveyControl.getSurvey());
        assertEquals(2, ((ViewGroup) late.findViewById(R.id.surveyContentView)).getChildCount());
        holder.removeView(late);
        ((EditText) parts.getChildAt(1).findViewById(R.id.openQuestionField)).setText("Shorter queues");
        survey.findViewById(R.id.submitCard).performClick();
        AppHost.await(survey::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // The answers are sent in question order, each with its value as a string: tag 4 for 31
        // and the typed text for 32.
        assertEquals("[{\"question_id\":\"31\",\"value\":\"4\"},{\"question_id\":\"32\",\"value\":\"Shorter queues\"}]",
                driver.surveyResponses.get(0).getAsJsonObject().get("answers").toString());

        // Robolectric does not pass results back on its own, so the survey's RESULT_OK is handed
        // to Home here.
        shadowOf(home).receiveResult(surveyIntent, Activity.RESULT_OK, null);
        AppHost.await(() -> AppHost.texts(home).contains("Thank you for your feedback! (tap to close)"));
    }

    @Test
    public void surveyAnswersThatCannotBeSentKeepTheSurveyOpen() throws Exception {
        backend.signIn("+61400000034");
        // The survey is fetched straight from the service rather than from a push, and its
        // questions' validators are resolved before it is serialized into the intent.
        Survey s = DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getSurvey(3).getExpectedResponse();
        s.getQuestions().forEach(SurveyQuestion::resolveValidators);
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra(SurveyActivity.EXTRA_SURVEY, s.serialize())).setup().get();
        AppHost.await(() -> survey.getWindow().getDecorView().findViewWithTag(4) != null);
        survey.getWindow().getDecorView().findViewWithTag(4).performClick();
        // Stopping the server makes the submit fail.
        backend.server.stop();
        survey.findViewById(R.id.submitCard).performClick();
        AppHost.awaitTasks();
        // After a failed send the survey stays open and a toast reports the error.
        assertFalse(survey.isFinishing());
        assertEquals("Error sending answers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushWithDataOnlyIsShownAndItsTapCarriesThatPushsData() throws Exception {
        // No driver is signed in; the notification is expected to be shown anyway.
        FCFirebaseMessagingService fcm = Robolectric.setupService(FCFirebaseMessagingService.class);
        Bundle first = new Bundle();
        first.putString("gcm.n.e", "1");
        first.putString("gcm.n.title", "Two questions");
        first.putString("survey_id", "3");
        fcm.onMessageReceived(new RemoteMessage(first));
        Bundle second = new Bundle();
        second.putString("action_click", "DISPLAY_SURVEY");
        second.putString("survey_id", "4");
        fcm.onMessageReceived(new RemoteMessage(second));
        // getNotification(0) looks up notification id 0. The check is that the tap there carries
        // the second, data-only push's survey 4, not the first push's 3.
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("4", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("survey_id"));
    }

    @Test
    public void signOutEndsTheSessionKeepsTheModesAndClosesEveryScreen() throws Exception {
        backend.signIn("+61400000032");
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // Service mode is turned on so that its survival after sign-out can be checked.
        prefs.setServiceMode(true);
        String token = prefs.getAuthToken();
        AccountActivity account = account();
        account.findViewById(R.id.logoutView).performClick();
        next(account, ActivitySignupStart.class);
        // The store is looked up with the "Token " prefix; after sign out the old token must
        // resolve to no driver.
        assertNull(backend.server.store.driverForToken("Token " + token));
        assertNull(prefs.getAuthToken());
        assertNull(prefs.getDriverProfile());
        // Dev and service modes must both still be on after the session data is cleared.
        assertTrue(prefs.getDevMode() && prefs.getServiceMode());
        // Both screens opened on the way to Account must be finishing.
        assertTrue(account.isFinishing() && home.isFinishing());
    }

    @Test
    public void deletedAccountIsGoneAndTheAppSignsOut() throws Exception {
        backend.signIn("+61400000033");
        AccountActivity account = account();
        account.findViewById(R.id.deleteAccountView).performClick();
        Intent deleteIntent = AppHost.awaitStarted(account, DeleteAccountDialog.class);
        DeleteAccountDialog dialog = Robolectric.buildActivity(DeleteAccountDialog.class, deleteIntent).setup().get();
        dialog.findViewById(R.id.deleteButton).performClick();
        AppHost.await(dialog::isFinishing);
        // The dialog's result code is handed to Account by hand, since Robolectric does not
        // deliver it.
        shadowOf(account).receiveResult(deleteIntent, shadowOf(dialog).getResultCode(), null);
        next(account, ActivitySignupStart.class);
        // The store keys drivers by phone number, so a missing key means the account was deleted
        // on the server.
        assertFalse(backend.server.store.drivers.containsKey("+61400000033"));
        assertNull(SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication()).getAuthToken());
    }
}
