package com.dsi.ant.plugins.antplus.pcc.controls.pccbase;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

/**
 * Base of the clients for an app that acts as a device controlled over ANT+.
 */
public abstract class AntPlusBaseControllableDevicePcc extends AntPluginPcc
{
    public static class IpcDefines
    {
        /**
         * The controllable device service's path in the plugin package. Not final: requestAccess
         * switches it for plugin services that use another path; read at every bind.
         */
        public static String PATH_ANTPLUS_CONTROLLABLEDEVICEPLUGIN_SERVICE = "com.dsi.ant.plugins.antplus.controllabledevice.ControllableDeviceService";
    }

    @Override
    protected String getServiceClassName()
    {
        return IpcDefines.PATH_ANTPLUS_CONTROLLABLEDEVICEPLUGIN_SERVICE;
    }
}
