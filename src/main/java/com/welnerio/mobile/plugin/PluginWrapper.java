package com.welnerio.mobile.plugin;

import android.content.Intent;

/**
 * Base of every plugin: each callback does nothing unless the plugin overrides it.
 */
public abstract class PluginWrapper implements Plugin {
    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}
}
