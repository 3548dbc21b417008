/*
 * Drives MainViewActivity on the base test phone. It covers the start request to the scanning
 * service and the rendered battery result, and the disconnected text when the level is -1. It also
 * follows checkbox and spinner changes into "pref", DeviceConfig and follow-up service starts. The
 * last case checks how the static time texts round at 0, 10 and 100 percent.
 */
package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainViewActivityTest extends AppTestBase {

    @Test
    public void openingAsksTheScanningServiceAndShowsTheResult() {
        // With the device set first, the scan below yields the faked level 60 that the asserts
        // expect.
        DeviceConfig.getInstance().setDevice(device);
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(3, asked.getIntExtra("FROM_WHERE", 0));
        // Runs the queued request by hand; the answer comes through the ResultReceiver, and idle
        // delivers it on the main looper.
        Robolectric.buildService(QCYScanningService.class, asked).create().startCommand(0, 1);
        idle();

        assertEquals("Battery: 60%", ((TextView) activity.findViewById(R.id.main_battery)).getText().toString());
        // 180*60/100 = 108 minutes gives 1h 48min; 90*40/100 = 36 minutes gives 0h 36min.
        assertEquals("Call time: 1h 48min", ((TextView) activity.findViewById(R.id.main_call_time)).getText().toString());
        assertEquals("Full charge in: 0h 36min", ((TextView) activity.findViewById(R.id.main_charging_time)).getText().toString());
    }

    @Test
    public void anUnknownLevelShowsTheDisconnectedWord() {
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        // Sending code 1 straight to the receiver while DeviceConfig still holds -1 reaches the
        // disconnected path without a service.
        ResultReceiver receiver = shadowOf(app).getNextStartedService().getParcelableExtra("mainview_handler");
        receiver.send(1, null);
        idle();

        assertEquals("Disconnected", ((TextView) activity.findViewById(R.id.main_battery)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.main_call_time)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.main_charging_time)).getText().toString());
    }

    @Test
    public void settingsChangeThroughTheScreensControls() {
        SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        pref.edit().putInt("key_tap_mode", 0).commit();
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("FROM_WHERE", 0));
        // Opening queues exactly one start; the spinners' first reports match the stored values
        // and send nothing.
        assertNull(shadowOf(app).getNextStartedService());

        ((CheckBox) activity.findViewById(R.id.main_battery_info)).performClick();
        // The box starts ticked from the base value 1, so one click unticks it and stores 0.
        assertEquals(0, pref.getInt("key_battery_info", 1));
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(4, asked.getIntExtra("FROM_WHERE", 0));
        assertEquals(2, asked.getIntExtra("SETTING_WHAT", 0));

        ((Spinner) activity.findViewById(R.id.main_battery_update_time)).setSelection(3);
        // Position 3 plus the offset 1 stores 4; idle lets the spinner deliver its selection
        // callback.
        idle();
        assertEquals(4, pref.getInt("key_battery_update_time", 1));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("SETTING_WHAT", 0));

        ((CheckBox) activity.findViewById(R.id.main_tap_mode)).performClick();
        // Tap mode was stored as 0 before opening, so the click ticks it and the reload copies 1
        // into DeviceConfig.
        assertEquals(1, DeviceConfig.getInstance().getTapMode());
    }

    @Test
    public void timeTextsFollowTheLevel() {
        assertEquals("3h 0min", MainViewActivity.getCallTimeText(100, "h", "min"));
        assertEquals("0h 0min", MainViewActivity.getFullChargingTimeText(100, "h", "min"));
        // At level 10, talk time is 1800/100 = 18 minutes and charge time is 8100/100 = 81
        // minutes, or 1h 21min.
        assertEquals("0h 18min", MainViewActivity.getCallTimeText(10, "h", "min"));
        assertEquals("1h 21min", MainViewActivity.getFullChargingTimeText(10, "h", "min"));
        assertEquals("0h 0min", MainViewActivity.getCallTimeText(0, "h", "min"));
        assertEquals("1h 30min", MainViewActivity.getFullChargingTimeText(0, "h", "min"));
    }
}
