/*
 * Receives Firebase Cloud Messaging pushes and registration tokens. Each incoming message is
 * posted as a notification; tapping it opens SplashActivity with the message's data as extras.
 * Each new token is forwarded to DataplicityServiceImpl. The static helpers work alongside this:
 * setupFirebaseMessaging creates the default channel that onMessageReceived posts to, and on API
 * 26+ it must run before a push arrives or the notification is not shown. investigateBundle parses
 * such extras and queues survey requests in a process-wide list.
 */
package com.velmetra.fuelfeed.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.SplashActivity;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;

import java.util.Objects;

import java.util.ArrayList;

public class FCFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Typed view of the string extras a push carries. Each field stays null when its key is
     * absent.
     */
    public static class FCNotificationData {
        private static final String key_survey_id = "survey_id";
        private static final String key_link = "link";
        private static final String key_action_click = "action_click";

        private static final String value_display_survey = "DISPLAY_SURVEY";

        public Integer surveyId;
        public String link;
        public String actionClick;

        public void resolveFromBundle(Bundle bundle) {
            if (bundle.containsKey(key_survey_id)) {
                // survey_id arrives as a string and is parsed here, so "42" becomes 42. A key with
                // a null value throws NullPointerException and a non-numeric one throws
                // NumberFormatException, both thrown out to the caller.
                surveyId = Integer.valueOf(Objects.requireNonNull(bundle.getString(key_survey_id)));
            }
            if (bundle.containsKey(key_link)) {
                link = bundle.getString(key_link);
            }
            if (bundle.containsKey(key_action_click)) {
                actionClick = bundle.getString(key_action_click);
            }
        }
    }

    public static void investigateBundle(Bundle messageBundle) {
        if (messageBundle != null) {
            FCNotificationData data = new FCNotificationData();
            data.resolveFromBundle(messageBundle);
            // A bundle is queued only when its action is DISPLAY_SURVEY and a survey id was
            // parsed. For example, action_click=DISPLAY_SURVEY with survey_id="7" is queued; the
            // same action without survey_id is dropped. The link is optional.
            if (FCNotificationData.value_display_survey.equals(data.actionClick) && data.surveyId != null) {
                pushMessagesToResolve.add(data);
            }
        }
    }

    /**
     * Static, so it lives for the whole process and is shared by every caller. Nothing in this
     * class removes entries.
     */
    public static ArrayList<FCNotificationData> pushMessagesToResolve = new ArrayList<>();


    public static void setupFirebaseMessaging(Context applicationContext) {
        // Notification channels exist only from API 26. Below that no channel is needed, and the
        // builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                // Create channel to show notifications.
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // onMessageReceived builds with this same resource id, so the channel created here
                // is the one incoming pushes appear in.
                String channelId = applicationContext.getString(R.string.default_notification_channel_id);
                String channelName = applicationContext.getString(R.string.default_notification_channel_name);
                NotificationManager notificationManager =
                        applicationContext.getSystemService(NotificationManager.class);
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Created in onCreate with high importance. onMessageReceived posts to the default channel,
     * not to this one.
     */
    NotificationChannel pushChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pushChannel = new NotificationChannel("QPPush",
                    "PushRelayChannel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(pushChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        Intent intent = new Intent(this, SplashActivity.class);
        // Copies the push's data into the intent so the launched activity receives it as extras.
        intent.putExtras(remoteMessage.toIntent().getExtras());

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // FLAG_UPDATE_CURRENT with the fixed request code 0 overwrites the extras of any pending
        // intent still outstanding, so the newest push's data wins. FLAG_ONE_SHOT lets it fire
        // once, and FLAG_IMMUTABLE is mandatory when targeting API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A push with data only has no notification part
        RemoteMessage.Notification pushed = remoteMessage.getNotification();

        // For a data-only push, pushed is null, so the title and text are null.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.mipmap.ic_launcher_fc)
                        .setSilent(false)
                        .setSound(notificationSound)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(pushed != null ? pushed.getTitle() : null)
                        .setContentText(pushed != null ? pushed.getBody() : null)
                        .setAutoCancel(true).setContentIntent(pendingIntent).setExtras(remoteMessage.toIntent().getExtras());

        Notification notification = notificationBuilder.build();
        // The fixed id 0 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, notification);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Tokens can change over the app's lifetime, so each new one is handed to the backend
        // service here.
        DataplicityServiceImpl.getInstance(this).addPushNotificationToken(token);
        Log.e(this.getClass().getName(), "firebase token from BKG SERVICE [service]");
    }
}
