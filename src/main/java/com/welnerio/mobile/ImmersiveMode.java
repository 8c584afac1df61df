/*
 * Keeps the Unity activity full screen by hiding the status and navigation bars again each time
 * its window regains focus. It uses the sticky immersive flags on devices at KitKat or later. It
 * reaches the window through the Main given to initialize, so initialize has to run before the
 * first focus event.
 */
package com.welnerio.mobile;

import android.os.Build;
import android.view.Window;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class ImmersiveMode extends PluginWrapper {
	private static ImmersiveMode instance;
	private Main mainApp;


	/**
	 * Hides the system bars in sticky immersive mode whenever the window gains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus leaves the system bars as they are.
		if (!hasFocus) return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;

		Window window = mainApp.getCurrentActivity().getWindow();
		int flags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
				android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		window.getDecorView().setSystemUiVisibility(flags);
	}


	public static ImmersiveMode getInstance()
	{
		if(instance == null)
		{
			instance = new ImmersiveMode();
		}
		return instance;
	}

	@Override
	public void initialize(Main main) {
		this.mainApp = main;
	}
}
