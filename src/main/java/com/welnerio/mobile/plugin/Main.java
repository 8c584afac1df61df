package com.welnerio.mobile.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * The host that plugins are registered with. It gives them the context and the current activity.
 */
public interface Main {
    Context getCurrentContext();

    Activity getCurrentActivity();
}
