/*
 * Sends messages to one named Unity game object, calling a method on it with a JSON string
 * argument that defaults to empty.
 */
package com.welnerio.common;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger {

    private final String receiverName;

    public UnityMessenger(String receiverName) {
        this.receiverName = receiverName;
    }

    public void sendMessage(String methodName) {
        this.sendMessage(methodName, "");
    }

    public void sendMessage(String methodName, String parametersAsJson) {
        UnityPlayer.UnitySendMessage(this.receiverName, methodName, parametersAsJson);
    }
}
