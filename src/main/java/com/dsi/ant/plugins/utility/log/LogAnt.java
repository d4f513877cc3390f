package com.dsi.ant.plugins.utility.log;

import android.util.Log;

/**
 * Logging for the plugin client library.
 */
public class LogAnt
{
    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
    }
}
