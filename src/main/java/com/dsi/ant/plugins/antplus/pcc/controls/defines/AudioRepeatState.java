package com.dsi.ant.plugins.antplus.pcc.controls.defines;

/**
 * The repeat mode, sent in the audio status.
 */
public enum AudioRepeatState
{
    OFF(0),
    CURRENT_TRACK_REPEAT(1),
    ALL_TRACKS_REPEAT(2),
    CUSTOM_REPEAT_MODE(3);

    private final int intValue;

    private AudioRepeatState(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }
}
