package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.utility.log.LogAnt;

/**
 * Base of every plugin client. A client binds to the plugin service and talks to it only through
 * Messengers. The access result, device state changes and events arrive on the client's own
 * thread; command replies arrive on a second thread, so a command may be sent from inside a
 * callback.
 */
public abstract class AntPluginPcc
{
    private final static String TAG = AntPluginPcc.class.getSimpleName();

    /**
     * Package, ids and keys shared with the plugin service.
     */
    public static class IpcDefines
    {
        public static final String PATH_ANTPLUS_PLUGINPKG                           = "com.dsi.ant.plugins.antplus";
        public static final String ANTPLUS_PLUGIN_PRINTABLENAME                     = "ANT+ Plugins Service";
        /**
         * @value 1 access request, sent to the bound service; its replyTo gets the answer, whose
         *        what is the RequestAccessResult.
         */
        public static final int MSG_REQACC_whatREQUESTACCESS                        = 1;
        public static final String MSG_REQACC_PARAM_msgrEVENTRECEIVER               = "msgr_EventReceiver";
        public static final String MSG_REQACC_PARAM_boolSKIPPREFERREDSEARCH         = "bool_SkipPreferredSearch";
        public static final String MSG_REQACC_PARAM_intSEARCHPROXIMITYTHRESHOLD     = "int_SearchProximityThreshold";
        public static final String MSG_REQACC_RESULT_PARAM_intINITIALDEVICESTATE    = "int_InitialDeviceState";
        public static final String MSG_REQACC_RESULT_PARAM_intSERVICEVERSION        = "int_ServiceVersion";
        /**
         * @value "msgr_PluginComm" the Messenger that takes this client's commands.
         */
        public static final String MSG_REQACC_RESULT_PARAM_msgrPLUGINCOMM           = "msgr_PluginComm";
        public static final int MSG_CMD_whatSUBSCRIBEEVENT                          = 10001;
        public static final int MSG_CMD_whatUNSUBSCRIBEEVENT                        = 10002;
        public static final String MSG_CMD_SUBSCRIPTION_PARAM_intEVENTID            = "int_EventId";
        /**
         * @value 10003 the client releases its access; no reply is awaited.
         */
        public static final int MSG_CMD_whatRELEASEACCESS                           = 10003;
        /**
         * @value 1 event id (arg1) of a device state change, sent to every client.
         */
        public static final int MSG_EVENT_PLUGIN_whatDEVICESTATECHANGE              = 1;
        public static final String MSG_EVENT_DEVICESTATECHANGE_PARAM_intSTATECODE   = "int_stateCode";
    }

    public interface IPluginAccessResultReceiver<T>
    {
        /**
         * @param result the client when access was granted, null otherwise.
         */
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver
    {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    /**
     * Reads the plugin service's answer to an access request into the client.
     */
    public static class RequestAccessResultHandler<T extends AntPluginPcc>
    {
        protected T retPccObject;
        RequestAccessResult resultCode;
        DeviceState initialDeviceState;

        /**
         * @return true when access was granted.
         */
        public boolean handleRequestAccessResult(Message msg)
        {
            resultCode = RequestAccessResult.getValueFromInt(msg.what);
            Bundle b = msg.getData();
            initialDeviceState = DeviceState.getValueFromInt(b.getInt(
                IpcDefines.MSG_REQACC_RESULT_PARAM_intINITIALDEVICESTATE, DeviceState.DEAD.getIntValue()));
            if(resultCode != RequestAccessResult.SUCCESS) return false;
            retPccObject.reportedServiceVersion = b.getInt(IpcDefines.MSG_REQACC_RESULT_PARAM_intSERVICEVERSION);
            ((AntPluginPcc) retPccObject).mPluginComm = b.getParcelable(IpcDefines.MSG_REQACC_RESULT_PARAM_msgrPLUGINCOMM);
            return true;
        }
    }

    private static volatile String sMissingDependencyName;
    private static volatile String sMissingDependencyPackageName;

    /**
     * The version that the plugin service reports in its answer to the access request.
     */
    protected int reportedServiceVersion;

    private Context mContext;
    private IDeviceStateChangeReceiver mStateReceiver;
    private HandlerThread mClientThread;
    private HandlerThread mReplyThread;
    private Messenger mReplyMessenger;
    private ServiceConnection mConnection;
    private volatile Messenger mPluginComm;

    private final Object mCmdSerializer = new Object();
    private final Object mCmdLock = new Object();
    private Message mCmdReply;
    private boolean mReleased;
    private boolean mServiceGone;

    /**
     * Name of the app that the last DEPENDENCY_NOT_INSTALLED result found missing; its package
     * comes from getMissingDependencyPackageName.
     */
    public static String getMissingDependencyName()
    {
        return sMissingDependencyName;
    }

    public static String getMissingDependencyPackageName()
    {
        return sMissingDependencyPackageName;
    }

    /**
     * @return the installed plugin service's version code, or -1 when it is not installed.
     */
    protected static int getInstalledPluginsVersionNumber(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(IpcDefines.PATH_ANTPLUS_PLUGINPKG, 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    /**
     * Binds to the service named by potentialRetObj and sends it the access request. The result
     * always arrives later, on the client's thread: first to resultHandler, then to
     * resultReceiver.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess_Helper_Main(
            Context bindToContext, final Bundle reqParams, final T potentialRetObj,
            final RequestAccessResultHandler<T> resultHandler,
            final IPluginAccessResultReceiver<T> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver)
    {
        resultHandler.retPccObject = potentialRetObj;
        // Private members are reached through the base type; T names no members of its own here.
        final AntPluginPcc client = potentialRetObj;
        client.mContext = bindToContext;
        client.mStateReceiver = stateReceiver;
        client.mClientThread = new HandlerThread(client.getPluginPrintableName());
        client.mClientThread.start();
        client.mReplyThread = new HandlerThread(client.getPluginPrintableName() + " replies");
        client.mReplyThread.start();
        client.mReplyMessenger = new Messenger(new Handler(client.mReplyThread.getLooper(),
                new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        client.takeCommandReply(msg);
                        return true;
                    }
                }));
        final Handler eventHandler = new Handler(client.mClientThread.getLooper(), new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                client.handlePluginEvent(msg);
                return true;
            }
        });
        final Handler resultHandlerOnClient = new Handler(client.mClientThread.getLooper(), new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                boolean granted = resultHandler.handleRequestAccessResult(msg);
                if(!granted) client.releaseAccess();
                resultReceiver.onResultReceived(granted ? potentialRetObj : null,
                    resultHandler.resultCode, resultHandler.initialDeviceState);
                return true;
            }
        });

        if(getInstalledPluginsVersionNumber(bindToContext) < 0)
        {
            sMissingDependencyName = IpcDefines.ANTPLUS_PLUGIN_PRINTABLENAME;
            sMissingDependencyPackageName = IpcDefines.PATH_ANTPLUS_PLUGINPKG;
            sendResultFromMainThread(bindToContext, resultHandlerOnClient, RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
            return new PccReleaseHandle<T>(potentialRetObj);
        }

        client.mConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                if(client.isReleased()) return;
                Message req = Message.obtain(null, IpcDefines.MSG_REQACC_whatREQUESTACCESS);
                reqParams.putParcelable(IpcDefines.MSG_REQACC_PARAM_msgrEVENTRECEIVER, new Messenger(eventHandler));
                req.setData(reqParams);
                req.replyTo = new Messenger(resultHandlerOnClient);
                try
                {
                    if(service == null) throw new RemoteException("no binder for " + name);
                    new Messenger(service).send(req);
                }
                catch(RemoteException e)
                {
                    LogAnt.e(TAG, "Access request could not reach the plugin service: " + e);
                    resultHandlerOnClient.sendEmptyMessage(RequestAccessResult.OTHER_FAILURE.getIntValue());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                client.closeCommands(true);
            }
        };
        Intent bindIntent = new Intent();
        bindIntent.setComponent(new ComponentName(IpcDefines.PATH_ANTPLUS_PLUGINPKG, client.getServiceClassName()));
        if(!bindToContext.bindService(bindIntent, client.mConnection, Context.BIND_AUTO_CREATE))
        {
            client.mConnection = null;
            sendResultFromMainThread(bindToContext, resultHandlerOnClient, RequestAccessResult.OTHER_FAILURE);
        }
        return new PccReleaseHandle<T>(potentialRetObj);
    }

    /**
     * Sends a result found without the plugin service from the main thread, as a bind's answer
     * is, so the caller of requestAccess has returned before it arrives.
     */
    private static void sendResultFromMainThread(Context context, final Handler resultHandlerOnClient,
            final RequestAccessResult result)
    {
        new Handler(context.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                resultHandlerOnClient.sendEmptyMessage(result.getIntValue());
            }
        });
    }

    /**
     * Requests access to a sensor that the plugin service searches for. The plugin service, an
     * app of its own, shows its search over its own screens, so userActivity is not used here.
     *
     * @param skipPreferredSearch true to take any device found rather than the one used last.
     * @param searchProximityThreshold how near a device must be to be found; 0 for any distance.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess_Helper_Search(
            Activity userActivity, Context bindToContext, boolean skipPreferredSearch, int searchProximityThreshold,
            T potentialRetObj, IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        Bundle b = new Bundle();
        b.putBoolean(IpcDefines.MSG_REQACC_PARAM_boolSKIPPREFERREDSEARCH, skipPreferredSearch);
        b.putInt(IpcDefines.MSG_REQACC_PARAM_intSEARCHPROXIMITYTHRESHOLD, searchProximityThreshold);
        return requestAccess_Helper_Main(bindToContext, b, potentialRetObj, new RequestAccessResultHandler<T>(),
            resultReceiver, stateReceiver);
    }

    protected abstract String getPluginPrintableName();

    /**
     * @return the class name of the plugin service that this client binds to, read at each bind.
     */
    protected abstract String getServiceClassName();

    /**
     * Sends a command and blocks until its reply arrives on the reply thread.
     *
     * @return the reply, whose arg1 is 0 on success; null when the service is gone or access was
     *         released.
     */
    protected Message sendPluginCommand(Message cmdMsg)
    {
        synchronized(mCmdSerializer)
        {
            synchronized(mCmdLock)
            {
                if(mPluginComm == null || mReleased || mServiceGone) return null;
                mCmdReply = null;
                cmdMsg.replyTo = mReplyMessenger;
                try
                {
                    mPluginComm.send(cmdMsg);
                    while(mCmdReply == null && !mReleased && !mServiceGone)
                        mCmdLock.wait();
                }
                catch(RemoteException e)
                {
                    LogAnt.e(TAG, "Plugin service died: " + e);
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                Message ret = mCmdReply;
                mCmdReply = null;
                return ret;
            }
        }
    }

    private void takeCommandReply(Message reply)
    {
        synchronized(mCmdLock)
        {
            // The looper recycles the message it delivered, so the waiting caller gets a copy.
            mCmdReply = Message.obtain(reply);
            mCmdLock.notifyAll();
        }
    }

    private boolean isReleased()
    {
        synchronized(mCmdLock)
        {
            return mReleased;
        }
    }

    /**
     * Wakes a caller waiting for a reply; returns whether this call was the first release.
     */
    private boolean closeCommands(boolean serviceGone)
    {
        synchronized(mCmdLock)
        {
            boolean wasReleased = mReleased;
            if(serviceGone) mServiceGone = true;
            else mReleased = true;
            mCmdLock.notifyAll();
            return !wasReleased;
        }
    }

    protected void subscribeToEvent(int eventId)
    {
        sendEventSubscription(IpcDefines.MSG_CMD_whatSUBSCRIBEEVENT, eventId);
    }

    protected void unsubscribeFromEvent(int eventId)
    {
        sendEventSubscription(IpcDefines.MSG_CMD_whatUNSUBSCRIBEEVENT, eventId);
    }

    private void sendEventSubscription(int what, int eventId)
    {
        Message cmdMsg = Message.obtain(null, what);
        Bundle params = new Bundle();
        cmdMsg.setData(params);
        params.putInt(IpcDefines.MSG_CMD_SUBSCRIPTION_PARAM_intEVENTID, eventId);

        Message ret = sendPluginCommand(cmdMsg);
        if(ret == null) LogAnt.e(TAG, "Cmd " + what + " for event " + eventId + " died in sendPluginCommand()");
        else
        {
            if(ret.arg1 != 0) LogAnt.e(TAG, "Cmd " + what + " for event " + eventId + " failed with code " + ret.arg1);
            ret.recycle();
        }
    }

    /**
     * Handles the device state event; subclasses handle their own events and pass the rest here.
     */
    protected void handlePluginEvent(Message eventMsg)
    {
        if(eventMsg.arg1 == IpcDefines.MSG_EVENT_PLUGIN_whatDEVICESTATECHANGE && mStateReceiver != null)
            mStateReceiver.onDeviceStateChange(DeviceState.getValueFromInt(
                eventMsg.getData().getInt(IpcDefines.MSG_EVENT_DEVICESTATECHANGE_PARAM_intSTATECODE)));
    }

    /**
     * Tells the plugin service, unbinds and ends this client's threads. Later calls do nothing.
     */
    public void releaseAccess()
    {
        if(!closeCommands(false)) return;
        if(mPluginComm != null)
        {
            try
            {
                mPluginComm.send(Message.obtain(null, IpcDefines.MSG_CMD_whatRELEASEACCESS));
            }
            catch(RemoteException e)
            {
                LogAnt.e(TAG, "Release did not reach the plugin service: " + e);
            }
        }
        if(mConnection != null) mContext.unbindService(mConnection);
        mClientThread.quitSafely();
        mReplyThread.quitSafely();
    }
}
