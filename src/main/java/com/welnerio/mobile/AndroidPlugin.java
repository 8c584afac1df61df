/*
 * Acts as the Unity host activity and passes its lifecycle events on to a PluginRegistry holding
 * the app's plugin singletons. The plugins are registered in onCreate, before the registry's own
 * onCreate is forwarded. Each later lifecycle callback passes the event to the superclass before
 * the registry. On every resume it also checks for Google Play Services. A problem the user can
 * fix opens the system dialog, whose result comes back through onActivityResult. A problem the
 * user cannot fix, or a cancelled dialog, ends the activity with a short toast.
 */
package com.welnerio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welnerio.appinfo.IntentInfo;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginRegistry;
import com.welnerio.mobile.push.Bridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Overrides Unity's default activity so things can be run by
 * the Android OS through our app.
 */
public class AndroidPlugin extends UnityPlayerActivity implements Main {

	private static final String TAG = AndroidPlugin.class.getCanonicalName();
	/**
	 * Request code sent with the Play Services error dialog, so that handleOnActivityResult can
	 * recognise that dialog's result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private PluginRegistry pluginRegistry;
	        
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The registry gets this activity as its Main, and every plugin is registered before
        // pluginRegistry.onCreate is forwarded.
        pluginRegistry = new PluginRegistry(this);
        pluginRegistry.registerPlugin(IntentInfo.getInstance());
        pluginRegistry.registerPlugin(ImmersiveMode.getInstance());
        pluginRegistry.registerPlugin(Bridge.getInstance());
        pluginRegistry.registerPlugin(com.welnerio.mobile.gigya.Bridge.getInstance());
        pluginRegistry.registerPlugin(com.welnerio.mobile.qr.Bridge.getInstance());
        pluginRegistry.onCreate();
	}

	@Override
	public Context getCurrentContext() {
		return getApplicationContext();
	}

	@Override
	public Activity getCurrentActivity() {
		// Returns Unity's static current activity rather than this instance; the plugins call
		// getIntent and getWindow on it.
		return UnityPlayer.currentActivity;
	}

	@Override
	public void onStart ()
	{
		super.onStart();
        pluginRegistry.onStart();
	}

	/**
	 *  Resume Unity
	 */
	@Override public void onResume()
	{
		super.onResume();
        pluginRegistry.onResume();
		// Play Services sanity check
		if (!checkPlayServices()) {
			Log.w(TAG,"PlayServices not available");
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
        pluginRegistry.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
        pluginRegistry.onStop();
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
        pluginRegistry.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
        pluginRegistry.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs before the superclass and the plugins see the result, so a cancelled Play Services
		// dialog calls finish first.
		handleOnActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		pluginRegistry.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pluginRegistry.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	/**
	 * Returns true only when the availability code is SUCCESS. Any other code returns false, after
	 * either showing the resolution dialog when the user can fix the problem, or finishing the
	 * activity.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.w(TAG, "PlayServices are not supported on this device.");
				finishForMissingPlayServices();
			}
			return false;
		}
		return true;
	}

	private void handleOnActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data) {
		if(requestCode == PLAY_SERVICES_RESOLUTION_REQUEST &&
				resultCode == Activity.RESULT_CANCELED) {
			finishForMissingPlayServices();
		}
	}

	private void finishForMissingPlayServices() {
		Toast.makeText(this,"Google Play Services must be installed.",Toast.LENGTH_SHORT).show();
		finish();
	}
}
