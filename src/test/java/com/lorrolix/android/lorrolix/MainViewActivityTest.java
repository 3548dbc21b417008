package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainViewActivityTest extends AppTestBase {

    @Test
    public void openingAsksTheScanningServiceAndShowsTheResult() {
        DeviceConfig.getInstance().setDevice(device);
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(3, asked.getIntExtra("FROM_WHERE", 0));
        Robolectric.buildService(QCYScanningService.class, asked).create().startCommand(0, 1);
        idle();

        assertEquals("Battery: 60%", ((TextView) activity.findViewById(R.id.main_battery)).getText().toString());
        assertEquals("Call time: 1h 48min", ((TextView) activity.findViewById(R.id.main_call_time)).getText().toString());
        assertEquals("Full charge in: 0h 36min", ((TextView) activity.findViewById(R.id.main_charging_time)).getText().toString());
    }

    @Test
    public void timeTextsFollowTheLevel() {
        assertEquals("3h 0min", MainViewActivity.getCallTimeText(100, "h", "min"));
        assertEquals("0h 0min", MainViewActivity.getFullChargingTimeText(100, "h", "min"));
        assertEquals("0h 18min", MainViewActivity.getCallTimeText(10, "h", "min"));
        assertEquals("1h 21min", MainViewActivity.getFullChargingTimeText(10, "h", "min"));
        assertEquals("0h 0min", MainViewActivity.getCallTimeText(0, "h", "min"));
        assertEquals("1h 30min", MainViewActivity.getFullChargingTimeText(0, "h", "min"));
    }
}
