package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The state of the device behind a plugin client, as the plugin service reports it.
 */
public enum DeviceState
{
    DEAD(0),
    CLOSED(1),
    SEARCHING(2),
    /** A device was found and its data is being received. */
    TRACKING(3),
    PROCESSING_REQUEST(4),
    UNRECOGNIZED(-1);

    private final int intValue;

    private DeviceState(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }

    /**
     * A number that no state carries reads as UNRECOGNIZED.
     */
    public static DeviceState getValueFromInt(int intValue)
    {
        for(DeviceState state : values())
            if(state.intValue == intValue) return state;
        return UNRECOGNIZED;
    }
}
