package com.dsi.ant.plugins.antplus.pcc.defines;

import java.util.EnumSet;

/**
 * Flags that the plugin service sets on an event, sent as the bits of long_EventFlags.
 */
public enum EventFlag
{
    /** Set when the event carries bits that this client does not know. */
    UNRECOGNIZED_FLAG_PRESENT;

    public static EnumSet<EventFlag> getEventFlagsFromLong(long eventFlags)
    {
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        if(eventFlags != 0) flags.add(UNRECOGNIZED_FLAG_PRESENT);
        return flags;
    }
}
