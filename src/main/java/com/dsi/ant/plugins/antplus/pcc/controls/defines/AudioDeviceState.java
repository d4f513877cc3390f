package com.dsi.ant.plugins.antplus.pcc.controls.defines;

/**
 * The state of the audio player, sent in the audio status.
 */
public enum AudioDeviceState
{
    OFF(0),
    PLAYING(1),
    PAUSED(2),
    STOPPED(3),
    BUSY(4);

    private final int intValue;

    private AudioDeviceState(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }
}
