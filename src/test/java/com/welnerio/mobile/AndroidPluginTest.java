package com.welnerio.mobile;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.welnerio.appinfo.IntentInfo;
import com.welnerio.common.DebugLogger;
import com.welnerio.common.UnityMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    @Test
    public void hostRunsLifecycleAndShowsPlayServicesDialog() {
        ActivityController<AndroidPlugin> c = Robolectric.buildActivity(AndroidPlugin.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        c.pause().stop().destroy();
    }

    @Test
    public void cancelledPlayServicesResultFinishes() {
        AndroidPlugin a = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        a.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void openedByUrlGivesDataUriOrEmpty() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open/card/42"));
        Robolectric.buildActivity(AndroidPlugin.class, link).setup();
        assertEquals("myapp://open/card/42", IntentInfo.OpenedByUrl());
        Robolectric.buildActivity(AndroidPlugin.class).setup();
        assertEquals("", IntentInfo.OpenedByUrl());
    }

    @Test
    public void focusGainSetsImmersiveFlagsOnly() {
        ActivityController<AndroidPlugin> c = Robolectric.buildActivity(AndroidPlugin.class).setup();
        View decor = c.get().getWindow().getDecorView();
        c.windowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        c.windowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility());
    }

    @Test
    public void loggerFollowsDebugModeAndMessengerSendsEmptyPayload() {
        DebugLogger logger = new DebugLogger("T");
        logger.Log("on");
        DebugLogger.DEBUG_MODE = false;
        logger.Log("off");
        DebugLogger.DEBUG_MODE = true;
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("T").get(0).type);
        UnityPlayer.receivedMessages.clear();
        new UnityMessenger("R").sendMessage("M");
        assertArrayEquals(new String[]{"R", "M", ""}, UnityPlayer.receivedMessages.get(0));
    }
}
