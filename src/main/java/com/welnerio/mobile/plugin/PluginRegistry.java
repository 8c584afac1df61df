/*
 * Keeps a set of plugins and forwards each lifecycle, activity-result, permission-result and focus
 * callback to every registered plugin, passing the arguments unchanged. A plugin gets the Main app
 * through initialize when it is registered, so a plugin registered after a callback has fired does
 * not see that call.
 */
package com.welnerio.mobile.plugin;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class PluginRegistry {

    private Main mainApp;
    /**
     * As a HashSet, this holds one entry per equal plugin and iterates in no fixed order. Plugins
     * must not rely on being called in registration order.
     */
    private Set<Plugin> plugins;

    public PluginRegistry(Main mainApp) {
        this.mainApp = mainApp;
        this.plugins = new HashSet<>();
    }

    public void registerPlugin(Plugin plugin) {
        plugins.add(plugin);
        // initialize runs at once, during registration, before any later callback reaches the
        // plugin.
        plugin.initialize(mainApp);
    }

    public void onCreate() {
        for (Plugin plugin : plugins) {
            plugin.onCreate();
        }
    }

    public void onStart() {
        for (Plugin plugin : plugins) {
            plugin.onStart();
        }
    }

    public void onResume() {
        for (Plugin plugin : plugins) {
            plugin.onResume();
        }
    }

    public void onPause() {
        for (Plugin plugin : plugins) {
            plugin.onPause();
        }
    }

    public void onStop() {
        for (Plugin plugin : plugins) {
            plugin.onStop();
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins) {
            plugin.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Plugin plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        for (Plugin plugin : plugins) {
            plugin.onWindowFocusChanged(hasFocus);
        }
    }
}
