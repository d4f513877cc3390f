package com.dsi.ant.plugins.antplus.pcc.controls;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioDeviceCapabilities;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioDeviceState;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioRepeatState;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioShuffleState;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioVideoCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.ControlsMode;
import com.dsi.ant.plugins.antplus.pcc.controls.pccbase.AntPlusBaseControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dsi.ant.plugins.utility.log.LogAnt;

import java.util.EnumSet;

/**
 * Class for the Audio Controls plugin. 
 */
public class AntPlusAudioControllableDevicePcc extends AntPlusBaseControllableDevicePcc
{
    private final static String TAG =
        AntPlusAudioControllableDevicePcc.class.getSimpleName();
    
    IAudioCommandReceiver mAudioCommandReceiver;
    
    /**
     * Keys and message ids that must match the plugin's side exactly. The sequence-number key is
     * the same string in the incoming event and in the status command.
     */
    public static class IpcDefines
    {
        /**
         * @value 202 int representation of AUDIO_COMMAND sent from plugin.
         */
        public static final int MSG_EVENT_CONTROLS_whatAUDIOCOMMAND                                                = 202;
        /**
         * @value "int_serialNumber" Serial number of the ANT Device. <br>
         *        int type.
         */
        public static final String MSG_EVENT_CONTROLS_AUDIOCOMMAND_PARAM_intSERIALNUMBER                           = "int_serialNumber";
        /**
         * @value "int_sequenceNumber" Unique sequence number for this audio command. <br>
         *        int type.
         */
        public static final String MSG_EVENT_CONTROLS_AUDIOCOMMAND_PARAM_intSEQUENCENUMBER                         = "int_sequenceNumber";
        /**
         * @value 20002 request AudioCommandStatus update.
         */
        public static final int MSG_CMD_CONTROLS_whatUPDATEAUDIOCOMMANDSTATUS                                      = 20002;
        /**
         * @value "int_sequenceNumber" Corresponds to sequence number received in
         *        onNewAudioCommand() callback. <br>
         *        int type.
         */
        public static final String MSG_CMD_CONTROLS_UPDATEAUDIOCOMMANDSTATUS_PARAM_intSEQUENCENUMBER               = "int_sequenceNumber";
        /**
         * @value "int_commandStatus" Corresponds to the CommandStatus to be returned.
         *        <br>
         *        int type.
         */
        public static final String MSG_CMD_CONTROLS_UPDATEAUDIOCOMMANDSTATUS_PARAM_intCOMMANDSTATUS                = "int_commandStatus";
        /**
         * @value "int_commandNumber" Echo the commandNumber from the command that was
         *        received.
         */
        public static final String MSG_CMD_CONTROLS_UPDATEAUDIOCOMMANDSTATUS_PARAM_intCOMMANDNUMBER                = "int_commandNumber";
        /**
         * @value 20004 request SetAudioCapabilities update.
         */
        public static final int MSG_CMD_CONTROLS_whatSETAUDIOCAPABILITIES                                          = 20004;
        /**
         * @value "bool_customRepeatModeSupport" Custom Repeat mode support.
         *        Boolean.
         */
        public static final String MSG_CMD_CONTROLS_SETAUDIOCAPABILITIES_PARAM_boolCUSTOMREPEATMODESUPPORT         = "bool_customRepeatModeSupport";
        /**
         * @value "bool_customShuffleModeSupport" Custom Shuffle mode support.
         *        Boolean.
         */
        public static final String MSG_CMD_CONTROLS_SETAUDIOCAPABILITIES_PARAM_boolCUSTOMSHUFFLEMODESUPPORT        = "bool_customShuffleModeSupport";
        /**
         * @value 20005 update Audio device status.
         */
        public static final int MSG_CMD_CONTROLS_whatUPDATEAUDIOSTATUS                                             = 20005;
    }

    /**
     * Requests access to the Controls ANT+ plugin. <br>
     * Bind to the ANT service
     */
    public static PccReleaseHandle<AntPlusAudioControllableDevicePcc> requestAccess(
            final Context bindToContext,
            AntPluginPcc.IPluginAccessResultReceiver<AntPlusAudioControllableDevicePcc> resultReceiver,            
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver,
            final IAudioCommandReceiver audioCommandReceiver,
            final AudioDeviceCapabilities capabilities,
            int channelDeviceNumber)
    {
        // Plugin version 10000 uses a different service path
        if(getInstalledPluginsVersionNumber(bindToContext) == 10000) {
            // This writes a static field shared by the whole process, so every later access
            // request in the process also uses this service path, not just this one. It changes
            // only when the installed plugin version is exactly 10000.
            AntPlusBaseControllableDevicePcc.IpcDefines.PATH_ANTPLUS_CONTROLLABLEDEVICEPLUGIN_SERVICE = "com.dsi.ant.plugins.antplus.controls.ControlsService";
        }
        
        Bundle b = new Bundle();
        b.putInt("int_RequestAccessMode", ControlsMode.AUDIO_MODE.getRequestAccessModeValue());
        b.putInt("int_ChannelDeviceId",channelDeviceNumber);
        
        // The plugin reads capabilities from this bundle only when this flag is set. capabilities
        // must be non-null here, because it is written unconditionally, unlike
        // setAudioCapabilities, which skips null.
        b.putBoolean("bool_IncludesCaps", true);
        capabilities.writeToBundle(b);
        
        final AntPlusAudioControllableDevicePcc potentialRetObj = new AntPlusAudioControllableDevicePcc();
        
        return requestAccess_Helper_Main(bindToContext, b, potentialRetObj,
                new AntPluginPcc.RequestAccessResultHandler<AntPlusAudioControllableDevicePcc>()
                {
                    @Override
                    public boolean handleRequestAccessResult(Message msg)
                    {
                        boolean result = super.handleRequestAccessResult(msg);
                        // Only on success is the command receiver subscribed, before the result
                        // is handed back.
                        if(msg.what == RequestAccessResult.SUCCESS.getIntValue())
                        {
                            potentialRetObj.subscribeAudioCommandEvent(audioCommandReceiver);
                            // Services reporting a version below 30202 ignore the capabilities
                            // sent in the request bundle, so they are sent again as a separate
                            // command.
                            if(retPccObject.reportedServiceVersion < 30202)
                            {
                                //Older services do not set the audio capabilities from the request,
                                //so set them for the user.
                                Thread t = new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        potentialRetObj.setAudioCapabilities(capabilities);
                                    }
                                });
                                t.start();                                    
                            }
                        }
                        return result;
                    }
                },
                resultReceiver, stateReceiver);
    }
    
    /**
     * Instances are created only through requestAccess.
     */
    private AntPlusAudioControllableDevicePcc()
    {}
    
    
    @Override
    protected String getPluginPrintableName()
    {
        return "ANT+ Plugin: " + " Audio Controls";
    }

    @Override
    protected void handlePluginEvent(Message eventMsg)
    {
        // The plugin event id is carried in arg1, not in what.
        switch(eventMsg.arg1)
        {
            case IpcDefines.MSG_EVENT_CONTROLS_whatAUDIOCOMMAND:
            {
                // With no receiver the command is dropped and no status reply is sent for its
                // sequence number.
                if(mAudioCommandReceiver != null)
                {
                    Bundle b = eventMsg.getData();
                    long estTimestamp = b.getLong("long_EstTimestamp");
                    EnumSet<EventFlag> eventFlags = EventFlag.getEventFlagsFromLong(b.getLong("long_EventFlags"));
                    int serialNumber = b.getInt(IpcDefines.MSG_EVENT_CONTROLS_AUDIOCOMMAND_PARAM_intSERIALNUMBER); 
                    int commandData = b.getInt("int_commandData");
                    final int sequenceNumber = b.getInt(IpcDefines.MSG_EVENT_CONTROLS_AUDIOCOMMAND_PARAM_intSEQUENCENUMBER);
                    final AudioVideoCommandNumber commandNumber = AudioVideoCommandNumber.getValueFromInt(b.getInt("int_commandNumber"));
                    
                    // The receiver's return value becomes the status echoed to the plugin together
                    // with this sequenceNumber and commandNumber.
                    final CommandStatus status = mAudioCommandReceiver.onNewAudioCommand(estTimestamp, eventFlags, serialNumber, sequenceNumber, commandNumber, commandData);
                    
                    // The status reply goes out on a new thread so event dispatch does not wait on
                    // sendPluginCommand. A failed reply throws there, not in this handler.
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateAudioCommandStatus(sequenceNumber, status, commandNumber);
                        }
                    });
                    t.start();
                }
                break;
            }
            default:
                // Any event that is not an audio command is left to the base class.
                super.handlePluginEvent(eventMsg);
        }
    }
    
    
    /**
     * Implemented by the caller to act on audio commands. The CommandStatus it returns is sent
     * back to the plugin for each command.
     */
    public interface IAudioCommandReceiver
    {
        /**
         * Call back for Audio Device commands. 
         * @param estTimestamp The estimated system timestamp at which the command was sent.
         * @param eventFlags A bitfield of {@link EventFlag}s.
         * @param serialNumber The serialNumber of the Ant Device who requested the command.
         * @param sequenceNumber Unique sequence number to be returned with the respective CommandStatus. 
         * @param command The command issued to the audio device.
         * @param commandData Any data that goes along with the command.
         * @return See {@link CommandStatus}
         */
        CommandStatus onNewAudioCommand(long estTimestamp, EnumSet<EventFlag> eventFlags,
            int serialNumber, int sequenceNumber, 
            AudioVideoCommandNumber command, int commandData);
    }
    /**
     * Set the audio device status.
     * 
     * @param volume System volume.
     * @param totalTrackTime Total audio track time.
     * @param currentTrackTime Current audio track time.
     * @param audioState {@link AudioDeviceState}
     * @param repeatState {@link AudioRepeatState}
     * @param shuffleState {@link AudioShuffleState}
     */
    public void updateAudioStatus(int volume, int totalTrackTime, int currentTrackTime, AudioDeviceState audioState,
        AudioRepeatState repeatState, AudioShuffleState shuffleState)
    {
        Message cmdMsg = Message.obtain();
        cmdMsg.what = IpcDefines.MSG_CMD_CONTROLS_whatUPDATEAUDIOSTATUS;
        Bundle params = new Bundle();
        cmdMsg.setData(params);
        params.putInt("int_volume", volume);
        params.putInt("int_totalTrackTime", totalTrackTime);
        params.putInt("int_currentTrackTime", currentTrackTime);
        // The enums are sent as their int values, so the plugin must decode the same numbering.
        params.putInt("int_audioState", audioState.getIntValue());
        params.putInt("int_repeatState", repeatState.getIntValue());
        params.putInt("int_shuffleState", shuffleState.getIntValue());
        
        Message ret = sendPluginCommand(cmdMsg);
        // A null reply is only logged and the method returns normally. A nonzero arg1 is logged
        // and then thrown as a RuntimeException.
        if(ret == null) LogAnt.e(TAG, "Cmd updateAudioStatus died in sendPluginCommand()"); 
        else
        {
            if(ret.arg1 != 0)
            {
                LogAnt.e(TAG, "Cmd updateAudioStatus failed with code "+ret.arg1);
                throw new RuntimeException("updateAudioStatus cmd failed internally");                        
            }
            ret.recycle();
        }
    }
    /**
     * Request to receive Audio Device commands.
     * 
     * @param AudioCommandReceiver The interface to call back with the commands, or null to unsubscribe.
     */
    private void subscribeAudioCommandEvent(IAudioCommandReceiver AudioCommandReceiver)
    {
        // The receiver is stored before subscribing, so commands that arrive right after
        // subscription find it set.
        mAudioCommandReceiver = AudioCommandReceiver;
        if(AudioCommandReceiver != null) subscribeToEvent(IpcDefines.MSG_EVENT_CONTROLS_whatAUDIOCOMMAND);
        else unsubscribeFromEvent(IpcDefines.MSG_EVENT_CONTROLS_whatAUDIOCOMMAND);
    }
    /**
     * Sends the audio device capabilities to the plugin.
     */
    private void setAudioCapabilities(AudioDeviceCapabilities audioDeviceCapabilities)
    {
        // Null capabilities send nothing and report no error.
        if(audioDeviceCapabilities != null)
        {
            Message cmdMsg = Message.obtain();
            cmdMsg.what = IpcDefines.MSG_CMD_CONTROLS_whatSETAUDIOCAPABILITIES;
            Bundle params = new Bundle();
            cmdMsg.setData(params);
            audioDeviceCapabilities.writeToBundle(params);
            
            Message ret = sendPluginCommand(cmdMsg);
            // A null reply is only logged. A nonzero arg1 throws.
            if(ret == null) LogAnt.e(TAG, "Cmd setAudioCapabilities died in sendPluginCommand()");
            else
            {
                if(ret.arg1 != 0)
                {
                    LogAnt.e(TAG, "Cmd setAudioCapabilities failed with code "+ret.arg1);
                    throw new RuntimeException("setAudioCapabilities cmd failed internally");                        
                }
                ret.recycle();
            }
        }
    }
    /**
     * Callback command status update.
     */
    private void updateAudioCommandStatus(int sequenceNumber, CommandStatus commandStatus, AudioVideoCommandNumber commandNumber)
    {
        Message cmdMsg = Message.obtain();
        cmdMsg.what = IpcDefines.MSG_CMD_CONTROLS_whatUPDATEAUDIOCOMMANDSTATUS;
        Bundle params = new Bundle();
        cmdMsg.setData(params);
        // The sequence number received in onNewAudioCommand is returned unchanged, so the plugin
        // can match this status to its command.
        params.putInt(IpcDefines.MSG_CMD_CONTROLS_UPDATEAUDIOCOMMANDSTATUS_PARAM_intSEQUENCENUMBER, sequenceNumber);
        params.putInt(IpcDefines.MSG_CMD_CONTROLS_UPDATEAUDIOCOMMANDSTATUS_PARAM_intCOMMANDSTATUS, commandStatus.getIntValue());
        params.putInt(IpcDefines.MSG_CMD_CONTROLS_UPDATEAUDIOCOMMANDSTATUS_PARAM_intCOMMANDNUMBER, commandNumber.getIntValue());
        
        Message ret = sendPluginCommand(cmdMsg);
        // A null reply is only logged. A nonzero arg1 throws on the calling thread, which is the
        // thread started in handlePluginEvent.
        if(ret == null) LogAnt.e(TAG, "Cmd updateAudioCommandStatus died in sendPluginCommand()");
        else
        {
            if(ret.arg1 != 0)
            {
                LogAnt.e(TAG, "Cmd updateAudioCommandStatus failed with code "+ret.arg1);
                throw new RuntimeException("updateAudioCommandStatus cmd failed internally");                        
            }
            ret.recycle();
        }
    }
}
