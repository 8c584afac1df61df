/*
 * Wraps Android debug logging under a fixed tag, and writes only while the shared static
 * DEBUG_MODE flag is true.
 */
package com.welnerio.common;

import android.util.Log;

public class DebugLogger {
    public static boolean DEBUG_MODE = true;
    private String logTag;

    public DebugLogger(String logTag)
    {
        this.logTag = logTag;
    }

    public void Log( String msg )
    {
        if(DEBUG_MODE)
        {
            Log.d(this.logTag, msg);
        }
    }
}
