/*
 * Exposes the URL that the current activity was launched with, through a static entry point on a
 * lazily created singleton. The host must call initialize first so the activity can be reached.
 * When there is no data URI, or anything fails, the result is an empty string.
 */
package com.welnerio.appinfo;

import android.content.Intent;
import android.util.Log;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class IntentInfo extends PluginWrapper {
	private static IntentInfo instance;
	private Main mainApp;

	public static IntentInfo getInstance()
	{
		if(instance == null)
		{
			instance = new IntentInfo();
		}
		return instance;
	}

	public static String OpenedByUrl()
	{
		return getInstance().getOpenedByUrl();
	}

	public String getOpenedByUrl() {
		String dataString = "";
		try {
			Intent intent = mainApp.getCurrentActivity().getIntent();
			Log.i("NEO",  "Open by URL: "  + intent.getDataString() + " with categories: " + intent.getCategories());

			dataString = intent.getDataString();
			if ( dataString == null )
				dataString  = "";

		} catch ( Exception ex ) {
			Log.e("NEO", "Exception in getOpenedByUrl() with message: " + ex.getMessage());
			dataString = "";
		}

		return dataString;
	}

	@Override
	public void initialize(Main main) {
		this.mainApp = main;
	}
}
