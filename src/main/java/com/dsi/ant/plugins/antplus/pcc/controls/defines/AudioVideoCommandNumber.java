package com.dsi.ant.plugins.antplus.pcc.controls.defines;

/**
 * The commands that a remote control sends to an audio device.
 */
public enum AudioVideoCommandNumber
{
    PLAY(1),
    PAUSE(2),
    STOP(3),
    VOLUME_UP(4),
    VOLUME_DOWN(5),
    FAST_FORWARD(6),
    FAST_REWIND(7),
    NEXT_TRACK(8),
    PREVIOUS_TRACK(9),
    REPEAT(10),
    SHUFFLE(11),
    UNRECOGNIZED(-1);

    private final int intValue;

    private AudioVideoCommandNumber(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }

    /**
     * A number that no command carries reads as UNRECOGNIZED.
     */
    public static AudioVideoCommandNumber getValueFromInt(int intValue)
    {
        for(AudioVideoCommandNumber command : values())
            if(command.intValue == intValue) return command;
        return UNRECOGNIZED;
    }
}
