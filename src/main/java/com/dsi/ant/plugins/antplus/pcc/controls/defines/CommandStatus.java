package com.dsi.ant.plugins.antplus.pcc.controls.defines;

/**
 * The status that the audio device returns for each command.
 */
public enum CommandStatus
{
    PASS(0),
    FAIL(1),
    NOT_SUPPORTED(2),
    REJECTED(3);

    private final int intValue;

    private CommandStatus(int intValue)
    {
        this.intValue = intValue;
    }

    public int getIntValue()
    {
        return intValue;
    }
}
