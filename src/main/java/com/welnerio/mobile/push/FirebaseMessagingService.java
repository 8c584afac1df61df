/*
 * Firebase messaging service that turns each incoming data message into a system notification and
 * passes token changes to the push Bridge. A message is dropped if content_title or content_text
 * is missing or empty; ticker is optional. Tapping the notification opens AndroidPlugin through a
 * pending intent. Icons come from drawable resources looked up by name. On Android O and later,
 * the notification channel is created once and named after the app's label.
 */
package com.welnerio.mobile.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.welnerio.mobile.AndroidPlugin;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = FirebaseMessagingService.class.getCanonicalName();

    /**
     * Every notification uses this fixed id, so each new message replaces the notification still
     * shown instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "adrenalyn";

    @Override
    public void onNewToken(String token) {
        // The token passed in is not used. Bridge fetches the current token again and sends that,
        // so one path serves both the first registration and later token changes.
        Bridge.getInstance().onTokenRefresh();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.toString());
        showNotification(remoteMessage.getData());
    }

    private void showNotification(Map<String, String> data) {
        // Messages without a data payload produce no notification here.
        if (data.size() == 0) return;

        String title = data.get("content_title");
        String content = data.get("content_text");
        String ticker = data.get("ticker");

        if (title == null || title.isEmpty() || content == null || content.isEmpty()) {
            return;
        }

        Context context = getApplicationContext();
        Intent intent = new Intent(context, AndroidPlugin.class);
        // CLEAR_TOP closes any activities above an existing AndroidPlugin instance in its task,
        // instead of stacking the target on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get UPDATE_CURRENT alone.
        // Request code 0 means every notification shares one pending intent.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, pendingFlags);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Resources res = context.getResources();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is created only if missing. Once it exists, the system keeps its vibration
            // and light settings, so changes here reach only installs that have no channel under
            // this id yet.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                String appName = getApplicationName(context);
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                // The pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationManager.createNotificationChannel(channel);
            }

            // From O onward the channel governs sound, vibration and lights, so the
            // per-notification setSound, setDefaults and setVibrate calls only matter below O.
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pending)
                    .setTicker(ticker == null ? "" : ticker)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setLargeIcon(buildLargeIcon(res, context))
                    .setColor(Color.RED)
                    .setSmallIcon(buildSmallIcon(res, context))
                    .setVibrate(new long[]{0, 1000, 500, 1000});
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pending)
                    .setTicker(ticker == null ? "" : ticker)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setLargeIcon(buildLargeIcon(res, context))
                    .setColor(Color.RED)
                    .setSmallIcon(buildSmallIcon(res, context));
        }

        Log.d(TAG, "notification send");
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private static Bitmap buildLargeIcon(Resources res, Context context) {
        // The drawable is found by name at runtime, so the app must ship a drawable called
        // app_icon.
        return BitmapFactory.decodeResource(res,
                res.getIdentifier("app_icon", "drawable", context.getPackageName()));
    }

    private static int buildSmallIcon(Resources res, Context context) {
        // From Lollipop the small icon is drawn as a silhouette, so a separate notification_icon
        // drawable is used; older versions reuse app_icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? res.getIdentifier("notification_icon", "drawable", context.getPackageName())
                : res.getIdentifier("app_icon", "drawable", context.getPackageName());
    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was given as literal text rather than a string resource. In
        // that case nonLocalizedLabel holds the name.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
