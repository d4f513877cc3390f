/*
 * Runs the demo end to end as a walk-through rather than a check. With the Phone ready, it clicks
 * the three device buttons, sends one reading to each device once that device has subscribed,
 * waits until all three rows show their reading, and prints the rows to standard output.
 */
package com.dsi.ant.antplusdemo;

import static com.dsi.ant.Phone.values;
import static com.dsi.ant.Phone.waitFor;
import static com.dsi.ant.antplusdemo.AntPlusDemoTest.text;

import com.dsi.ant.Phone;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (mvn -B test -Dtest=StartDemo): the phone's part, then
 * AntPlusDemo, its three devices opened by their buttons, one reading from each, each row printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDemo {
    @Test
    public void start() {
        // Built before the activity, so the button clicks find the plugin installed and bound.
        Phone phone = new Phone();
        AntPlusDemo activity = Robolectric.buildActivity(AntPlusDemo.class).setup().get();
        for (int button : new int[] {R.id.hrm_button, R.id.sdm_button, R.id.wgt_button})
            activity.findViewById(button).performClick();

        // Each event holds only its value key; the heart-rate reading carries no data state.
        phone.sendWhenSubscribed(AntPlusHeartRatePcc.IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA,
                values("int_computedHeartRate", 72));
        phone.sendWhenSubscribed(AntPlusStrideSdmPcc.IpcDefines.MSG_EVENT_STRIDESDM_whatSTRIDECOUNT,
                values("long_cumulativeStrides", 950L));
        phone.sendWhenSubscribed(AntPlusWeightScalePcc.IpcDefines.MSG_EVENT_WEIGHTSCALE_whatBODYWEIGHTBROADCAST,
                values("decimal_bodyWeight", new BigDecimal("70.5")));
        // This wait is the run's only check: if any row lacks its reading within five seconds, the
        // run fails.
        waitFor(() -> text(activity, R.id.hrm_row).contains("72 bpm") && text(activity, R.id.sdm_row).contains("950")
                && text(activity, R.id.wgt_row).contains("70.5"));
        for (int row : new int[] {R.id.hrm_row, R.id.sdm_row, R.id.wgt_row})
            System.out.println(text(activity, row) + "\n");
    }
}
