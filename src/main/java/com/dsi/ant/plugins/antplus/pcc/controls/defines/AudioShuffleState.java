package com.dsi.ant.plugins.antplus.pcc.controls.defines;

/**
 * The shuffle mode, sent in the audio status.
 */
public enum AudioShuffleState
{
    OFF(0),
    TRACK_SHUFFLE(1),
    ALBUM_SHUFFLE(2),
    CUSTOM_SHUFFLE_MODE(3);

    private final int intValue;

    private AudioShuffleState(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }
}
