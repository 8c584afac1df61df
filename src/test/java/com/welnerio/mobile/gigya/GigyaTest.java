package com.welnerio.mobile.gigya;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.welnerio.mobile.AndroidPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GigyaTest {
    private AndroidPlugin a;

    @Before
    public void launch() {
        a = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        UnityPlayer.receivedMessages.clear();
        FirebaseAnalytics.loggedEvents.clear();
    }

    /** Messages to GigyaAuthentication since the last call, as "Method:payload". */
    private List<String> got() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> r = new ArrayList<>();
        for (String[] m : UnityPlayer.receivedMessages)
            if (m[0].equals("GigyaAuthentication")) r.add(m[1] + ":" + m[2]);
        UnityPlayer.receivedMessages.clear();
        return r;
    }

    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
    }

    private void submit(int button, String password) {
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("fan@example.com");
        ((EditText) form.getChildAt(1)).setText(password);
        click(button);
    }

    private void signIn() {
        Bridge.Login("Login", "{}");
        submit(BUTTON_NEUTRAL, "secret");
        click(BUTTON_POSITIVE);
        Bridge.Login("Login", "{}");
        submit(BUTTON_POSITIVE, "secret");
        got();
    }

    @Test
    public void checkSession() {
        Bridge.CheckSession();
        assertEquals(Arrays.asList("OnCheckSessionInvalid:"), got());
        signIn();
        Bridge.CheckSession();
        assertEquals(Arrays.asList("OnCheckSessionValid:"), got());

        // The account is gone: the session is ended too.
        a.getSharedPreferences("gigya_accounts", Context.MODE_PRIVATE).edit().clear().commit();
        Bridge.CheckSession();
        assertEquals(Arrays.asList("OnCheckSessionInvalid:"), got());
        Bridge.Logout();
        assertEquals("OnLogoutError:Permission denied", got().get(0));
    }

    @Test
    public void send() {
        Bridge.Send("accounts.getAccountInfo", "{}");
        assertTrue(got().isEmpty());
        signIn();
        Bridge.Send("accounts.setAccountInfo", "{\"data\":{\"team\":\"Lions\"}}");
        assertTrue(got().get(0).startsWith("OnSendSuccess:"));
        Bridge.Send("accounts.getAccountInfo", "{}");
        String info = got().get(0);
        assertTrue(info, info.startsWith("OnSendSuccess:") && info.contains("\"team\":\"Lions\""));

        Bridge.Send("accounts." + "x".repeat(300), "{}");
        String error = got().get(0);
        assertTrue(error.startsWith("OnSendError:") && error.endsWith("..."));
        assertEquals(255, error.length() - "OnSendError:".length());
    }

    @Test
    public void showScreenSet() {
        Bridge.ShowScreenSet("Profile", "{}");
        assertEquals(Arrays.asList("OnLoginRequired:ignored"), got());
        signIn();

        Bridge.ShowScreenSet("Profile", "{}");
        assertEquals("Profile", shadowOf(dialog()).getTitle().toString());
        click(BUTTON_POSITIVE);
        assertTrue(got().get(0).startsWith("OnShowScreenSetSuccess:{"));
        Bridge.ShowScreenSet("Profile", "{}");
        click(BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("OnShowScreenSetCancel:"), got());
        Bridge.ShowScreenSet("Profile", "{}");
        click(BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("OnShowScreenSetLogout:"), got());
        assertFalse(dialog().isShowing());
        Bridge.CheckSession();
        assertEquals(Arrays.asList("OnCheckSessionInvalid:"), got());
    }

    @Test
    public void login() {
        Bridge.Login("Login", "{}");
        submit(BUTTON_NEUTRAL, "secret");
        assertEquals(Arrays.asList("registration_submit"), FirebaseAnalytics.loggedEvents);
        assertTrue(got().isEmpty());
        click(BUTTON_POSITIVE);
        List<String> registered = got();
        assertEquals(1, registered.size());
        assertTrue(registered.get(0), registered.get(0).startsWith("OnLoginSuccess:{\"errorCode\":206001"));

        // A wrong password leaves the dialog open and tells Unity; the right one logs in.
        Bridge.Login("Login", "{}");
        submit(BUTTON_POSITIVE, "wrong");
        List<String> refused = got();
        assertEquals(1, refused.size());
        assertTrue(refused.get(0), refused.get(0).startsWith("OnLoginError:{") && refused.get(0).contains("403042"));
        assertTrue(dialog().isShowing());
        submit(BUTTON_POSITIVE, "secret");
        List<String> loggedIn = got();
        assertEquals(2, loggedIn.size());
        assertTrue(loggedIn.get(0).startsWith("OnLoginSuccess:") && loggedIn.get(0).contains("fan@example.com"));
        assertTrue(loggedIn.get(1).startsWith("OnLoginHide:{"));

        Bridge.Login("Login", "{}");
        click(BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("OnLoginCancel:"), got());

        // The account is gone from the service by the time its info is asked for after login.
        Bridge.Logout();
        got();
        SharedPreferences accounts = a.getSharedPreferences("gigya_accounts", Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener removeAccount = (session, key) -> accounts.edit().clear().commit();
        a.getSharedPreferences("gigya_session", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(removeAccount);
        Bridge.Login("Login", "{}");
        submit(BUTTON_POSITIVE, "secret");
        List<String> lookupFailed = got();
        assertEquals("OnLoginError:Unauthorized user", lookupFailed.get(0));
        assertTrue(lookupFailed.get(1).startsWith("OnLoginHide:{"));
        a.getSharedPreferences("gigya_session", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(removeAccount);
    }

    @Test
    public void logout() {
        Bridge.Logout();
        assertEquals(Arrays.asList("OnLogoutError:Permission denied"), got());
        signIn();
        Bridge.Logout();
        assertTrue(got().get(0).startsWith("OnLogoutSuccess:"));
        Bridge.CheckSession();
        assertEquals(Arrays.asList("OnCheckSessionInvalid:"), got());
    }
}
