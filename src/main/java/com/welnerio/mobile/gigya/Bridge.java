/*
 * Connects Unity to the Gigya SDK for session checks, login and other screen sets, logout and
 * direct API calls. Unity calls the static methods, which forward to the singleton. initialize
 * must run first, because it creates the Gigya instance and Firebase Analytics. Results go back to
 * Unity as messages, with JSON or truncated error text as the argument. During a login flow the
 * plugin callbacks share mLastRegisterResponse. It is cleared when the flow starts and filled when
 * the verification-sent screen loads. On hide, it decides whether Unity hears OnLoginSuccess or
 * OnLoginHide.
 */
package com.welnerio.mobile.gigya;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.gigya.android.sdk.Gigya;
import com.gigya.android.sdk.GigyaCallback;
import com.gigya.android.sdk.GigyaPluginCallback;
import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.network.GigyaError;
import com.gigya.android.sdk.network.adapter.RestAdapter;
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * Singleton plugin linking Unity to the Gigya SDK. Results go to the Unity object named by
 * UNITY_RECEIVER as method calls such as OnLoginSuccess.
 */
public class Bridge extends PluginWrapper {
    private static Bridge instance;
    private final static String TAG = Bridge.class.getCanonicalName();
    /**
     * Stays null until initialize runs; handleSubmitEventForTracking checks for that and skips
     * tracking.
     */
    private FirebaseAnalytics mAnalytics;
    /**
     * Set by initialize; the do* methods dereference it, so Unity must not call the static API
     * before the plugin is initialized.
     */
    private Gigya mGigya;

    // Response captured on the verification-sent screen, reported to Unity when the login screen set hides
    private String mLastRegisterResponse;

    private static final String UNITY_RECEIVER = "GigyaAuthentication";

    public static final boolean GIGYA_DEBUG = false;

    /**
     * This is the only Gigya error code that doLogout's error handler forwards to Unity.
     */
    private static final int ERROR_CODE_PERMISSION_DENIED = 403007;

    private static final String EVENT_SUBMIT = "submit";
    private static final String EVENT_AFTER_SCREEN_LOAD = "afterScreenLoad";

    /**
     * Compared against the screen names in plugin event maps. The registration and completion
     * screens drive tracking, and the verification-sent screen drives login completion.
     */
    private static final String SCREEN_REGISTRATION = "gigya-register-screen";
    private static final String SCREEN_REGISTRATION_COMPLETION = "gigya-complete-registration-screen";
    private static final String SCREEN_VERIFICATION_SENT = "gigya-verification-sent-screen";

    private static final String TRACKING_REGISTRATION_SUBMIT = "registration_submit";

    /**
     * Creates the single instance on first use; because the constructor is private, this is the
     * only way to obtain one.
     */
    public static Bridge getInstance() {
        if (Bridge.instance == null) {
            Bridge.instance = new Bridge();
        }
        return Bridge.instance;
    }

    // Public API for Unity

    public static void CheckSession() {
        Bridge.getInstance().doCheckSession();
    }

    public static void Send(String apiMethod, String args) {
        Bridge.getInstance().doSend(apiMethod, args);
    }

    public static void ShowScreenSet(String screenSet, String jsonParams) {
        Bridge.getInstance().doShowScreenSet(screenSet, jsonParams);
    }

    public static void Login(String screenSet, String jsonParams) {
        Bridge.getInstance().doShowLoginScreenSet(screenSet, jsonParams);
    }

    public static void Logout() {
        Bridge.getInstance().doLogout();
    }

    // Private implementation (called through the static public API)

    private Bridge() {}

    @Override
    public void initialize(Main mainApp) {
        // Takes the application from Unity's current activity, not from the Main passed in, so
        // that activity must already be set.
        Activity activity = UnityPlayer.currentActivity;
        Application application = activity.getApplication();
        mAnalytics = FirebaseAnalytics.getInstance(application);

        // The application is handed to Gigya before the instance is requested, and the instance is
        // typed with GigyaAccount, which the plugin callbacks below also use.
        Gigya.setApplication(application);
        mGigya = Gigya.getInstance(GigyaAccount.class);
        mGigya.setExternalProvidersPath("com.welnerio.mobile.gigya");
    }

    private static void sendToUnity(String methodName, String data) {
        UnityPlayer.UnitySendMessage(Bridge.UNITY_RECEIVER, methodName, data);
    }

    /**
     * Caps text at length characters by keeping length minus 3 characters and appending an
     * ellipsis. With 255, a 300-character message becomes 252 characters plus "...", exactly 255;
     * a message of 255 characters or fewer is returned as is.
     */
    private static String truncate(String s, int length) {
        if (s.length() > length) {
            return s.substring(0, length - 3) + "...";
        }
        return s;
    }

    private void doSend(String apiMethod, String args) {
        // With no user logged in, the call returns without sending anything to Unity, so neither
        // OnSendSuccess nor OnSendError arrives.
        if(!mGigya.isLoggedIn()) { return; }

        Gson gson = new Gson();
        // args is parsed by Gson into an untyped map, which is sent as the API parameters with a
        // POST.
        Map<String, Object> parameters = gson.fromJson(args, Map.class);

        mGigya.send(apiMethod, parameters, RestAdapter.HttpMethod.POST.intValue(), GigyaApiResponse.class,
            new GigyaCallback<GigyaApiResponse>() {
            @Override
            public void onSuccess(GigyaApiResponse response) {
                Bridge.sendToUnity("OnSendSuccess", response.asJson());
            }

            @Override
            public void onError(GigyaError error) {
                String errorMessage = error.getLocalizedMessage();
                Bridge.sendToUnity("OnSendError", Bridge.truncate(errorMessage, 255));
            }
        });
    }

    private void doShowScreenSet(String screenSet, String jsonParams) {
        // Unlike Login, this path needs a session. Without one, Unity gets OnLoginRequired with a
        // placeholder argument and no screen is shown.
        if (!mGigya.isLoggedIn()) {
            Bridge.sendToUnity("OnLoginRequired", "ignored");
            return;
        }

        Gson gson = new Gson();
        Map<String, Object> parameters = gson.fromJson(jsonParams, Map.class);
        // Only error, cancel, hide and logout are reported to Unity; the other overrides just call
        // the default handlers.
        mGigya.showScreenSet(screenSet, true, parameters, new GigyaPluginCallback<GigyaAccount>() {
            @Override
            public void onError(GigyaPluginEvent event) {
                super.onError(event);
                Bridge.sendToUnity("OnShowScreenSetError", event.asJson());
            }
            @Override
            public void onCanceled() {
                super.onCanceled();
                Bridge.sendToUnity("OnShowScreenSetCancel", "");
            }
            @Override
            public void onBeforeValidation(GigyaPluginEvent event) {
                super.onBeforeValidation(event);
            }
            @Override
            public void onAfterValidation(GigyaPluginEvent event) {
                super.onAfterValidation(event);
            }
            @Override
            public void onBeforeSubmit(GigyaPluginEvent event) {
                super.onBeforeSubmit(event);
            }
            @Override
            public void onSubmit(GigyaPluginEvent event) {
                super.onSubmit(event);
            }
            @Override
            public void onAfterSubmit(GigyaPluginEvent event) {
                super.onAfterSubmit(event);
            }
            @Override
            public void onBeforeScreenLoad(GigyaPluginEvent event) {
                super.onBeforeScreenLoad(event);
            }
            @Override
            public void onAfterScreenLoad(GigyaPluginEvent event) {
                super.onAfterScreenLoad(event);
            }
            @Override
            public void onFieldChanged(GigyaPluginEvent event) {
                super.onFieldChanged(event);
            }
            @Override
            public void onHide(GigyaPluginEvent event, String screenSet) {
                super.onHide(event, screenSet);
                // Note: I think this has to be extended further to
                // automagically pick up when something was changed
                Bridge.sendToUnity("OnShowScreenSetSuccess", event.asJson());
            }
            @Override
            public void onLogin(GigyaAccount account) {
                super.onLogin(account);
            }
            @Override
            public void onLogout() {
                super.onLogout();
                Bridge.sendToUnity("OnShowScreenSetLogout", "");
            }
            @Override
            public void onConnectionAdded() {
                super.onConnectionAdded();
            }
            @Override
            public void onConnectionRemoved() {
                super.onConnectionRemoved();
            }
        });
    }

    private void doShowLoginScreenSet(String screenSet, String jsonParams) {
        // Clears any response left from an earlier flow, so that only this flow's verification
        // screen can turn the hide into OnLoginSuccess.
        mLastRegisterResponse = null;
        Gson gson = new Gson();
        Map<String,Object> parameters = gson.fromJson(jsonParams, Map.class);
        mGigya.showScreenSet(screenSet, true, parameters, new GigyaPluginCallback<GigyaAccount>() {
            @Override
            public void onError(GigyaPluginEvent event) {
                super.onError(event);
                Bridge.sendToUnity("OnLoginError", event.asJson());
            }
            @Override
            public void onCanceled() {
                super.onCanceled();
                Bridge.sendToUnity("OnLoginCancel", "");
            }
            @Override
            public void onBeforeValidation(GigyaPluginEvent event) {
                super.onBeforeValidation(event);
            }
            @Override
            public void onAfterValidation(GigyaPluginEvent event) {
                super.onAfterValidation(event);
            }
            @Override
            public void onBeforeSubmit(GigyaPluginEvent event) {
                super.onBeforeSubmit(event);
            }
            @Override
            public void onSubmit(GigyaPluginEvent event) {
                super.onSubmit(event);
                // Submit events feed analytics only; Unity is not told about them.
                Bridge.this.handleSubmitEventForTracking(event);
            }
            @Override
            public void onAfterSubmit(GigyaPluginEvent event) {
                super.onAfterSubmit(event);
            }
            @Override
            public void onBeforeScreenLoad(GigyaPluginEvent event) {
                super.onBeforeScreenLoad(event);
            }
            @Override
            public void onAfterScreenLoad(GigyaPluginEvent event) {
                super.onAfterScreenLoad(event);
                // Captures the registration response when the verification-sent screen loads, for
                // use in onHide below.
                Bridge.this.handleAfterScreenLoadForLogin(event);
            }
            @Override
            public void onFieldChanged(GigyaPluginEvent event) {
                super.onFieldChanged(event);
            }
            @Override
            public void onHide(GigyaPluginEvent event, String screenSet) {
                super.onHide(event, screenSet);

                // A captured registration response takes priority: Unity gets OnLoginSuccess with
                // it. Otherwise the hide is reported as OnLoginHide with the event JSON.
                if (Bridge.this.mLastRegisterResponse != null) {
                    Bridge.sendToUnity("OnLoginSuccess", Bridge.this.mLastRegisterResponse);
                } else {
                    Bridge.sendToUnity("OnLoginHide", event.asJson());
                }
            }
            @Override
            public void onLogin(GigyaAccount account) {
                super.onLogin(account);
                // A completed login starts a separate account lookup, which sends OnLoginSuccess
                // or OnLoginError when it returns.
                Bridge.this.lookupCurrentAccount();
            }
            @Override
            public void onLogout() {
                super.onLogout();
            }
            @Override
            public void onConnectionAdded() {
                super.onConnectionAdded();
            }
            @Override
            public void onConnectionRemoved() {
                super.onConnectionRemoved();
            }
        });
    }


    // doCheckSession makes sure that there is a user logged in on the gigya SDK side
    private void doCheckSession() {
        // A local session is checked by fetching the account. Success gives OnCheckSessionValid;
        // failure logs out and reports the session as invalid. With no local session, the answer
        // is invalid at once.
        if (mGigya.isLoggedIn()) {
            mGigya.getAccount(true, new GigyaCallback() {
                @Override
                public void onSuccess(Object obj) {
                    Bridge.sendToUnity("OnCheckSessionValid", "");
                }
                @Override
                public void onError(GigyaError error) {
                    // The logout is wrapped so that an exception from it cannot stop the
                    // OnCheckSessionInvalid message below.
                    try {
                        mGigya.logout();
                    } catch(Exception e) {
                        Log.e(TAG, "Error while trying to logout on invalid session", e);
                        e.printStackTrace();
                    }
                    Bridge.sendToUnity("OnCheckSessionInvalid", "");
                }
            });
        } else {
            Bridge.sendToUnity("OnCheckSessionInvalid", "");
        }
    }

    private void lookupCurrentAccount() {
        Gson gson = new Gson();
        Map<String, Object> parameters = gson.fromJson("", Map.class);
        // Account info is requested with a POST, and the response JSON becomes the OnLoginSuccess
        // payload.
        mGigya.send("accounts.getAccountInfo", parameters, RestAdapter.HttpMethod.POST.intValue(), GigyaApiResponse.class,
            new GigyaCallback<GigyaApiResponse>() {
            @Override
            public void onSuccess(GigyaApiResponse response) {
                Bridge.sendToUnity("OnLoginSuccess", response.asJson());
            }
            @Override
            public void onError(GigyaError error) {
                Bridge.sendToUnity("OnLoginError", Bridge.truncate(error.getLocalizedMessage(), 255));
            }
        });

    }

    private void doLogout() {
        mGigya.logout(new GigyaCallback<GigyaApiResponse>(){
                    @Override
                    public void onSuccess(final GigyaApiResponse obj) {
                        Bridge.sendToUnity("OnLogoutSuccess", obj.asJson());
                    }

                    @Override
                    public void onError(final GigyaError error) {
                        final String message = error.getLocalizedMessage();

                        // Only the permission-denied code sends OnLogoutError; any other failure
                        // sends no message to Unity.
                        switch (error.getErrorCode()) {
                        case ERROR_CODE_PERMISSION_DENIED:
                            Bridge.sendToUnity("OnLogoutError", Bridge.truncate(message, 255));
                            break;
                        }
                    }
                });
    }

    private void handleSubmitEventForTracking(GigyaPluginEvent event) {
        if(mAnalytics == null) {
            Log.w(Bridge.TAG, "No Firebase instance available, skipping tracking call");
            return;
        }

        try {
            // Casting a map value to String can throw if the SDK sends another type; the catch
            // logs it so the plugin callback carries on.
            Map<String, Object> eventMap = event.getEventMap();
            String eventName = (String)eventMap.get("eventName");
            String screen = (String)eventMap.get("screen");
            // Logs registration_submit with no parameters when a submit happens on the
            // registration or completion screen; other events and screens are ignored.
            if(Bridge.EVENT_SUBMIT.equals(eventName) &&
                    (Bridge.SCREEN_REGISTRATION.equals(screen) || Bridge.SCREEN_REGISTRATION_COMPLETION.equals(screen))) {
                mAnalytics.logEvent(Bridge.TRACKING_REGISTRATION_SUBMIT, new Bundle());
            }
        } catch(Exception e) {
            Log.e(TAG, "Error while trying to handleSubmitEventForTracking", e);
            e.printStackTrace();
        }
    }

    private void handleAfterScreenLoadForLogin(GigyaPluginEvent event) {
        try {
            Map<String, Object> eventMap = event.getEventMap();
            String eventName = (String)eventMap.get("eventName");
            // This event's screen name is read from the currentScreen key, and the response must
            // be present for it to be captured.
            String currentScreen = (String)eventMap.get("currentScreen");
            String response = (String)eventMap.get("response");
            if(Bridge.EVENT_AFTER_SCREEN_LOAD.equals(eventName) &&
                    Bridge.SCREEN_VERIFICATION_SENT.equals(currentScreen) &&
                    response != null) {
                mLastRegisterResponse = response;
            }
        } catch(Exception e) {
            Log.e(TAG, "Error while trying to handleAfterScreenLoadForLogin", e);
            e.printStackTrace();
        }
    }
}
