/*
 * Turns four kinds of foot pod events into typed callbacks: instantaneous speed, instantaneous
 * cadence, cumulative distance and cumulative stride count. Each kind has its own event id,
 * receiver field and subscribe method. requestAccess hands a new client to the base class's search
 * request. After access is granted, each subscribe method stores its receiver and sends a
 * subscribe or unsubscribe command for its id. The base class delivers every event to
 * handlePluginEvent on the client's thread, which reads the shared timestamp and flags once,
 * dispatches on arg1 to the matching receiver and passes unknown ids to the base class.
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
 * Client of the plugin service for an ANT+ stride-based speed and distance monitor (foot pod).
 */
public class AntPlusStrideSdmPcc extends AntPluginPcc
{
    /**
     * The four receivers are independent: setting one subscribes only its own event id, and while
     * a field is null that event's messages are dropped.
     */
    IInstantaneousSpeedReceiver mInstantaneousSpeedReceiver;
    IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver;
    IDistanceReceiver mDistanceReceiver;
    IStrideCountReceiver mStrideCountReceiver;

    /**
     * Event ids 220 to 223 travel in arg1; speed, cadence and distance travel as serialized
     * BigDecimal values in the bundle, and the stride count as a long.
     */
    public static class IpcDefines
    {
        public static final String PATH_ANTPLUS_STRIDESDMPLUGIN_SERVICE                             = "com.dsi.ant.plugins.antplus.stridesdm.StrideSdmService";
        public static final int MSG_EVENT_STRIDESDM_whatINSTANTANEOUSSPEED                          = 220;
        /** @value "decimal_instantaneousSpeed" m/s. */
        public static final String MSG_EVENT_STRIDESDM_INSTANTANEOUSSPEED_PARAM_decimalINSTANTANEOUSSPEED = "decimal_instantaneousSpeed";
        public static final int MSG_EVENT_STRIDESDM_whatINSTANTANEOUSCADENCE                        = 221;
        /** @value "decimal_instantaneousCadence" strides per minute. */
        public static final String MSG_EVENT_STRIDESDM_INSTANTANEOUSCADENCE_PARAM_decimalINSTANTANEOUSCADENCE = "decimal_instantaneousCadence";
        public static final int MSG_EVENT_STRIDESDM_whatDISTANCE                                    = 222;
        /** @value "decimal_cumulativeDistance" m since the device was opened. */
        public static final String MSG_EVENT_STRIDESDM_DISTANCE_PARAM_decimalCUMULATIVEDISTANCE     = "decimal_cumulativeDistance";
        public static final int MSG_EVENT_STRIDESDM_whatSTRIDECOUNT                                 = 223;
        public static final String MSG_EVENT_STRIDESDM_STRIDECOUNT_PARAM_longCUMULATIVESTRIDES      = "long_cumulativeStrides";
    }

    /**
     * There is one receiver interface per event, so a caller subscribes only to the quantities it
     * needs.
     */
    public interface IInstantaneousSpeedReceiver
    {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver
    {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IDistanceReceiver
    {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    public interface IStrideCountReceiver
    {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    /**
     * Requests access to a foot pod; see
     * {@link AntPluginPcc#requestAccess_Helper_Search(Activity, Context, boolean, int, AntPluginPcc, IPluginAccessResultReceiver, IDeviceStateChangeReceiver)}.
     */
    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        // The private constructor makes this the only way to obtain a client; it reaches the
        // caller through resultReceiver once the base class's request completes.
        return requestAccess_Helper_Search(userActivity, bindToContext, skipPreferredSearch, searchProximityThreshold,
            new AntPlusStrideSdmPcc(), resultReceiver, stateReceiver);
    }

    private AntPlusStrideSdmPcc()
    {}

    @Override
    protected String getPluginPrintableName()
    {
        return "ANT+ Plugin: Stride SDM";
    }

    @Override
    protected String getServiceClassName()
    {
        // The base class binds to this class name inside the plugin package.
        return IpcDefines.PATH_ANTPLUS_STRIDESDMPLUGIN_SERVICE;
    }

    @Override
    protected void handlePluginEvent(Message eventMsg)
    {
        // Timestamp and flags are read for every message before the switch, including the device
        // state event that goes to the base class, which does not use them.
        Bundle b = eventMsg.getData();
        long estTimestamp = b.getLong("long_EstTimestamp");
        EnumSet<EventFlag> eventFlags = EventFlag.getEventFlagsFromLong(b.getLong("long_EventFlags"));
        // Dispatches on the event id; e.g. arg1 222 reads the distance value and calls
        // mDistanceReceiver when one is set, otherwise the message is dropped.
        switch(eventMsg.arg1)
        {
            case IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSSPEED:
                // getSerializable returns null for an absent key, so a message without the speed
                // key hands the receiver a null speed.
                if(mInstantaneousSpeedReceiver != null)
                    mInstantaneousSpeedReceiver.onNewInstantaneousSpeed(estTimestamp, eventFlags,
                        (BigDecimal) b.getSerializable(IpcDefines.MSG_EVENT_STRIDESDM_INSTANTANEOUSSPEED_PARAM_decimalINSTANTANEOUSSPEED));
                break;
            case IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSCADENCE:
                if(mInstantaneousCadenceReceiver != null)
                    mInstantaneousCadenceReceiver.onNewInstantaneousCadence(estTimestamp, eventFlags,
                        (BigDecimal) b.getSerializable(IpcDefines.MSG_EVENT_STRIDESDM_INSTANTANEOUSCADENCE_PARAM_decimalINSTANTANEOUSCADENCE));
                break;
            case IpcDefines.MSG_EVENT_STRIDESDM_whatDISTANCE:
                if(mDistanceReceiver != null)
                    mDistanceReceiver.onNewDistance(estTimestamp, eventFlags,
                        (BigDecimal) b.getSerializable(IpcDefines.MSG_EVENT_STRIDESDM_DISTANCE_PARAM_decimalCUMULATIVEDISTANCE));
                break;
            case IpcDefines.MSG_EVENT_STRIDESDM_whatSTRIDECOUNT:
                // Unlike the decimal values, a missing stride count reads as 0 rather than null.
                if(mStrideCountReceiver != null)
                    mStrideCountReceiver.onNewStrideCount(estTimestamp, eventFlags,
                        b.getLong(IpcDefines.MSG_EVENT_STRIDESDM_STRIDECOUNT_PARAM_longCUMULATIVESTRIDES));
                break;
            // Ids outside 220 to 223, such as the device state event 1, reach the base class.
            default:
                super.handlePluginEvent(eventMsg);
        }
    }

    /**
     * @param instantaneousSpeedReceiver The interface to call back, or null to unsubscribe.
     */
    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver instantaneousSpeedReceiver)
    {
        // Storing the receiver first means events that arrive while the blocking subscribe command
        // waits for its reply already find it; a failed command is only logged.
        mInstantaneousSpeedReceiver = instantaneousSpeedReceiver;
        if(instantaneousSpeedReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSSPEED);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSSPEED);
    }

    /**
     * @param instantaneousCadenceReceiver The interface to call back, or null to unsubscribe.
     */
    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver instantaneousCadenceReceiver)
    {
        // Same order for cadence: the field is set, then the command for id 221 is sent; passing
        // null clears the field first, so late cadence events are dropped.
        mInstantaneousCadenceReceiver = instantaneousCadenceReceiver;
        if(instantaneousCadenceReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSCADENCE);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSCADENCE);
    }

    /**
     * @param distanceReceiver The interface to call back, or null to unsubscribe.
     */
    public void subscribeDistanceEvent(IDistanceReceiver distanceReceiver)
    {
        // Distance uses id 222; a null argument clears the field and unsubscribes.
        mDistanceReceiver = distanceReceiver;
        if(distanceReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatDISTANCE);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatDISTANCE);
    }

    /**
     * @param strideCountReceiver The interface to call back, or null to unsubscribe.
     */
    public void subscribeStrideCountEvent(IStrideCountReceiver strideCountReceiver)
    {
        // Stride count uses id 223; a null argument clears the field and unsubscribes.
        mStrideCountReceiver = strideCountReceiver;
        if(strideCountReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatSTRIDECOUNT);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_STRIDESDM_whatSTRIDECOUNT);
    }
}
