/*
 * Turns a weight scale's body weight broadcasts into typed callbacks. requestAccess hands a new
 * client to the base class's search request. subscribeBodyWeightBroadcastEvent stores a receiver
 * and sends a subscribe or unsubscribe command for event id 230. Each event message reaches
 * handlePluginEvent on the client's thread, which decodes the status, passes it and the weight to
 * the receiver and leaves other ids to the base class.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Client of the plugin service for an ANT+ weight scale.
 */
public class AntPlusWeightScalePcc extends AntPluginPcc
{
    /**
     * Set by subscribeBodyWeightBroadcastEvent; while it is null, broadcasts that still arrive are
     * dropped.
     */
    IBodyWeightBroadcastReceiver mBodyWeightBroadcastReceiver;

    /**
     * The status travels as an int that BodyWeightStatus decodes, and the weight as a serialized
     * BigDecimal.
     */
    public static class IpcDefines
    {
        public static final String PATH_ANTPLUS_WEIGHTSCALEPLUGIN_SERVICE                          = "com.dsi.ant.plugins.antplus.weightscale.WeightScaleService";
        public static final int MSG_EVENT_WEIGHTSCALE_whatBODYWEIGHTBROADCAST                      = 230;
        public static final String MSG_EVENT_WEIGHTSCALE_BODYWEIGHTBROADCAST_PARAM_intBODYWEIGHTSTATUS = "int_bodyWeightStatus";
        /**
         * @value "decimal_bodyWeight" weight in kg; absent when the broadcast carries no weight.
         */
        public static final String MSG_EVENT_WEIGHTSCALE_BODYWEIGHTBROADCAST_PARAM_decimalBODYWEIGHT = "decimal_bodyWeight";
    }

    public enum BodyWeightStatus
    {
        /**
         * These ints are the values sent under int_bodyWeightStatus.
         */
        VALID(0),
        COMPUTING(1),
        INVALID(2),
        UNRECOGNIZED(-1);

        private final int intValue;

        private BodyWeightStatus(int intValue)
        {
            this.intValue = intValue;
        }

        public int getIntValue()
        {
            return intValue;
        }

        /**
         * A linear search over values; a number that no status carries, e.g. 5, yields
         * UNRECOGNIZED.
         */
        public static BodyWeightStatus getValueFromInt(int intValue)
        {
            for(BodyWeightStatus status : values())
                if(status.intValue == intValue) return status;
            return UNRECOGNIZED;
        }
    }

    public interface IBodyWeightBroadcastReceiver
    {
        /**
         * @param bodyWeight the weight in kg, or null when the broadcast carries none.
         */
        void onNewBodyWeightBroadcast(long estTimestamp, EnumSet<EventFlag> eventFlags,
            BodyWeightStatus bodyWeightStatus, BigDecimal bodyWeight);
    }

    /**
     * Requests access to a weight scale; see
     * {@link AntPluginPcc#requestAccess_Helper_Search(Activity, Context, boolean, int, AntPluginPcc, IPluginAccessResultReceiver, IDeviceStateChangeReceiver)}.
     */
    public static PccReleaseHandle<AntPlusWeightScalePcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusWeightScalePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        // The private constructor makes this the only way to obtain a client; the caller receives
        // it through resultReceiver once access is granted.
        return requestAccess_Helper_Search(userActivity, bindToContext, skipPreferredSearch, searchProximityThreshold,
            new AntPlusWeightScalePcc(), resultReceiver, stateReceiver);
    }

    private AntPlusWeightScalePcc()
    {}

    @Override
    protected String getPluginPrintableName()
    {
        return "ANT+ Plugin: Weight Scale";
    }

    @Override
    protected String getServiceClassName()
    {
        // The base class binds to this class name inside the plugin package.
        return IpcDefines.PATH_ANTPLUS_WEIGHTSCALEPLUGIN_SERVICE;
    }

    @Override
    protected void handlePluginEvent(Message eventMsg)
    {
        // Only id 230 is handled here; the device state event 1 and any other id go to super.
        if(eventMsg.arg1 == IpcDefines.MSG_EVENT_WEIGHTSCALE_whatBODYWEIGHTBROADCAST)
        {
            if(mBodyWeightBroadcastReceiver != null)
            {
                Bundle b = eventMsg.getData();
                // A broadcast without the weight key hands the receiver null, as its interface
                // describes; a missing status key reads 0 and so decodes to VALID.
                mBodyWeightBroadcastReceiver.onNewBodyWeightBroadcast(b.getLong("long_EstTimestamp"),
                    EventFlag.getEventFlagsFromLong(b.getLong("long_EventFlags")),
                    BodyWeightStatus.getValueFromInt(b.getInt(IpcDefines.MSG_EVENT_WEIGHTSCALE_BODYWEIGHTBROADCAST_PARAM_intBODYWEIGHTSTATUS)),
                    (BigDecimal) b.getSerializable(IpcDefines.MSG_EVENT_WEIGHTSCALE_BODYWEIGHTBROADCAST_PARAM_decimalBODYWEIGHT));
            }
        }
        else super.handlePluginEvent(eventMsg);
    }

    /**
     * @param bodyWeightBroadcastReceiver The interface to call back with each broadcast, or null to unsubscribe.
     */
    public void subscribeBodyWeightBroadcastEvent(IBodyWeightBroadcastReceiver bodyWeightBroadcastReceiver)
    {
        // The receiver is stored before the blocking command, so broadcasts that arrive during it
        // already reach it; passing null clears it first, then unsubscribes.
        mBodyWeightBroadcastReceiver = bodyWeightBroadcastReceiver;
        if(bodyWeightBroadcastReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_WEIGHTSCALE_whatBODYWEIGHTBROADCAST);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_WEIGHTSCALE_whatBODYWEIGHTBROADCAST);
    }
}
