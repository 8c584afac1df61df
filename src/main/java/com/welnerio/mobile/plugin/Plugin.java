package com.welnerio.mobile.plugin;

import android.content.Intent;

/**
 * A plugin receives the host's lifecycle and callback events through PluginRegistry.
 */
public interface Plugin {
    void initialize(Main main);

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onWindowFocusChanged(boolean hasFocus);
}
