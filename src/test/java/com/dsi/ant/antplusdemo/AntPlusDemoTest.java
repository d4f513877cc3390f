/*
 * Drives the AntPlusDemo activity through its views with a Phone set up first. One test opens the
 * heart-rate device by its button, feeds one reading, checks the row text and button label, then
 * closes it again; the other turns airplane mode on before the activity starts and checks that the
 * ANT warning shows.
 */
package com.dsi.ant.antplusdemo;

import static com.dsi.ant.Phone.values;
import static com.dsi.ant.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dsi.ant.Phone;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.DataState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntPlusDemoTest {
    /**
     * A field, so the plugin package and bindings exist before each test builds the activity.
     */
    private final Phone phone = new Phone();

    /**
     * Also used by StartDemo; the id must name a TextView, which a Button is, or the cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void heartRateButtonOpensTheDeviceItsRowShowsTheReadingAndTheButtonClosesIt() {
        AntPlusDemo activity = Robolectric.buildActivity(AntPlusDemo.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ant_warning).getVisibility());
        for (int row : new int[] {R.id.hrm_row, R.id.sdm_row, R.id.wgt_row})
            assertTrue(text(activity, row).contains("CLOSED"));

        activity.findViewById(R.id.hrm_button).performClick();
        phone.sendWhenSubscribed(AntPlusHeartRatePcc.IpcDefines.MSG_EVENT_HEARTRATE_whatHEARTRATEDATA, values(
                "int_computedHeartRate", 72, "int_dataState", DataState.LIVE_DATA.getIntValue()));
        // State and reading sit on separate lines of the row, so TRACKING followed by 72 bpm shows
        // the event reached the view.
        waitFor(() -> text(activity, R.id.hrm_row).contains("TRACKING\n72 bpm"));
        assertEquals("Close", text(activity, R.id.hrm_button));

        activity.findViewById(R.id.hrm_button).performClick();
        // Checked right after the click with no wait, so closing must update the row and label
        // during the click itself.
        assertTrue(text(activity, R.id.hrm_row).contains("CLOSED"));
        assertEquals("Open", text(activity, R.id.hrm_button));
    }

    @Test
    public void warnsAtStartWhenAirplaneModeKeepsAntOff() {
        // Set before the activity is built, because the warning is checked straight after setup.
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        AntPlusDemo activity = Robolectric.buildActivity(AntPlusDemo.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ant_warning).getVisibility());
    }
}
