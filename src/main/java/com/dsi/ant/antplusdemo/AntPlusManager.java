/*
 * Manages access to three ANT+ sensor plugins: a heart rate monitor, a stride-based speed and
 * distance monitor, and a weight scale. For each device it keeps a plugin handle, a connection
 * state and the latest readings. A caller sets an Activity and a Callbacks sink, then calls
 * openDevice, which requests access from the plugin library and marks that device
 * PROCESSING_REQUEST. The library answers through a per-device PluginAccessResultReceiver, which
 * stores the handle and, on SUCCESS, subscribes to data events. Data and state receivers update
 * the fields and report each change to the sink. Handle assignment and release are synchronized on
 * mDeviceChange_Lock, while state and reading fields are written without it.
 */
package com.dsi.ant.antplusdemo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.DataState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.IHeartRateDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IDistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IStrideCountReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc.BodyWeightStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc.IBodyWeightBroadcastReceiver;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IPluginAccessResultReceiver;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusManager {

    public static final String TAG = "ANTApp";
    /**
     * Substring searched for in the airplane-mode radio lists read by isAirPlaneModeOn.
     */
    private static final String RADIO_ANT = "ant";
    /**
     * Passed as the proximity argument of every requestAccess call below.
     */
    private static final int DISABLE_PROXIMITY = 0;

    private Context mContext;
    /**
     * Handed to every requestAccess call; it stays null until setActivity is called.
     */
    private Activity mAntPlusDemoActivity;
    /**
     * Optional listener; every notification in this class is guarded by a null check, so events
     * that arrive before setCallbacks are silently dropped.
     */
    private Callbacks mCallbackSink;

    /**
     * Guards the three plugin handle fields, so a release in closeDevice or shutDown cannot
     * interleave with a receiver assigning or subscribing the same handle.
     */
    private Object mDeviceChange_Lock = new Object();
    /**
     * Starts false, so a state receiver closes any device that reports SEARCHING until
     * setSearchingAllowed(true) is called.
     */
    private boolean mIsSearchingAllowed = false;

    // HRM Variables
    private AntPlusHeartRatePcc mHrDevice;
    /**
     * Each device state starts CLOSED; isDeviceOpen, areAllDevicesClosed and areDevicesProcessing
     * read these three fields.
     */
    private DeviceState mHrmState = DeviceState.CLOSED;

    // SDM Variables
    private AntPlusStrideSdmPcc mSdmDevice;
    private DeviceState mSdmState = DeviceState.CLOSED;

    // Weight Scale Variables
    private AntPlusWeightScalePcc mWgtDevice;
    private DeviceState mWeightState = DeviceState.CLOSED;

    // Sensor Data
    private int mBPM = 0;
    private float mCadence = 0;
    private float mSpeed = 0;
    /**
     * No initializer, so this and mAccumStrides start at 0; openDevice resets both for the stride
     * device.
     */
    private float mAccumDistance;
    private long mAccumStrides;
    private float mWeight            = 0;
    /**
     * Starts COMPUTING and is reset to COMPUTING on every weight scale state change, so the
     * reported status reflects only broadcasts received since the last state change.
     */
    private AntPlusWeightScalePcc.BodyWeightStatus mBodyWeightStatus = AntPlusWeightScalePcc.BodyWeightStatus.COMPUTING;

    /**
     * Selects which device a call acts on and which device a notification refers to.
     */
    public static enum DeviceType {
        HRM_DEVICE, SDM_DEVICE, WEIGHT_DEVICE
    }

    /**
     * notifyDeviceDataChanged follows each new reading, and notifyDeviceStateChanged follows each
     * state write. The dependency and dialog callbacks come from access result handling.
     */
    public static interface Callbacks {
        public void notifyDeviceDataChanged( DeviceType type);
        public void notifyDeviceStateChanged( DeviceType type);
        public void notifyGetConnectedDialog();
        public void notifyMissingDependency(String deviceName, String applicationName);
        public void notifyMissingAddOnDependency();
        public void notifyAntStateChanged();
        public void errorCallback();
    }
    /**
     * Stores only the Context; the Activity and the callbacks are supplied separately through
     * setActivity and setCallbacks.
     */
    public AntPlusManager( Context context){
        Log.d(TAG, "AntChannelManager: enter Constructor");

        mHrmState = DeviceState.CLOSED;
        mSdmState = DeviceState.CLOSED;
        mWeightState = DeviceState.CLOSED;

        mContext = context;
    }


    /**
     * The access result goes to mPluginAccessReceiverHRM, and later state changes go to
     * mDeviceStateReceiverHRM; the other two request methods follow the same pattern with their
     * own receivers.
     */
    public void requestHeartRateAccess() {
        AntPlusHeartRatePcc.requestAccess(mAntPlusDemoActivity, mContext, false, DISABLE_PROXIMITY,
            mPluginAccessReceiverHRM, mDeviceStateReceiverHRM);
    }

    public void requestWeightScaleAccess() {
        AntPlusWeightScalePcc.requestAccess(mAntPlusDemoActivity, mContext, false, DISABLE_PROXIMITY,
            mPluginAccessReceiverWGT, mDeviceStateReceiverWGT);
    }

    public void requestSDMAccess() {
        AntPlusStrideSdmPcc.requestAccess(mAntPlusDemoActivity, mContext, false, DISABLE_PROXIMITY,
            mPluginAccessReceiverSDM, mDeviceStateReceiverSDM);
    }

    public void setActivity( Activity activity) {
        mAntPlusDemoActivity = activity;
    }

    public void setCallbacks( Callbacks activityCallbacks) {
        mCallbackSink = activityCallbacks;
    }

    public float getAccumDistance() {
        return mAccumDistance;
    }

    public long getAccumStrides() {
        return mAccumStrides;
    }

    public DeviceState getHrmState() {
        return mHrmState;
    }

    public int getBPM() {
        return mBPM;
    }

    public DeviceState getSdmState() {
        return mSdmState;
    }

    public float getCadence() {
        return mCadence;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public DeviceState getWeightState() {
        return mWeightState;
    }

    public BodyWeightStatus getBodyWeightStatus() {
        return mBodyWeightStatus;
    }

    public float getWeight() {
        return mWeight;
    }

    /**
     * Returns true unless airplane mode is on and keeps ANT from being enabled.
     */
    public boolean checkAntState() {
        return !isAirPlaneModeOn();
    }

    /**
     * Releases every held handle under the lock, but leaves the state fields unchanged and sends
     * no notification; clearDeviceStates or closeDevice handle those.
     */
    public void shutDown() {
        synchronized (mDeviceChange_Lock) {

            if (mHrDevice != null) {
                mHrDevice.releaseAccess();
                mHrDevice = null;
            }

            if (mWgtDevice != null) {
                mWgtDevice.releaseAccess();
                mWgtDevice = null;
            }

            if (mSdmDevice != null) {
                mSdmDevice.releaseAccess();
                mSdmDevice = null;
            }

        }
    }

    /**
     * The flag is written before the check, so a state receiver firing afterwards already sees the
     * new value. The loop below then closes devices that were searching before the switch.
     */
    public void setSearchingAllowed(boolean isSearchingAllowed) {
        mIsSearchingAllowed = isSearchingAllowed;

        // Close any devices that began searching prior to updating
        // mIsSearchingAllowed switch.
        if( isSearchingAllowed == false){
            if( mHrmState == DeviceState.SEARCHING)
                closeDevice( DeviceType.HRM_DEVICE);

            if( mSdmState == DeviceState.SEARCHING)
                closeDevice( DeviceType.SDM_DEVICE);

            if( mWeightState == DeviceState.SEARCHING)
                closeDevice( DeviceType.WEIGHT_DEVICE);

        }
    }

    /**
     * Requests access, then sets PROCESSING_REQUEST and zeroes that device's readings, so values
     * from an earlier session are not shown while the new request is pending.
     */
    public void openDevice(DeviceType type) {
        Log.i(TAG, "Open Device " + type);
        switch( type){
            case HRM_DEVICE:
                requestHeartRateAccess();
                mHrmState = DeviceState.PROCESSING_REQUEST;
                mBPM = 0;
                break;
            case SDM_DEVICE:
                requestSDMAccess();
                mSdmState = DeviceState.PROCESSING_REQUEST;
                mCadence = 0;
                mSpeed = 0;
                mAccumDistance = 0;
                mAccumStrides = 0;
                break;
            case WEIGHT_DEVICE:
                requestWeightScaleAccess();
                mWeightState = DeviceState.PROCESSING_REQUEST;
                mWeight = 0;
                break;
        }
        // Sent after the state write, so a listener reading getHrmState or its siblings sees
        // PROCESSING_REQUEST.
        if(mCallbackSink != null)
            mCallbackSink.notifyDeviceStateChanged( type);


    }

    /**
     * Releases and clears the handle under the lock, then sets CLOSED. The notification is sent
     * after the lock is released, and is also sent when there was no handle to release.
     */
    public void closeDevice(DeviceType type) {
        synchronized (mDeviceChange_Lock) {
            switch( type){
                case HRM_DEVICE:
                    if( mHrDevice != null) {
                        mHrDevice.releaseAccess();
                        mHrDevice = null;
                    }
                    mHrmState = DeviceState.CLOSED;
                    break;

                case SDM_DEVICE:
                    if( mSdmDevice != null) {
                        mSdmDevice.releaseAccess();
                        mSdmDevice = null;
                    }
                    mSdmState = DeviceState.CLOSED;
                    break;

                case WEIGHT_DEVICE:
                    if( mWgtDevice != null) {
                        mWgtDevice.releaseAccess();
                        mWgtDevice = null;
                    }
                    mWeightState = DeviceState.CLOSED;
            }
        }
        if(mCallbackSink != null)
            mCallbackSink.notifyDeviceStateChanged( type);

    }
    /**
     * Marks all three devices CLOSED and notifies for each one, without releasing any plugin
     * handle.
     */
    public void clearDeviceStates(){
        mHrmState = DeviceState.CLOSED;
        mSdmState = DeviceState.CLOSED;
        mWeightState = DeviceState.CLOSED;
        if(mCallbackSink != null) {
            mCallbackSink.notifyDeviceStateChanged( DeviceType.HRM_DEVICE);
            mCallbackSink.notifyDeviceStateChanged( DeviceType.SDM_DEVICE);
            mCallbackSink.notifyDeviceStateChanged( DeviceType.WEIGHT_DEVICE);
        }
    }
    /**
     * Every state other than CLOSED and DEAD counts as open, so a pending request
     * (PROCESSING_REQUEST) or a SEARCHING device returns true.
     */
    public boolean isDeviceOpen( DeviceType device){
        boolean state = false;
        switch (device){
            case HRM_DEVICE:
                if( mHrmState == DeviceState.CLOSED || mHrmState == DeviceState.DEAD)
                    state = false;
                else
                    state = true;
            break;
            case SDM_DEVICE:
                if( mSdmState == DeviceState.CLOSED || mSdmState == DeviceState.DEAD)
                    state = false;
                else
                    state = true;
                break;
            case WEIGHT_DEVICE:
                if( mWeightState == DeviceState.CLOSED || mWeightState == DeviceState.DEAD)
                    state = false;
                else
                    state = true;
                break;
        }

        return state;
    }
    // Check if all devices are in the closed state.
    public boolean areAllDevicesClosed(){
        boolean state = true;
        state &= !isDeviceOpen(DeviceType.HRM_DEVICE);
        state &= !isDeviceOpen( DeviceType.SDM_DEVICE);
        state &= !isDeviceOpen(DeviceType.WEIGHT_DEVICE);
        return state;
    }

    /**
     * True while any device still waits for its access result, meaning openDevice was called and
     * the state receivers have not yet replaced PROCESSING_REQUEST.
     */
    public boolean areDevicesProcessing() {
        return (mHrmState == DeviceState.PROCESSING_REQUEST || mSdmState == DeviceState.PROCESSING_REQUEST
                || mWeightState == DeviceState.PROCESSING_REQUEST);
    }

    /**
     * Returns whether airplane mode blocks ANT. If ANT is in the airplane-mode radio list and
     * airplane mode is on, the result starts as true. It becomes false only when ANT is also in
     * the toggleable radio list.
     */
    private boolean isAirPlaneModeOn() {
        boolean airplaneModePreventsAntEnable = false;

        String airplaneMode = Settings.System.getString( mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);
        boolean antToggleable = airplaneMode.contains( RADIO_ANT);
        // A missing AIRPLANE_MODE_ON setting defaults to 0 and counts as off.
        boolean isAirPlaneModeOn = Settings.System.getInt( mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

        // Airplane mode only affects ANT if ANT is one of the airplane mode radios.
        if( antToggleable && isAirPlaneModeOn){
            airplaneModePreventsAntEnable = true;
            try {
                // Radios listed as toggleable can still be enabled while airplane mode is on.
                Field airplaneToggle = Settings.System.class.getField( "AIRPLANE_MODE_TOGGLEABLE_RADIOS");
                String toggleableAirplaneMode = Settings.System.getString( mContext.getContentResolver(),
                        (String) airplaneToggle.get( null));
                // If the toggleable list is null, contains throws NullPointerException. The catch
                // below then keeps the result true.
                boolean isToggleable = toggleableAirplaneMode.contains( RADIO_ANT);

                if( isToggleable)
                    airplaneModePreventsAntEnable = false;
                // If the field doesn't exist, NoSuchFieldException is thrown and airplaneModePreventsAntEnable
                // stays true.
            } catch (NoSuchFieldException e) {

            } catch (NullPointerException e) {

            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {
            }
        }
        return airplaneModePreventsAntEnable;
    }

    /**
     * Returns false unless the package manager reports the USB host feature; each caught exception
     * leaves the false default. It is consulted only for a CHANNEL_NOT_AVAILABLE result.
     */
    private boolean hasUsbHostSupport(Context context){
        boolean isUsbHostSupported = false;
        try {
            // The feature name is looked up by reflection; any failure counts as unsupported.
            String FEATURE_USB = (String) PackageManager.class.getField("FEATURE_USB_HOST").get(null);
            PackageManager pm = context.getPackageManager();
            isUsbHostSupported = pm.hasSystemFeature(FEATURE_USB);
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return isUsbHostSupported;
    }

    /**
     * Shared handler for the three access requests. Subclasses supply the device-specific handle
     * field, state field and event subscriptions, while the result code is interpreted here the
     * same way for every device.
     */
    private abstract class PluginAccessResultReceiver<T extends AntPluginPcc>
            implements IPluginAccessResultReceiver<T> {
        @Override
        public void onResultReceived(T result, RequestAccessResult resultCode,
                                     DeviceState initialDeviceState) {
            // This call must come first, because subscribeToEvents reads the handle field that
            // setDeviceAndState assigns. It runs for every result code, so failures also record
            // their initial state.
            setDeviceAndState(result, initialDeviceState);
            switch (resultCode) {
                case SUCCESS:
                    subscribeToEvents();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    // Without built-in ANT, the outcome depends on USB host support. With USB host
                    // and the ANT add-on present, a toast asks about a connected stick. With USB
                    // host but no add-on, the sink is told the add-on is missing. Without USB
                    // host, the sink is asked to show the get-connected dialog.
                    if( !AntSupportChecker.hasAntFeature( mContext))
                    {
                        if( hasUsbHostSupport( mContext))
                            if( AntSupportChecker.hasAntAddOn( mContext)) {
                                Toast.makeText(mContext, "Is an ANT USB stick or Selfloops device connected?",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if( mCallbackSink != null)
                                    mCallbackSink.notifyMissingAddOnDependency();
                            }
                        else {
                            if (mCallbackSink != null)
                                mCallbackSink.notifyGetConnectedDialog();
                        }
                        // Ends the case so the generic toast below appears only on devices with
                        // built-in ANT.
                        break;
                    }
                    Toast.makeText(mContext, "Channel Not Available", Toast.LENGTH_SHORT).show();
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(mContext, "Accessing Device failed.", Toast.LENGTH_SHORT).show();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    // The missing dependency's name and package come from the plugin library's
                    // static getters.
                    if (mCallbackSink != null)
                        mCallbackSink.notifyMissingDependency( AntPluginPcc.getMissingDependencyName(),
                           AntPluginPcc.getMissingDependencyPackageName() );
                    break;
                case USER_CANCELLED:
                    Toast.makeText(mContext, "Cancelled by User", Toast.LENGTH_SHORT).show();
                    break;
                case UNRECOGNIZED:
                    Toast.makeText(mContext, "Failed: UNRECOGNIZED. Upgrade Required?",
                            Toast.LENGTH_SHORT).show();
                    break;
                case SEARCH_TIMEOUT:
                    Toast.makeText(mContext, "Search Timeout.", Toast.LENGTH_SHORT).show();
                    break;
                // Covers any result code not listed above, showing its name in the toast.
                default:
                    Toast.makeText(mContext, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }

        /**
         * Called only on SUCCESS, after setDeviceAndState.
         */
        protected abstract void subscribeToEvents();

        /**
         * Implementations store a non-null handle under the lock, always overwrite the state, and
         * notify the sink.
         */
        protected abstract void setDeviceAndState(T device, DeviceState initialDeviceState);
    }

    /*
     * Heart Rate Monitor
     */
    PluginAccessResultReceiver<AntPlusHeartRatePcc> mPluginAccessReceiverHRM =
            new PluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                // Subscribes under the lock and skips subscribing when the handle is null, for
                // example after closeDevice released it before this ran.
                @Override
                protected void subscribeToEvents() {
                    synchronized (mDeviceChange_Lock) {
                        if (mHrDevice != null) {
                            mHrDevice.subscribeHeartRateDataEvent( new IHeartRateDataReceiver() {
                                @Override
                                public void onNewHeartRateData( long estTimestamp,
                                                                EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
                                                                BigDecimal heartBeatEventTime, DataState dataState) {
                                    // A ZERO_DETECTED data state forces 0 instead of using
                                    // computedHeartRate.
                                    if ( dataState == DataState.ZERO_DETECTED)
                                        mBPM = 0;
                                    else
                                        mBPM = computedHeartRate;
                                    if (mCallbackSink != null)
                                        mCallbackSink.notifyDeviceDataChanged( DeviceType.HRM_DEVICE);
                                }
                            });
                        }
                    }
                }

                @Override
                protected void setDeviceAndState(AntPlusHeartRatePcc plugin, DeviceState initialDeviceState) {
                    // A null plugin leaves the previous handle in place, but the state is
                    // overwritten in every case, including failures.
                    synchronized (mDeviceChange_Lock) {
                        if( plugin != null)
                            mHrDevice = plugin;
                    }
                    mHrmState = initialDeviceState;
                    if (mCallbackSink != null)
                        mCallbackSink.notifyDeviceStateChanged( DeviceType.HRM_DEVICE);
                }
            };

    /**
     * Each state receiver stores the new state and notifies, then closes the device if it is
     * searching while searching is disallowed. That close sets CLOSED and sends a second
     * notification.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateReceiverHRM = new IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
            mHrmState = newDeviceState;
            if (mCallbackSink != null)
                mCallbackSink.notifyDeviceStateChanged( DeviceType.HRM_DEVICE);
            if (!mIsSearchingAllowed && mHrmState == DeviceState.SEARCHING)
                closeDevice( DeviceType.HRM_DEVICE);
        }
    };

    /*
     * Weight Scale Device
     */
    PluginAccessResultReceiver<AntPlusWeightScalePcc> mPluginAccessReceiverWGT =
            new PluginAccessResultReceiver<AntPlusWeightScalePcc>() {
                @Override
                protected void subscribeToEvents() {
                    synchronized (mDeviceChange_Lock) {
                        if (mWgtDevice != null) {
                            // The weight scale subscription delivers one broadcast type that
                            // carries both the status and the weight.
                            mWgtDevice.subscribeBodyWeightBroadcastEvent( new IBodyWeightBroadcastReceiver() {
                                @Override
                                public void onNewBodyWeightBroadcast( long estTimeStamp,
                                                                      EnumSet<EventFlag> eventFlags, BodyWeightStatus bodyWeightStatus, BigDecimal bodyWeight) {
                                    // The status is stored on every broadcast. The weight changes
                                    // only when a value arrives, so a broadcast without a weight
                                    // keeps the previous reading.
                                    mBodyWeightStatus = bodyWeightStatus;
                                    if( bodyWeight != null)
                                        mWeight = bodyWeight.floatValue();
                                    if (mCallbackSink != null)
                                        mCallbackSink.notifyDeviceDataChanged( DeviceType.WEIGHT_DEVICE);
                                }
                            });
                        }
                    }
                }

                @Override
                protected void setDeviceAndState(AntPlusWeightScalePcc plugin, DeviceState initialDeviceState) {
                    synchronized (mDeviceChange_Lock) {
                        if( plugin != null)
                            mWgtDevice = plugin;
                    }
                    mWeightState = initialDeviceState;
                    if (mCallbackSink != null)
                        mCallbackSink.notifyDeviceStateChanged( DeviceType.WEIGHT_DEVICE);
                }
            };

    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateReceiverWGT = new IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
            mWeightState = newDeviceState;
            // Resets the status on every state change, whatever the new state is.
            mBodyWeightStatus = BodyWeightStatus.COMPUTING;
            if (mCallbackSink != null)
                mCallbackSink.notifyDeviceStateChanged( DeviceType.WEIGHT_DEVICE);
            // Same search-disallowed rule as the heart rate receiver, applied to the weight scale.
            if( !mIsSearchingAllowed && mWeightState == DeviceState.SEARCHING)
                closeDevice( DeviceType.WEIGHT_DEVICE);
        }
    };
    /*
     * Stride Based Speed and Distance Monitor (Foot Pod)
     */
    PluginAccessResultReceiver<AntPlusStrideSdmPcc> mPluginAccessReceiverSDM =
            new PluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
                @Override
                protected void subscribeToEvents() {
                    synchronized (mDeviceChange_Lock) {
                        if (mSdmDevice != null) {
                            // Four independent subscriptions follow. Each writes one field and
                            // sends its own data notification, so one sensor update can produce up
                            // to four notifications.
                            mSdmDevice.subscribeDistanceEvent( new IDistanceReceiver() {
                                @Override
                                public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                          BigDecimal cumalativeDistance) {
                                    mAccumDistance = cumalativeDistance.floatValue();
                                    if (mCallbackSink != null)
                                        mCallbackSink.notifyDeviceDataChanged( DeviceType.SDM_DEVICE);
                                }
                            });
                            mSdmDevice.subscribeStrideCountEvent( new IStrideCountReceiver() {
                                @Override
                                public void onNewStrideCount(long estTimeStamp, EnumSet<EventFlag> eventFlags,
                                                             long cumulativeStrides) {
                                    // Stores the cumulative count as reported, replacing the
                                    // previous value rather than adding to it.
                                    mAccumStrides = cumulativeStrides;
                                    if (mCallbackSink != null)
                                        mCallbackSink.notifyDeviceDataChanged( DeviceType.SDM_DEVICE);
                                }
                            });

                            mSdmDevice.subscribeInstantaneousCadenceEvent( new IInstantaneousCadenceReceiver() {
                                @Override
                                public void onNewInstantaneousCadence(long estTimestamp,
                                                                      EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
                                    // Cadence and speed are converted from BigDecimal to float for
                                    // the getters.
                                    mCadence = instantaneousCadence.floatValue();
                                    if (mCallbackSink != null)
                                        mCallbackSink.notifyDeviceDataChanged( DeviceType.SDM_DEVICE);
                                }
                            });
                            mSdmDevice.subscribeInstantaneousSpeedEvent( new IInstantaneousSpeedReceiver() {
                                @Override
                                public void onNewInstantaneousSpeed(long estTimeStamp,
                                                                    EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
                                    mSpeed = instantaneousSpeed.floatValue();
                                    if (mCallbackSink != null)
                                        mCallbackSink.notifyDeviceDataChanged( DeviceType.SDM_DEVICE);
                                }
                            });

                        }
                    }
                }

                @Override
                protected void setDeviceAndState(AntPlusStrideSdmPcc plugin, DeviceState initialDeviceState) {
                    // Same handle-keeping rule as the heart rate receiver: a null plugin never
                    // clears mSdmDevice.
                    synchronized (mDeviceChange_Lock) {
                        if( plugin != null)
                            mSdmDevice = plugin;
                    }
                    mSdmState = initialDeviceState;
                    if (mCallbackSink != null)
                        mCallbackSink.notifyDeviceStateChanged( DeviceType.SDM_DEVICE);
                }
            };

    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateReceiverSDM = new IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
            mSdmState = newDeviceState;
            if (mCallbackSink != null)
                mCallbackSink.notifyDeviceStateChanged( DeviceType.SDM_DEVICE);
            // Same search-disallowed rule as the heart rate receiver, applied to the stride
            // device.
            if (!mIsSearchingAllowed && mSdmState == DeviceState.SEARCHING)
                closeDevice( DeviceType.SDM_DEVICE);
        }
    };
}
