/*
 * Shows one text row and one open/close button for each of three devices (heart rate, foot pod,
 * weight scale), all backed by a single AntPlusManager that this activity creates, feeds lifecycle
 * changes to and receives callbacks from. Every data, device state or ANT state callback posts the
 * same refresh runnable to the UI thread. refreshRows then rereads every value from the manager
 * instead of using the callback's arguments. Dialogs and the error toast are also posted to the UI
 * thread. Searching is allowed only between onResume and onPause, and the manager is shut down in
 * onDestroy.
 */
package com.dsi.ant.antplusdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.antplusdemo.AntPlusManager.DeviceType;

/**
 * The app's screen: one row and one open/close button per device.
 */
public class AntPlusDemo extends Activity implements AntPlusManager.Callbacks {

    /**
     * Set in onCreate; every other method dereferences it, so they all rely on onCreate having run
     * first.
     */
    private AntPlusManager mAntManager;
    private TextView mHrmRow;
    private TextView mSdmRow;
    private TextView mWgtRow;
    private Button mHrmButton;
    private Button mSdmButton;
    private Button mWgtButton;

    /**
     * Callbacks arrive on the plugin clients' threads; the rows are only touched on the UI thread.
     */
    private final Runnable mRefreshRows = new Runnable() {
        @Override
        public void run() {
            refreshRows();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mHrmRow = findViewById(R.id.hrm_row);
        mSdmRow = findViewById(R.id.sdm_row);
        mWgtRow = findViewById(R.id.wgt_row);
        mHrmButton = bindButton(R.id.hrm_button, DeviceType.HRM_DEVICE);
        mSdmButton = bindButton(R.id.sdm_button, DeviceType.SDM_DEVICE);
        mWgtButton = bindButton(R.id.wgt_button, DeviceType.WEIGHT_DEVICE);

        // The manager gets the application context, while the activity itself is handed over
        // through setActivity and, as callback target, through setCallbacks.
        mAntManager = new AntPlusManager(getApplicationContext());
        mAntManager.setActivity(this);
        mAntManager.setCallbacks(this);
        // A false result only reveals the warning view; the rows are still filled and the buttons
        // stay usable.
        if (!mAntManager.checkAntState())
            findViewById(R.id.ant_warning).setVisibility(View.VISIBLE);
        // First fill of rows and button labels, done directly because onCreate already runs on the
        // UI thread.
        refreshRows();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Searching is allowed only while the activity is in the foreground; onPause turns it off
        // again before calling the superclass.
        mAntManager.setSearchingAllowed(true);
    }

    @Override
    protected void onPause() {
        mAntManager.setSearchingAllowed(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutDown runs before super.onDestroy, while the manager and this activity are still in
        // place.
        mAntManager.shutDown();
        super.onDestroy();
    }

    /**
     * The button opens its device when it is not open and closes it when it is.
     */
    private Button bindButton(int id, final DeviceType type) {
        Button button = findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen from the manager's open state at click time, so a second
                // click on the same button undoes the first; the label is not changed here but
                // follows when a callback triggers refreshRows.
                if (mAntManager.isDeviceOpen(type))
                    mAntManager.closeDevice(type);
                else
                    mAntManager.openDevice(type);
            }
        });
        return button;
    }

    private void refreshRows() {
        // Each row is formatted from a string resource whose placeholders take the values in this
        // order, e.g. the foot pod row takes state, cadence, speed, distance and strides; changing
        // the order here needs the same change in the resource.
        mHrmRow.setText(getString(R.string.hrm_row, mAntManager.getHrmState(), mAntManager.getBPM()));
        mSdmRow.setText(getString(R.string.sdm_row, mAntManager.getSdmState(), mAntManager.getCadence(),
                mAntManager.getSpeed(), mAntManager.getAccumDistance(), mAntManager.getAccumStrides()));
        mWgtRow.setText(getString(R.string.wgt_row, mAntManager.getWeightState(), mAntManager.getWeight(),
                mAntManager.getBodyWeightStatus()));
        // A label reads close for an open device and open otherwise, matching what a click on that
        // button does.
        mHrmButton.setText(mAntManager.isDeviceOpen(DeviceType.HRM_DEVICE) ? R.string.close : R.string.open);
        mSdmButton.setText(mAntManager.isDeviceOpen(DeviceType.SDM_DEVICE) ? R.string.close : R.string.open);
        mWgtButton.setText(mAntManager.isDeviceOpen(DeviceType.WEIGHT_DEVICE) ? R.string.close : R.string.open);
    }

    private void showMessageDialog(final String message) {
        // Posted to the UI thread because the notifications may come from other threads; each call
        // builds a new dialog, so repeated notifications show several dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(AntPlusDemo.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    @Override
    public void notifyDeviceDataChanged(DeviceType type) {
        // The device type is ignored: any change refreshes all three rows and buttons.
        runOnUiThread(mRefreshRows);
    }

    @Override
    public void notifyDeviceStateChanged(DeviceType type) {
        // State changes use the same runnable, so labels and rows are rebuilt together.
        runOnUiThread(mRefreshRows);
    }

    @Override
    public void notifyGetConnectedDialog() {
        showMessageDialog(getString(R.string.get_connected));
    }

    @Override
    public void notifyMissingDependency(String deviceName, String applicationName) {
        showMessageDialog(getString(R.string.missing_dependency, deviceName, applicationName));
    }

    @Override
    public void notifyMissingAddOnDependency() {
        showMessageDialog(getString(R.string.missing_add_on));
    }

    @Override
    public void notifyAntStateChanged() {
        runOnUiThread(mRefreshRows);
    }

    @Override
    public void errorCallback() {
        // Shows a fixed message; this callback receives no detail about the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AntPlusDemo.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
