/*
 * Push-registration plugin. Its static entry points reach one lazily created instance. That
 * instance asks for the POST_NOTIFICATIONS permission where the platform needs it, fetches the
 * Firebase messaging token and passes it to the messenger as OnRegistered. initialize must run
 * before Register or ClearAllNotifications, because both read mainApp for a context or an
 * activity. A denied permission produces no token message. A grant that arrives through
 * onRequestPermissionsResult starts the token fetch.
 */
package com.welnerio.mobile.push;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welnerio.common.UnityMessenger;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

/**
 * Bridged methods to this plugin must be annotated with @Keep annotation for use with Proguard!
 */
@SuppressWarnings("unused")
public class Bridge extends PluginWrapper {
    private static final String TAG = Bridge.class.getCanonicalName();
    /**
     * This request code is passed to requestPermissions, and onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int PERMISSION_REQUEST = 368421;

    private final UnityMessenger unity = new UnityMessenger("AndroidPushManager");

    private Main mainApp;
    private static Bridge instance;

    private Bridge() {
    }

    /**
     * Creates the single instance on the first call. The static entry points and the messaging
     * service's onNewToken all come through here, so they share the mainApp set by initialize.
     */
    public static Bridge getInstance() {
        if (instance == null) {
            instance = new Bridge();
        }
        return instance;
    }

    @Keep
    public static void Register() {
        Bridge.getInstance().doRegister();
    }

    @Keep
    public static void ClearAllNotifications() {
        Bridge.getInstance().clearAll();
    }

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this.mainApp.getCurrentContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST:
                Log.d(TAG, "Request permission result, permissions: " + String.join(",", permissions));
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    // Skips null entries and any index with no matching grant result, so a
                    // grantResults array shorter than permissions cannot cause an out-of-bounds
                    // read.
                    if (permission == null || i > (grantResults.length - 1)) {
                        continue;
                    }

                    if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                        int grantResult = grantResults[i];
                        Log.d(TAG, "permission: " + permission + ", result: " + grantResult);

                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            // Only a grant leads to a token fetch. A denial ends here, with only a
                            // log line and no message sent.
                            this.onTokenRefresh();
                        }
                    }
                }
                break;
        }
    }

    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh");

        // The token arrives asynchronously and the listener runs when the task completes, so
        // Register returns before OnRegistered is sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        // On failure a warning is logged and nothing is sent, so no OnRegistered
                        // arrives for this attempt.
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d(TAG, "onTokenRefresh: " + token);
                    this.unity.sendMessage("OnRegistered", token);
                });
    }

    private void doRegister() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions the token
        // is fetched straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean permissionAvailable = ContextCompat.checkSelfPermission(this.mainApp.getCurrentContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "Permission POST_NOTIFICATIONS?: " + permissionAvailable);

            if (permissionAvailable) {
                this.onTokenRefresh();
            } else {
                Log.d(TAG, "request permission POST_NOTIFICATIONS");
                // Requesting needs an activity rather than a plain context. The user's answer is
                // handled in onRequestPermissionsResult under PERMISSION_REQUEST.
                ActivityCompat.requestPermissions(this.mainApp.getCurrentActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            }
        } else {
            this.onTokenRefresh();
        }
    }

    private void clearAll() {
        Log.d(TAG, "clearAll");

        // Any exception, such as one from a missing mainApp, is logged instead of thrown, and the
        // notifications stay in place.
        try {
            NotificationManager notificationManager = (NotificationManager) this.mainApp.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
