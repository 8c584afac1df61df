// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): it holds the current
// activity and logs and keeps every message that the plug-ins send to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message received, in order, as {gameObject, method, payload}. */
    public static final List<String[]> receivedMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        Log.i("Unity", gameObject + "." + method + "(" + payload + ")");
        receivedMessages.add(new String[]{gameObject, method, payload});
    }
}
