/*
 * Tests the audio controls client against the Phone's service. It covers the request-access
 * message the client sends, a command from the service going to the command receiver with its
 * status coming back, the audio status update and its failure on a non-zero reply code, the
 * service-version rule for sending capabilities again, and a plugin found at version 10000.
 * requestAccess is the shared helper: it keeps the granted client in an AtomicReference and the
 * commands the receiver saw in a copy-on-write list, so that waitFor can read values set on other
 * threads.
 */
package com.dsi.ant.plugins.antplus.pcc.controls;

import static com.dsi.ant.Phone.values;
import static com.dsi.ant.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.dsi.ant.Phone;
import com.dsi.ant.plugins.antplus.pcc.controls.AntPlusAudioControllableDevicePcc.IpcDefines;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioDeviceCapabilities;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioDeviceState;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioRepeatState;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioShuffleState;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioVideoCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.ControlsMode;
import com.dsi.ant.plugins.antplus.pcc.controls.pccbase.AntPlusBaseControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntPlusAudioControllableDevicePccTest {
    /**
     * The path is a public static field that is not final; restoreServicePath writes this saved
     * value back after each test, so a change made during one test does not reach the next.
     */
    private static final String DEFAULT_PATH =
            AntPlusBaseControllableDevicePcc.IpcDefines.PATH_ANTPLUS_CONTROLLABLEDEVICEPLUGIN_SERVICE;
    private Phone phone;
    private final AtomicReference<AntPlusAudioControllableDevicePcc> pcc = new AtomicReference<>();
    private final List<AudioVideoCommandNumber> commands = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void restoreServicePath() {
        AntPlusBaseControllableDevicePcc.IpcDefines.PATH_ANTPLUS_CONTROLLABLEDEVICEPLUGIN_SERVICE = DEFAULT_PATH;
    }

    private AntPlusAudioControllableDevicePcc requestAccess() {
        // Cleared so that the wait below ends only on this request's result, not on one left from
        // an earlier call.
        pcc.set(null);
        AudioDeviceCapabilities capabilities = new AudioDeviceCapabilities();
        capabilities.customRepeatModeSupport = true;
        // Every command the receiver gets is recorded and answered NOT_SUPPORTED; the final 5 is
        // the channel device id, which the first test checks.
        AntPlusAudioControllableDevicePcc.requestAccess(phone.app, (result, code, state) -> pcc.set(result),
                state -> {}, (timestamp, flags, serial, sequence, command, data) -> {
                    commands.add(command);
                    return CommandStatus.NOT_SUPPORTED;
                }, capabilities, 5);
        // Only a non-null result ends the wait.
        waitFor(() -> pcc.get() != null);
        return pcc.get();
    }

    private void updateAudioStatus(AntPlusAudioControllableDevicePcc device) {
        // Fixed values, volume 40, total time 180 and current time 20, which the second test
        // checks field by field.
        device.updateAudioStatus(40, 180, 20, AudioDeviceState.PLAYING, AudioRepeatState.ALL_TRACKS_REPEAT,
                AudioShuffleState.TRACK_SHUFFLE);
    }

    @Test
    public void audioCommandReachesTheReceiverAndItsStatusGoesBack() {
        requestAccess();
        // The first request-access message the service got; its bundle holds the mode, the device
        // id and the capabilities flags.
        Bundle request = phone.received(AntPluginPcc.IpcDefines.MSG_REQACC_whatREQUESTACCESS).get(0).getData();
        assertEquals(ControlsMode.AUDIO_MODE.getRequestAccessModeValue(), request.getInt("int_RequestAccessMode"));
        assertEquals(5, request.getInt("int_ChannelDeviceId"));
        assertTrue(request.getBoolean("bool_IncludesCaps"));
        assertTrue(request.getBoolean(IpcDefines.MSG_CMD_CONTROLS_SETAUDIOCAPABILITIES_PARAM_boolCUSTOMREPEATMODESUPPORT));

        phone.sendWhenSubscribed(IpcDefines.MSG_EVENT_CONTROLS_whatAUDIOCOMMAND, values("int_sequenceNumber", 7,
                "int_commandNumber", AudioVideoCommandNumber.NEXT_TRACK.getIntValue()));
        // The status is only sent once the receiver has returned its answer, so waiting for it
        // also means the command was recorded.
        waitFor(() -> phone.received(IpcDefines.MSG_CMD_CONTROLS_whatUPDATEAUDIOCOMMANDSTATUS).size() == 1);
        assertEquals(Arrays.asList(AudioVideoCommandNumber.NEXT_TRACK), commands);
        Bundle status = phone.received(IpcDefines.MSG_CMD_CONTROLS_whatUPDATEAUDIOCOMMANDSTATUS).get(0).getData();
        // The status echoes sequence number 7 from the command, which ties the reply to its
        // command.
        assertEquals(7, status.getInt("int_sequenceNumber"));
        assertEquals(CommandStatus.NOT_SUPPORTED.getIntValue(), status.getInt("int_commandStatus"));
        assertEquals(AudioVideoCommandNumber.NEXT_TRACK.getIntValue(), status.getInt("int_commandNumber"));
    }

    @Test
    public void updateAudioStatusSendsItsValuesAndThrowsOnAFailedReply() {
        AntPlusAudioControllableDevicePcc device = requestAccess();
        // The status is read right after the call, with no wait, so it has reached the service
        // before updateAudioStatus returns.
        updateAudioStatus(device);
        Bundle sent = phone.received(IpcDefines.MSG_CMD_CONTROLS_whatUPDATEAUDIOSTATUS).get(0).getData();
        assertEquals(40, sent.getInt("int_volume"));
        assertEquals(180, sent.getInt("int_totalTrackTime"));
        assertEquals(20, sent.getInt("int_currentTrackTime"));
        assertEquals(AudioDeviceState.PLAYING.getIntValue(), sent.getInt("int_audioState"));
        assertEquals(AudioRepeatState.ALL_TRACKS_REPEAT.getIntValue(), sent.getInt("int_repeatState"));
        assertEquals(AudioShuffleState.TRACK_SHUFFLE.getIntValue(), sent.getInt("int_shuffleState"));

        // Any non-zero reply code makes the same call throw a RuntimeException instead of
        // returning.
        phone.service.commandReplyCode = 1;
        assertThrows(RuntimeException.class, () -> updateAudioStatus(device));
    }

    @Test
    public void capabilitiesAreSentAgainOnlyToServicesBelow30202() {
        // At 30201 the capabilities also go out as their own command after access is granted.
        phone.service.serviceVersion = 30201;
        requestAccess();
        waitFor(() -> phone.received(IpcDefines.MSG_CMD_CONTROLS_whatSETAUDIOCAPABILITIES).size() == 1);

        phone.service.serviceVersion = 30202;
        // A round trip after the answer, by which a capabilities command would have been sent.
        updateAudioStatus(requestAccess());
        // Still one: the command from the 30201 request, with none added for the request at 30202.
        assertEquals(1, phone.received(IpcDefines.MSG_CMD_CONTROLS_whatSETAUDIOCAPABILITIES).size());
    }

    @Test
    public void pluginVersion10000IsBoundAtTheControlsServicePath() {
        // With version code 10000 installed and this class name bound, the client is expected to
        // start the service under this name rather than the default controls path.
        String controlsPath = "com.dsi.ant.plugins.antplus.controls.ControlsService";
        phone.installPlugin(10000);
        phone.bind(controlsPath);
        requestAccess();
        assertEquals(controlsPath, shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }
}
