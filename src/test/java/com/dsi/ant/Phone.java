/*
 * Sets up, under Robolectric, the phone side that the plugin client talks to. It writes the
 * airplane-mode radios setting, registers the plugin package in the shadow package manager, and
 * makes binding to each of four service component names return the binder of one
 * PluginServiceStandIn. Tests read what that service received through received, build event
 * payloads with values, and push events with sendWhenSubscribed, which first waits until a client
 * has subscribed. waitFor drives the main looper between checks so that work handed between
 * threads can finish.
 */
package com.dsi.ant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.dsi.ant.plugins.antplus.PluginServiceStandIn;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.controls.pccbase.AntPlusBaseControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IpcDefines;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone's part only: the airplane mode radios set as on a phone, the plugin service app
 * installed and its stand-in bound at each service path.
 */
public class Phone {
    /**
     * The application Robolectric created for the current test; the settings, package and bind
     * mappings below are all written on it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance answers every bound path, so its received list and its settings are
     * shared by every client a test opens.
     */
    public final PluginServiceStandIn service = Robolectric.setupService(PluginServiceStandIn.class);

    public Phone() {
        // The radio list names ant, so when a test turns airplane mode on, ANT counts as off
        // unless the toggleable radios also name it (see AntPlusManagerTest).
        Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi,nfc,ant");
        // Tests can install again with another code, as the controls test does with 10000.
        installPlugin(30300);
        bind(AntPlusHeartRatePcc.IpcDefines.PATH_ANTPLUS_HEARTRATEPLUGIN_SERVICE);
        bind(AntPlusStrideSdmPcc.IpcDefines.PATH_ANTPLUS_STRIDESDMPLUGIN_SERVICE);
        bind(AntPlusWeightScalePcc.IpcDefines.PATH_ANTPLUS_WEIGHTSCALEPLUGIN_SERVICE);
        bind(AntPlusBaseControllableDevicePcc.IpcDefines.PATH_ANTPLUS_CONTROLLABLEDEVICEPLUGIN_SERVICE);
    }

    public void installPlugin(int versionCode) {
        installPackage(IpcDefines.PATH_ANTPLUS_PLUGINPKG, versionCode);
    }

    public void installPackage(String packageName, int versionCode) {
        // Only the package name and version code are filled in before the PackageInfo is
        // registered with Robolectric's package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void bind(String servicePath) {
        // An Intent for exactly this component, the plugin package plus the given class name, gets
        // the service's binder.
        ComponentName name = new ComponentName(IpcDefines.PATH_ANTPLUS_PLUGINPKG, servicePath);
        // onBind runs once here, so each bind of this path receives the same binder object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                service.onBind(null));
    }

    /** The requests and commands with this what that the stand-in received. */
    public List<Message> received(int what) {
        // The copy is made while holding the lock of service.received, so the caller gets a
        // snapshot it can iterate freely.
        List<Message> found = new ArrayList<>();
        synchronized (service.received) {
            for (Message m : service.received)
                if (m.what == what) found.add(m);
        }
        return found;
    }

    /** An event's values: ints, longs and decimals under their keys. */
    public static Bundle values(Object... keysAndValues) {
        Bundle b = new Bundle();
        // Arguments alternate a String key and its value, so the array length must be even; for
        // example, values("long_cumulativeStrides", 950L) yields a Bundle with one long.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Integer and Long are stored as int and long so getInt and getLong find them;
            // anything else, such as a BigDecimal, goes in as Serializable, and the cast throws
            // ClassCastException if it is not.
            if (value instanceof Integer) b.putInt(key, (Integer) value);
            else if (value instanceof Long) b.putLong(key, (Long) value);
            else b.putSerializable(key, (Serializable) value);
        }
        return b;
    }

    /** Sends the event once a client has subscribed to it. */
    public void sendWhenSubscribed(int eventId, Bundle values) {
        // Each subscribe command carries the event id it asks for, so the event is held back until
        // the client has asked for this id.
        waitFor(() -> received(IpcDefines.MSG_CMD_whatSUBSCRIBEEVENT).stream().anyMatch(
                m -> m.getData().getInt(IpcDefines.MSG_CMD_SUBSCRIPTION_PARAM_intEVENTID) == eventId));
        service.sendEvent(eventId, values);
    }

    /** Idles the main looper while the plugin threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, five seconds from the call, after which the test fails
        // with an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 5 s");
            // Each pass runs what is queued on the main looper and then yields, so a condition
            // that depends on both main-looper tasks and other threads can become true without
            // sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
