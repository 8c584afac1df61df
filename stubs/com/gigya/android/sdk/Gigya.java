// Stand-in for the Gigya Android SDK's Gigya class (the sign-in service's SDK is not served).
// Accounts live on the device in SharedPreferences "gigya_accounts" (email -> {"password",
// "account"}), the session is the signed-in email in "gigya_session", and a screen set is a plain
// dialog over the resumed activity.
package com.gigya.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gigya.android.sdk.account.models.GigyaAccount;
import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.network.GigyaError;
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Gigya<T extends GigyaAccount> {
    private static final String LOGIN_SCREEN = "gigya-login-screen";
    private static final String REGISTER_SCREEN = "gigya-register-screen";
    private static final String VERIFICATION_SCREEN = "gigya-verification-sent-screen";
    private static final String PROFILE_SCREEN = "gigya-update-profile-screen";

    private static Application sApplication;
    private static Activity sActivity;
    private static Gigya sInstance;

    private final Class<T> accountClass;
    private final Gson gson = new Gson();

    private Gigya(Class<T> accountClass) {
        this.accountClass = accountClass;
    }

    public static void setApplication(Application application) {
        if (application == sApplication) return;
        sApplication = application;
        sInstance = null;
        // Screen-set dialogs open over the activity resumed last.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) { sActivity = a; }
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { if (a == sActivity) sActivity = null; }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends GigyaAccount> Gigya<T> getInstance(Class<T> accountClass) {
        if (sInstance == null) sInstance = new Gigya<>(accountClass);
        return sInstance;
    }

    public void setExternalProvidersPath(String path) {
        // The stand-in has no social login providers to look up.
    }

    public boolean isLoggedIn() {
        return session().contains("email");
    }

    @SuppressWarnings("unchecked")
    public <V> void send(String api, Map<String, Object> params, int requestMethod, Class<V> clazz, GigyaCallback<V> callback) {
        String email = session().getString("email", null);
        JsonObject entry = entry(email);
        if (entry == null) {
            callback.onError(new GigyaError(403005, "Unauthorized user"));
        } else if ("accounts.getAccountInfo".equals(api)) {
            callback.onSuccess((V) new GigyaApiResponse(entry.get("account").toString()));
        } else if ("accounts.setAccountInfo".equals(api)) {
            JsonObject account = entry.getAsJsonObject("account");
            JsonObject given = gson.toJsonTree(params == null ? new HashMap<>() : params).getAsJsonObject();
            // Only the profile and data objects are merged, key by key, into the stored account;
            // any other parameter is dropped, unlike the real service, which accepts further
            // fields.
            for (String key : new String[]{"profile", "data"}) {
                if (!given.has(key)) continue;
                if (!account.has(key)) account.add(key, new JsonObject());
                for (Map.Entry<String, JsonElement> e : given.getAsJsonObject(key).entrySet()) {
                    account.getAsJsonObject(key).add(e.getKey(), e.getValue());
                }
            }
            accounts().edit().putString(email, entry.toString()).apply();
            callback.onSuccess((V) new GigyaApiResponse("{\"errorCode\":0,\"statusCode\":200}"));
        } else {
            callback.onError(new GigyaError(400096, "Unknown API method: " + api));
        }
    }

    /**
     * invalidateCache is ignored and the stored account is always read; the real SDK fetches the
     * account from the server when the cache is invalidated.
     */
    public void getAccount(boolean invalidateCache, GigyaCallback<T> callback) {
        JsonObject entry = entry(session().getString("email", null));
        if (entry == null) {
            callback.onError(new GigyaError(403005, "Unauthorized user"));
        } else {
            callback.onSuccess(gson.fromJson(entry.get("account"), accountClass));
        }
    }

    public void logout() {
        session().edit().remove("email").apply();
    }

    public void logout(GigyaCallback<GigyaApiResponse> callback) {
        if (!isLoggedIn()) {
            callback.onError(new GigyaError(403007, "Permission denied"));
            return;
        }
        logout();
        callback.onSuccess(new GigyaApiResponse("{\"errorCode\":0,\"statusCode\":200}"));
    }

    /**
     * Every screen-set name shows the same local dialog, and fullScreen and params are ignored;
     * the real SDK loads the named web screen set.
     */
    public void showScreenSet(String screenSet, boolean fullScreen, Map<String, Object> params, GigyaPluginCallback<T> callback) {
        Activity activity = sActivity;
        activity.runOnUiThread(() -> showDialog(activity, screenSet, callback));
    }

    private void showDialog(Activity activity, String screenSet, GigyaPluginCallback<T> callback) {
        boolean session = isLoggedIn();
        String[] screen = {session ? PROFILE_SCREEN : LOGIN_SCREEN};
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(activity);
        email.setHint("Email");
        EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(email);
        form.addView(password);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(screenSet)
                .setView(session ? null : form)
                .setPositiveButton(session ? "Close" : "Login", null)
                .setNeutralButton(session ? "Logout" : "Register", null)
                .setNegativeButton("Cancel", null)
                .setOnCancelListener(d -> callback.onCanceled())
                .show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (screen[0].equals(LOGIN_SCREEN)) {
                String address = email.getText().toString();
                JsonObject entry = entry(address);
                if (entry == null || !entry.get("password").getAsString().equals(password.getText().toString())) {
                    callback.onError(event("error", LOGIN_SCREEN, "{\"errorCode\":403042,\"errorMessage\":\"Invalid LoginID\"}"));
                    return;
                }
                session().edit().putString("email", address).apply();
                callback.onSubmit(event("submit", LOGIN_SCREEN, null));
                callback.onLogin(gson.fromJson(entry.get("account"), accountClass));
            }
            dialog.dismiss();
            callback.onHide(event("hide", screen[0], null), screenSet);
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            if (session) {
                logout();
                dialog.dismiss();
                callback.onLogout();
                return;
            }
            String address = email.getText().toString();
            if (entry(address) != null) {
                callback.onError(event("error", REGISTER_SCREEN, "{\"errorCode\":400003,\"errorMessage\":\"Unique identifier exists\"}"));
                return;
            }
            // The new account awaits verification: it is stored, but no session starts.
            String uid = UUID.randomUUID().toString().replace("-", "");
            // The new account gets only UID, profile.email and empty data; the real service also
            // returns registration metadata such as created and verified flags.
            JsonObject account = gson.fromJson("{\"UID\":\"" + uid + "\",\"profile\":{},\"data\":{}}", JsonObject.class);
            account.getAsJsonObject("profile").addProperty("email", address);
            JsonObject entry = new JsonObject();
            entry.addProperty("password", password.getText().toString());
            entry.add("account", account);
            accounts().edit().putString(address, entry.toString()).apply();
            callback.onSubmit(event("submit", REGISTER_SCREEN, null));

            screen[0] = VERIFICATION_SCREEN;
            form.removeAllViews();
            TextView sent = new TextView(activity);
            sent.setText("A verification email was sent to " + address);
            form.addView(sent);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Close");
            v.setVisibility(View.GONE);
            callback.onAfterScreenLoad(event("afterScreenLoad", VERIFICATION_SCREEN,
                    "{\"errorCode\":206001,\"errorMessage\":\"Account Pending Verification\",\"UID\":\"" + uid + "\"}"));
        });
    }

    private static GigyaPluginEvent event(String eventName, String screen, String response) {
        Map<String, Object> map = new HashMap<>();
        map.put("eventName", eventName);
        map.put("screen", screen);
        map.put("currentScreen", screen);
        if (response != null) map.put("response", response);
        return new GigyaPluginEvent(map);
    }

    /** The stored {"password", "account"} of this email, or null. */
    private JsonObject entry(String email) {
        String json = email == null ? null : accounts().getString(email, null);
        return json == null ? null : gson.fromJson(json, JsonObject.class);
    }

    private static SharedPreferences accounts() {
        return sApplication.getSharedPreferences("gigya_accounts", Context.MODE_PRIVATE);
    }

    private static SharedPreferences session() {
        return sApplication.getSharedPreferences("gigya_session", Context.MODE_PRIVATE);
    }
}
