/*
 * Exercises AntPlusManager directly against a Phone: opening each of the three device types,
 * readings arriving as plugin events, device states sent by the service, every access result the
 * service can be told to return, the searching-allowed switch, shutdown, and the airplane-mode
 * check. The callbacks that matter are recorded as strings in calls, a copy-on-write list, so
 * waitFor can read it while other threads add to it. The open helper waits until no device is
 * processing, so each step starts only after the previous request was answered.
 */
package com.dsi.ant.antplusdemo;

import static com.dsi.ant.Phone.values;
import static com.dsi.ant.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.Phone;
import com.dsi.ant.antplusdemo.AntPlusManager.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.DataState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc.BodyWeightStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IpcDefines;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AntPlusManagerTest {
    private Phone phone;
    private AntPlusManager manager;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        phone = new Phone();
        // A new manager per test over the Phone's application, so no device state carries over
        // between tests.
        manager = new AntPlusManager(phone.app);
        manager.setCallbacks(new AntPlusManager.Callbacks() {
            public void notifyDeviceDataChanged(DeviceType type) {}
            public void notifyDeviceStateChanged(DeviceType type) {}
            public void notifyGetConnectedDialog() { calls.add("get connected"); }
            public void notifyMissingDependency(String deviceName, String applicationName) {
                calls.add("missing " + deviceName + " " + applicationName);
            }
            public void notifyMissingAddOnDependency() { calls.add("missing add-on"); }
            public void notifyAntStateChanged() {}
            public void errorCallback() {}
        });
    }

    private void open(DeviceType type) {
        // Returns once no request is pending, whether access was granted or refused; callers check
        // the result themselves.
        manager.openDevice(type);
        waitFor(() -> !manager.areDevicesProcessing());
    }

    @Test
    public void heartRateMonitorShowsHeartRateUntilClosed() {
        manager.openDevice(DeviceType.HRM_DEVICE);
        // Right after openDevice and before any looper idle the state is already
        // PROCESSING_REQUEST; the answer only arrives during waitFor.
        assertEquals(DeviceState.PROCESSING_REQUEST, manager.getHrmState());
        waitFor(() -> manager.getHrmState() == DeviceState.TRACKING);

        phone.sendWhenSubscribed(AntPlusHeartRatePcc.IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA, values(
                "int_computedHeartRate", 72, "int_dataState", DataState.LIVE_DATA.getIntValue()));
        waitFor(() -> manager.getBPM() == 72);
        // Sent directly, because the subscription made for the first reading still stands. With
        // ZERO_DETECTED the same 72 must show as 0, so the manager goes by the data state and not
        // just the number.
        phone.service.sendEvent(AntPlusHeartRatePcc.IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA, values(
                "int_computedHeartRate", 72, "int_dataState", DataState.ZERO_DETECTED.getIntValue()));
        waitFor(() -> manager.getBPM() == 0);

        manager.closeDevice(DeviceType.HRM_DEVICE);
        assertEquals(DeviceState.CLOSED, manager.getHrmState());
        // The release command reaches the service asynchronously, so its count is waited for
        // rather than asserted.
        waitFor(() -> phone.received(IpcDefines.MSG_CMD_whatRELEASEACCESS).size() == 1);
    }

    @Test
    public void footPodShowsEachReading() {
        open(DeviceType.SDM_DEVICE);
        phone.sendWhenSubscribed(AntPlusStrideSdmPcc.IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSCADENCE,
                values("decimal_instantaneousCadence", new BigDecimal("88.5")));
        phone.sendWhenSubscribed(AntPlusStrideSdmPcc.IpcDefines.MSG_EVENT_STRIDESDM_whatINSTANTANEOUSSPEED,
                values("decimal_instantaneousSpeed", new BigDecimal("3.25")));
        phone.sendWhenSubscribed(AntPlusStrideSdmPcc.IpcDefines.MSG_EVENT_STRIDESDM_whatDISTANCE,
                values("decimal_cumulativeDistance", new BigDecimal("1200.5")));
        phone.sendWhenSubscribed(AntPlusStrideSdmPcc.IpcDefines.MSG_EVENT_STRIDESDM_whatSTRIDECOUNT,
                values("long_cumulativeStrides", 950L));
        // Only the last reading is waited for; the three earlier values are asserted after it,
        // which holds when events are handled in the order they were sent.
        waitFor(() -> manager.getAccumStrides() == 950);
        // A delta of 0 works because 88.5, 3.25 and 1200.5 are exact in binary float, so the
        // converted BigDecimal must match exactly.
        assertEquals(88.5f, manager.getCadence(), 0);
        assertEquals(3.25f, manager.getSpeed(), 0);
        assertEquals(1200.5f, manager.getAccumDistance(), 0);
    }

    @Test
    public void weightScaleKeepsWeightWithoutOneAndResetsStatusOnStateChange() {
        open(DeviceType.WEIGHT_DEVICE);
        int broadcast = AntPlusWeightScalePcc.IpcDefines.MSG_EVENT_WEIGHTSCALE_whatBODYWEIGHTBROADCAST;
        phone.sendWhenSubscribed(broadcast, values("int_bodyWeightStatus", BodyWeightStatus.VALID.getIntValue(),
                "decimal_bodyWeight", new BigDecimal("70.5")));
        waitFor(() -> manager.getWeight() == 70.5f);
        assertEquals(BodyWeightStatus.VALID, manager.getBodyWeightStatus());

        // This broadcast has no weight key; only the status is expected to change, while the
        // weight stays at 70.5.
        phone.service.sendEvent(broadcast, values("int_bodyWeightStatus", BodyWeightStatus.INVALID.getIntValue()));
        waitFor(() -> manager.getBodyWeightStatus() == BodyWeightStatus.INVALID);
        assertEquals(70.5f, manager.getWeight(), 0);

        // The service pushes a new state to the open client; the manager is expected to take it on
        // and reset the body weight status to COMPUTING.
        phone.service.sendDeviceState(DeviceState.PROCESSING_REQUEST);
        waitFor(() -> manager.getWeightState() == DeviceState.PROCESSING_REQUEST);
        assertEquals(BodyWeightStatus.COMPUTING, manager.getBodyWeightStatus());
    }

    private void expectToast(RequestAccessResult result, String toast) {
        // Sets the service's answer to the next request. Each call opens the heart-rate device
        // again after the previous attempt ended DEAD.
        phone.service.accessResult = result;
        open(DeviceType.HRM_DEVICE);
        // Only the latest toast is read, so each expected text must differ from the one before it,
        // or the wait passes at once.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DeviceState.DEAD, manager.getHrmState());
    }

    private void expectCall(String call) {
        open(DeviceType.HRM_DEVICE);
        waitFor(() -> calls.contains(call));
    }

    @Test
    public void eachAccessResultReachesTheUser() {
        expectToast(RequestAccessResult.USER_CANCELLED, "Cancelled by User");
        expectToast(RequestAccessResult.OTHER_FAILURE, "Accessing Device failed.");
        expectToast(RequestAccessResult.SEARCH_TIMEOUT, "Search Timeout.");
        expectToast(RequestAccessResult.UNRECOGNIZED, "Failed: UNRECOGNIZED. Upgrade Required?");

        // accessResult stays CHANNEL_NOT_AVAILABLE from here on, and the outcome follows the
        // phone's features: with ANT a toast; without ANT or USB host the get-connected callback;
        // with USB host but no add-on the missing add-on callback; and with the add-on installed a
        // toast asking for the stick.
        PackageManager pm = phone.app.getPackageManager();
        shadowOf(pm).setSystemFeature(AntSupportChecker.FEATURE_ANT, true);
        expectToast(RequestAccessResult.CHANNEL_NOT_AVAILABLE, "Channel Not Available");
        shadowOf(pm).setSystemFeature(AntSupportChecker.FEATURE_ANT, false);
        expectCall("get connected");
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        expectCall("missing add-on");
        phone.installPackage(AntSupportChecker.ANT_USB_ADD_ON_PACKAGE, 1);
        expectToast(RequestAccessResult.CHANNEL_NOT_AVAILABLE, "Is an ANT USB stick or Selfloops device connected?");

        // With the plugin package deleted, the missing-dependency callback is expected to receive
        // the service's name and its package.
        shadowOf(pm).deletePackage(IpcDefines.PATH_ANTPLUS_PLUGINPKG);
        expectCall("missing ANT+ Plugins Service com.dsi.ant.plugins.antplus");
    }

    @Test
    public void devicesThatSearchWhileNotAllowedAreClosed() {
        manager.setSearchingAllowed(true);
        // The state the service reports once access is granted; SEARCHING leaves the heart-rate
        // device searching.
        phone.service.foundDeviceState = DeviceState.SEARCHING;
        open(DeviceType.HRM_DEVICE);
        assertEquals(DeviceState.SEARCHING, manager.getHrmState());
        // Turning searching off closes a searching device at once, before any idle, and its access
        // is then released.
        manager.setSearchingAllowed(false);
        assertEquals(DeviceState.CLOSED, manager.getHrmState());
        waitFor(() -> phone.received(IpcDefines.MSG_CMD_whatRELEASEACCESS).size() == 1);

        phone.service.foundDeviceState = DeviceState.TRACKING;
        open(DeviceType.SDM_DEVICE);
        // A device that was already tracking and later reports SEARCHING is closed as well; the
        // release count reaches 2 because the heart-rate release from above still counts.
        phone.service.sendDeviceState(DeviceState.SEARCHING);
        waitFor(() -> manager.getSdmState() == DeviceState.CLOSED);
        waitFor(() -> phone.received(IpcDefines.MSG_CMD_whatRELEASEACCESS).size() == 2);
    }

    @Test
    public void deviceStatesAndShutDown() {
        assertTrue(manager.areAllDevicesClosed());
        manager.openDevice(DeviceType.HRM_DEVICE);
        // openDevice marks the device as processing at once, which counts as open and as not all
        // closed.
        assertTrue(manager.areDevicesProcessing());
        assertTrue(manager.isDeviceOpen(DeviceType.HRM_DEVICE));
        assertFalse(manager.areAllDevicesClosed());
        waitFor(() -> !manager.areDevicesProcessing());
        open(DeviceType.WEIGHT_DEVICE);

        // One state message ends both open devices, and DEAD counts as closed for
        // areAllDevicesClosed.
        phone.service.sendDeviceState(DeviceState.DEAD);
        waitFor(manager::areAllDevicesClosed);
        assertEquals(DeviceState.DEAD, manager.getHrmState());

        // Both clients release their access; clearDeviceStates then resets each stored state to
        // CLOSED.
        manager.shutDown();
        waitFor(() -> phone.received(IpcDefines.MSG_CMD_whatRELEASEACCESS).size() == 2);
        manager.clearDeviceStates();
        assertEquals(DeviceState.CLOSED, manager.getHrmState());
        assertEquals(DeviceState.CLOSED, manager.getWeightState());
    }

    @Test
    public void airplaneModeKeepsAntOffUnlessAntIsToggleable() {
        // Airplane mode off: ANT is on. On, with ant among the radios set by Phone: off. On, but
        // with ant toggleable: on again.
        assertTrue(manager.checkAntState());
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertFalse(manager.checkAntState());
        Settings.System.putString(phone.app.getContentResolver(), Settings.System.AIRPLANE_MODE_TOGGLEABLE_RADIOS, "bluetooth,ant");
        assertTrue(manager.checkAntState());
    }
}
