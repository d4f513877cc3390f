package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The result of a plugin access request; its int value is the answer's what.
 */
public enum RequestAccessResult
{
    SUCCESS(0),
    USER_CANCELLED(1),
    CHANNEL_NOT_AVAILABLE(2),
    OTHER_FAILURE(3),
    DEPENDENCY_NOT_INSTALLED(4),
    SEARCH_TIMEOUT(5),
    UNRECOGNIZED(-1);

    private final int intValue;

    private RequestAccessResult(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }

    /**
     * A number that no result carries reads as UNRECOGNIZED.
     */
    public static RequestAccessResult getValueFromInt(int intValue)
    {
        for(RequestAccessResult result : values())
            if(result.intValue == intValue) return result;
        return UNRECOGNIZED;
    }
}
