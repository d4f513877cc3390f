/*
 * Holds an audio device's two custom-mode capability flags and writes them into a bundle under the
 * controllable device's audio capability keys.
 */
package com.dsi.ant.plugins.antplus.pcc.controls.defines;

import android.os.Bundle;

import com.dsi.ant.plugins.antplus.pcc.controls.AntPlusAudioControllableDevicePcc.IpcDefines;

/**
 * What the audio device supports beyond the standard commands.
 */
public class AudioDeviceCapabilities
{
    public boolean customRepeatModeSupport;
    public boolean customShuffleModeSupport;

    /**
     * Both flags are always written, false ones included, so the bundle states each capability
     * explicitly.
     */
    public void writeToBundle(Bundle b)
    {
        b.putBoolean(IpcDefines.MSG_CMD_CONTROLS_SETAUDIOCAPABILITIES_PARAM_boolCUSTOMREPEATMODESUPPORT, customRepeatModeSupport);
        b.putBoolean(IpcDefines.MSG_CMD_CONTROLS_SETAUDIOCAPABILITIES_PARAM_boolCUSTOMSHUFFLEMODESUPPORT, customShuffleModeSupport);
    }
}
