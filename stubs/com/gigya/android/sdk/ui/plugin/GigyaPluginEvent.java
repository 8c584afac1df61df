// Stand-in for the Gigya Android SDK's GigyaPluginEvent (the sign-in service's SDK is not served):
// a screen-set event as a map (eventName, screen, currentScreen, response).
package com.gigya.android.sdk.ui.plugin;

import com.google.gson.Gson;

import java.util.Map;

public class GigyaPluginEvent {
    private final Map<String, Object> eventMap;

    public GigyaPluginEvent(Map<String, Object> eventMap) {
        this.eventMap = eventMap;
    }

    public Map<String, Object> getEventMap() {
        return eventMap;
    }

    public String asJson() {
        return new Gson().toJson(eventMap);
    }
}
