package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Returned by every requestAccess: closing it releases the pending request or the granted client.
 */
public class PccReleaseHandle<T extends AntPluginPcc>
{
    private final T pcc;

    PccReleaseHandle(T pcc)
    {
        this.pcc = pcc;
    }

    public void close()
    {
        pcc.releaseAccess();
    }
}
