/*
 * Turns the plugin service's heart rate events into typed callbacks for one monitor. requestAccess
 * builds a new client and hands it to the base class's search request. Once access is granted, the
 * caller subscribes a receiver, which stores it and sends a subscribe command for event id 210.
 * The base class delivers each event message to handlePluginEvent on the client's thread, which
 * unpacks the bundle into typed arguments for the receiver and leaves other event ids to the base
 * class.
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
 * Client of the plugin service for an ANT+ heart rate monitor.
 */
public class AntPlusHeartRatePcc extends AntPluginPcc
{
    /**
     * Set by subscribeHeartRateDataEvent; while it is null, heart rate events that still arrive
     * are dropped.
     */
    IHeartRateDataReceiver mHeartRateDataReceiver;

    /**
     * Names and keys shared with the plugin service: the event id travels in arg1 of each event
     * message, and the keys name the values in its bundle.
     */
    public static class IpcDefines
    {
        public static final String PATH_ANTPLUS_HEARTRATEPLUGIN_SERVICE                        = "com.dsi.ant.plugins.antplus.heartrate.HeartRateService";
        public static final int MSG_EVENT_HEARTRATE_whatHEARTRATEDATA                          = 210;
        public static final String MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_intCOMPUTEDHEARTRATE = "int_computedHeartRate";
        public static final String MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_longHEARTBEATCOUNT  = "long_heartBeatCount";
        public static final String MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_decimalHEARTBEATEVENTTIME = "decimal_heartBeatEventTime";
        public static final String MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_intDATASTATE        = "int_dataState";
    }

    /**
     * Whether the heart rate in an event is measured or the monitor detected no heart beat.
     */
    public enum DataState
    {
        /**
         * These ints are the values sent under int_dataState; getValueFromInt maps them back.
         */
        LIVE_DATA(0),
        ZERO_DETECTED(1),
        UNRECOGNIZED(-1);

        private final int intValue;

        private DataState(int intValue)
        {
            this.intValue = intValue;
        }

        public int getIntValue()
        {
            return intValue;
        }

        /**
         * A linear search over values; a number that no state carries, e.g. 7, yields UNRECOGNIZED
         * rather than an exception.
         */
        public static DataState getValueFromInt(int intValue)
        {
            for(DataState state : values())
                if(state.intValue == intValue) return state;
            return UNRECOGNIZED;
        }
    }

    public interface IHeartRateDataReceiver
    {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
            long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    /**
     * Requests access to a heart rate monitor; see
     * {@link AntPluginPcc#requestAccess_Helper_Search(Activity, Context, boolean, int, AntPluginPcc, IPluginAccessResultReceiver, IDeviceStateChangeReceiver)}.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        // The private constructor makes this the only way to obtain a client; the caller receives
        // the client only through resultReceiver, and the returned handle is built around the same
        // object.
        return requestAccess_Helper_Search(userActivity, bindToContext, skipPreferredSearch, searchProximityThreshold,
            new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    private AntPlusHeartRatePcc()
    {}

    @Override
    protected String getPluginPrintableName()
    {
        return "ANT+ Plugin: Heart Rate";
    }

    @Override
    protected String getServiceClassName()
    {
        // The base class binds to this class name inside the plugin package.
        return IpcDefines.PATH_ANTPLUS_HEARTRATEPLUGIN_SERVICE;
    }

    @Override
    protected void handlePluginEvent(Message eventMsg)
    {
        // arg1 carries the event id; any other id, such as the base class's device state event 1,
        // is passed to super.
        if(eventMsg.arg1 == IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA)
        {
            if(mHeartRateDataReceiver != null)
            {
                Bundle b = eventMsg.getData();
                // Timestamp and flags are common to every event, and any nonzero flag bits become
                // UNRECOGNIZED_FLAG_PRESENT. Missing keys read as defaults: a missing rate or beat
                // count gives 0, a missing event time gives null, and a missing int_dataState
                // reads 0 and so maps to LIVE_DATA.
                mHeartRateDataReceiver.onNewHeartRateData(b.getLong("long_EstTimestamp"),
                    EventFlag.getEventFlagsFromLong(b.getLong("long_EventFlags")),
                    b.getInt(IpcDefines.MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_intCOMPUTEDHEARTRATE),
                    b.getLong(IpcDefines.MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_longHEARTBEATCOUNT),
                    (BigDecimal) b.getSerializable(IpcDefines.MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_decimalHEARTBEATEVENTTIME),
                    DataState.getValueFromInt(b.getInt(IpcDefines.MSG_EVENT_HEARTRATE_HEARTRATEDATA_PARAM_intDATASTATE)));
            }
        }
        else super.handlePluginEvent(eventMsg);
    }

    /**
     * @param heartRateDataReceiver The interface to call back with each heart rate, or null to unsubscribe.
     */
    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver heartRateDataReceiver)
    {
        // The receiver is stored before the command is sent, so an event that arrives while the
        // blocking command waits for its reply already reaches it; a failed or unanswered command
        // is only logged.
        mHeartRateDataReceiver = heartRateDataReceiver;
        if(heartRateDataReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA);
    }
}
