/*
 * Stand-in for the plugin service app (package com.dsi.ant.plugins.antplus), which is not part of
 * this project and drives the ANT radio and the sensors. It answers access requests, answers
 * commands, keeps each client's event subscriptions and records every request and command it
 * received; its caller sends device states and events. It decides nothing else.
 */
package com.dsi.ant.plugins.antplus;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IpcDefines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginServiceStandIn extends Service
{
    /** The answer to the next access requests; a device state is sent only with SUCCESS. */
    public volatile RequestAccessResult accessResult = RequestAccessResult.SUCCESS;
    public volatile DeviceState foundDeviceState = DeviceState.TRACKING;
    public volatile int serviceVersion = 30300;
    /** The arg1 of every command reply. */
    public volatile int commandReplyCode = 0;
    /** Copies of the requests and commands received, in order. */
    public final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private HandlerThread thread;
    private Messenger messenger;

    private static class Client
    {
        Messenger events;
        final Set<Integer> subscriptions = ConcurrentHashMap.newKeySet();
    }

    @Override
    public void onCreate()
    {
        thread = new HandlerThread("plugin service stand-in");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), msg -> { onAccessRequest(msg); return true; }));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy()
    {
        thread.quitSafely();
    }

    private void onAccessRequest(Message msg)
    {
        received.add(Message.obtain(msg));
        Message answer = Message.obtain(null, accessResult.getIntValue());
        if(accessResult == RequestAccessResult.SUCCESS)
        {
            Client client = new Client();
            client.events = msg.getData().getParcelable(IpcDefines.MSG_REQACC_PARAM_msgrEVENTRECEIVER);
            clients.add(client);
            Bundle b = answer.getData();
            b.putInt(IpcDefines.MSG_REQACC_RESULT_PARAM_intINITIALDEVICESTATE, foundDeviceState.getIntValue());
            b.putInt(IpcDefines.MSG_REQACC_RESULT_PARAM_intSERVICEVERSION, serviceVersion);
            b.putParcelable(IpcDefines.MSG_REQACC_RESULT_PARAM_msgrPLUGINCOMM,
                new Messenger(new Handler(thread.getLooper(), cmd -> { onCommand(client, cmd); return true; })));
        }
        send(msg.replyTo, answer);
    }

    private void onCommand(Client client, Message cmd)
    {
        int eventId = cmd.getData().getInt(IpcDefines.MSG_CMD_SUBSCRIPTION_PARAM_intEVENTID);
        if(cmd.what == IpcDefines.MSG_CMD_whatSUBSCRIBEEVENT) client.subscriptions.add(eventId);
        else if(cmd.what == IpcDefines.MSG_CMD_whatUNSUBSCRIBEEVENT) client.subscriptions.remove(eventId);
        else if(cmd.what == IpcDefines.MSG_CMD_whatRELEASEACCESS) clients.remove(client);
        received.add(Message.obtain(cmd));
        if(cmd.replyTo != null)
        {
            Message reply = Message.obtain(null, cmd.what);
            reply.arg1 = commandReplyCode;
            send(cmd.replyTo, reply);
        }
    }

    /** Sends a device state change to every client. */
    public void sendDeviceState(DeviceState state)
    {
        Bundle b = new Bundle();
        b.putInt(IpcDefines.MSG_EVENT_DEVICESTATECHANGE_PARAM_intSTATECODE, state.getIntValue());
        for(Client client : clients) send(client.events, event(IpcDefines.MSG_EVENT_PLUGIN_whatDEVICESTATECHANGE, b));
    }

    /** Sends an event with the given values to every client subscribed to it. */
    public void sendEvent(int eventId, Bundle values)
    {
        for(Client client : clients)
            if(client.subscriptions.contains(eventId)) send(client.events, event(eventId, values));
    }

    private static Message event(int eventId, Bundle values)
    {
        Message m = Message.obtain();
        m.arg1 = eventId;
        m.setData(new Bundle(values));
        return m;
    }

    private static void send(Messenger to, Message m)
    {
        try
        {
            to.send(m);
        }
        catch(RemoteException e)
        {
            Log.e("PluginServiceStandIn", "Client gone: " + e);
        }
    }
}
