package com.lorrolix.android.lorrolix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.TextView;

/**
 * The main screen: asks the scanning service for the headset's battery and shows it with the talk
 * time left and the time to charge it full.
 */
public class MainViewActivity extends Activity {
    // Talk time on a full battery and charging time from empty, in minutes.
    static final int FULL_CALL_TIME_MINUTES = 180;
    static final int FULL_CHARGING_TIME_MINUTES = 90;

    public static Activity instance = null;

    private TextView batteryView, callTimeView, chargingTimeView;

    private static String getTimeText(int minutes, String hourUnit, String minUnit) {
        return (minutes / 60) + hourUnit + " " + (minutes % 60) + minUnit;
    }

    public static String getCallTimeText(int level, String hourUnit, String minUnit) {
        return getTimeText(FULL_CALL_TIME_MINUTES * level / 100, hourUnit, minUnit);
    }

    public static String getFullChargingTimeText(int level, String hourUnit, String minUnit) {
        return getTimeText(FULL_CHARGING_TIME_MINUTES * (100 - level) / 100, hourUnit, minUnit);
    }

    public static void loadPreferences(SharedPreferences preferences) {
        DeviceConfig config = DeviceConfig.getInstance();
        config.setModel(preferences.getInt("key_model", 0));
        config.setThemeSetting(preferences.getInt("key_theme_setting", 0));
        config.setTapMode(preferences.getInt("key_tap_mode", 0));
        config.setBatteryInfo(preferences.getInt("key_battery_info", 1));
        config.setBatteryUpdateTime(preferences.getInt("key_battery_update_time", 1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        batteryView = (TextView) findViewById(R.id.main_battery);
        callTimeView = (TextView) findViewById(R.id.main_call_time);
        chargingTimeView = (TextView) findViewById(R.id.main_charging_time);

        loadPreferences(getSharedPreferences("pref", MODE_PRIVATE));

        Intent intent = new Intent(this, QCYScanningService.class);
        intent.putExtra("FROM_WHERE", 3);
        intent.putExtra("mainview_handler", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    showBattery();
                }
            }
        });
        startService(intent);
    }

    private void showBattery() {
        int level = DeviceConfig.getInstance().getHeadsetBattery();
        String hour = getString(R.string.hour);
        String min = getString(R.string.min);
        batteryView.setText(getString(R.string.notification_context_battery) + level + "%");
        callTimeView.setText(getString(R.string.notification_context_calltime) + getCallTimeText(level, hour, min));
        chargingTimeView.setText(getString(R.string.notification_context_fullcharging) + getFullChargingTimeText(level, hour, min));
    }
}
