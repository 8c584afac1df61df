/*
 * Robolectric tests of the push bridge: they call Bridge.Register and
 * Bridge.ClearAllNotifications, feed Firebase messaging intents into FirebaseMessagingService, and
 * check two things. One is what reaches Unity through UnityPlayer.receivedMessages. The other is
 * what the NotificationManager shadow holds. Each test first launches a fresh AndroidPlugin
 * activity, then empties the static message list so no test sees another's messages.
 */
package com.welnerio.mobile.push;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welnerio.adrenalyn.R;
import com.welnerio.mobile.AndroidPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String[] PERMS = {POST_NOTIFICATIONS};
    private AndroidPlugin a;
    private NotificationManager nm;

    @Before
    public void launch() {
        a = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // receivedMessages is static and outlives each test, so it must be emptied here or
        // registered() would count tokens sent by earlier tests.
        UnityPlayer.receivedMessages.clear();
    }

    private List<String> registered() {
        // Work queued on the main looper runs before the list is read, so anything the code under
        // test posts there is already counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> tokens = new ArrayList<>();
        // Each entry is {object, method, argument}; only the arguments of
        // AndroidPushManager.OnRegistered are kept, in arrival order.
        for (String[] m : UnityPlayer.receivedMessages)
            if (m[0].equals("AndroidPushManager") && m[1].equals("OnRegistered")) tokens.add(m[2]);
        return tokens;
    }

    private void deliver(Intent intent) {
        // The service is created and then given the intent through onStartCommand (flags 0, start
        // id 1), which is how each test delivers a message.
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void message(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // data holds key/value pairs: ("a", "1", "b", "2") puts the extras a=1 and b=2; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        deliver(intent);
    }

    @Test
    public void registerAsksPermissionThenSendsSameToken() {
        Bridge.Register();
        // 368421 is the request code the plugin asks with; the result passed below must carry the
        // same code.
        assertEquals(368421, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(registered().isEmpty());
        // The shadow grant comes first so a permission check made while handling the result
        // already sees the permission.
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(368421, PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
        Bridge.Register();
        // The list was empty after the first Register, so the two tokens come from the grant
        // result and the second Register, and both must be the same token.
        List<String> tokens = registered();
        assertEquals(2, tokens.size());
        assertFalse(tokens.get(0).isEmpty());
        assertEquals(tokens.get(0), tokens.get(1));
    }

    @Test
    public void deniedPermissionSendsNothing() {
        Bridge.Register();
        // Nothing is granted on the shadow here and the result says denied, so no token may reach
        // Unity.
        a.onRequestPermissionsResult(368421, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(registered().isEmpty());
    }

    @Test
    public void messageShowsNotificationAndNextReplacesIt() {
        message("content_title", "Match day", "content_text", "Your team plays at 18:00", "ticker", "New match");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Match day", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your team plays at 18:00", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New match", n.tickerText);
        assertEquals("adrenalyn", n.getChannelId());
        // The channel id is fixed as "adrenalyn" while its visible name comes from the app_name
        // string resource.
        assertEquals(a.getString(R.string.app_name), nm.getNotificationChannel("adrenalyn").getName());
        assertEquals(AndroidPlugin.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        message("content_title", "Final", "content_text", "Tonight");
        // After the second message the manager still holds one notification, so a new message
        // replaces the shown one instead of adding a second.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Final", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void messageWithoutTitleOrTextPostsNothing() {
        // Each message lacks one of title and text, and neither may post anything.
        message("content_title", "Match day");
        message("content_text", "Tonight");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void clearAllCancelsNotifications() {
        message("content_title", "Match day", "content_text", "Tonight");
        Bridge.ClearAllNotifications();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void newTokenSendsOnRegistered() {
        // The token given in the NEW_TOKEN intent must reach Unity unchanged as the OnRegistered
        // argument.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"));
        assertEquals(List.of("t2"), registered());
    }
}
