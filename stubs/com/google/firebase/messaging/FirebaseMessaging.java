// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging;
// the service is reachable only at Google's own hosts): this install's registration token is made
// once, kept in the app's SharedPreferences and handed out through a play-services Task.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Fails with IllegalStateException, as FirebaseApp.getInstance does, when no app was initialised. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** Completes with this install's token; listeners run on the main thread. */
    public Task<String> getToken() {
        SharedPreferences preferences = preferences(context);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            storeToken(context, token);
            Log.i(TAG, "New registration token: " + token);
        }
        return Tasks.forResult(token);
    }

    /** Keeps a token handed over by the service as this install's current one. */
    static void storeToken(Context context, String token) {
        preferences(context).edit().putString(KEY_TOKEN, token).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
