/*
 * Singleton plugin that starts the QR scanner activity over the app's current activity. initialize
 * must be called on getInstance() before LaunchScanner.
 */
package com.welnerio.mobile.qr;

import android.app.Activity;
import android.content.Intent;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class Bridge extends PluginWrapper {

	private Main mainApp;

	private static Bridge instance;

	@Override
	public void initialize(Main main) {
		mainApp = main;
	}

	public static Bridge getInstance() {
		if (instance == null) {
			instance = new Bridge();
		}
		return instance;
	}

	private Bridge() {

	}

	public static void LaunchScanner() {
		getInstance().doLaunchScanner();
	}

	private void doLaunchScanner() {
		Activity activity = mainApp.getCurrentActivity();
		Intent intent = new Intent(activity, CameraActivity.class);
		activity.startActivity(intent);
	}
}
