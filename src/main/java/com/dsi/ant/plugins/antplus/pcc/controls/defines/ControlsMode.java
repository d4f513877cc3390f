package com.dsi.ant.plugins.antplus.pcc.controls.defines;

/**
 * The kind of controllable device that an access request asks to be; sent as
 * int_RequestAccessMode.
 */
public enum ControlsMode
{
    AUDIO_MODE(1);

    private final int requestAccessModeValue;

    private ControlsMode(int requestAccessModeValue)
    {
        this.requestAccessModeValue = requestAccessModeValue;
    }

    public int getRequestAccessModeValue()
    {
        return requestAccessModeValue;
    }
}
