/*
 * Replacement for AntSupportChecker of the ANT radio's support library, which is not part of this
 * project: it answers from PackageManager whether the phone has built-in ANT and whether the ANT
 * USB add-on service app is installed.
 */
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

public class AntSupportChecker
{
    /** The system feature of a phone with a built-in ANT radio. */
    public static final String FEATURE_ANT = "com.dsi.ant.antradio";
    /** The app that gives ANT through a USB stick. */
    public static final String ANT_USB_ADD_ON_PACKAGE = "com.dsi.ant.usbservice";

    public static boolean hasAntFeature(Context context)
    {
        return context.getPackageManager().hasSystemFeature(FEATURE_ANT);
    }

    public static boolean hasAntAddOn(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(ANT_USB_ADD_ON_PACKAGE, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
