/*
 * Loads the "pref" settings into DeviceConfig, binds checkboxes and spinners to them, and starts
 * QCYScanningService with FROM_WHERE 3 and a ResultReceiver. When the service answers with code 1,
 * showBattery reads the level from DeviceConfig and renders the percentage and two time estimates.
 * Each control change goes through saveSetting, which stores the key, reloads DeviceConfig and,
 * for settingWhat 1 or 2, starts the service again with FROM_WHERE 4. The static instance field
 * points at the last created screen.
 */
package com.lorrolix.android.lorrolix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The main screen: asks the scanning service for the headset's battery and shows it with the talk
 * time left and the time to charge it full. Below them are the controls of the "pref" settings.
 */
public class MainViewActivity extends Activity {
    // Talk time on a full battery and charging time from empty, in minutes.
    static final int FULL_CALL_TIME_MINUTES = 180;
    static final int FULL_CHARGING_TIME_MINUTES = 90;

    /**
     * Set in onCreate and not cleared here; the tests reset it to null before each run.
     */
    public static MainViewActivity instance = null;

    private TextView batteryView, callTimeView, chargingTimeView;
    private SharedPreferences preferences;

    /**
     * Uses integer division for whole hours and the remainder for minutes, so 108 gives "1" +
     * hourUnit + " 48" + minUnit.
     */
    private static String getTimeText(int minutes, String hourUnit, String minUnit) {
        return (minutes / 60) + hourUnit + " " + (minutes % 60) + minUnit;
    }

    /**
     * Multiplies before dividing so no precision is lost: level 60 gives 180*60/100 = 108 minutes,
     * shown as 1h 48min. A level outside 0..100 gives out-of-range minutes.
     */
    public static String getCallTimeText(int level, String hourUnit, String minUnit) {
        return getTimeText(FULL_CALL_TIME_MINUTES * level / 100, hourUnit, minUnit);
    }

    /**
     * Uses the missing percent: level 60 gives 90*40/100 = 36 minutes, and level 10 gives 8100/100
     * = 81, shown as 1h 21min.
     */
    public static String getFullChargingTimeText(int level, String hourUnit, String minUnit) {
        return getTimeText(FULL_CHARGING_TIME_MINUTES * (100 - level) / 100, hourUnit, minUnit);
    }

    /**
     * Copies five keys into the DeviceConfig singleton. A missing key gives 0 for model, theme and
     * tap mode and 1 for battery info and update time. Being static, it also runs without a
     * screen, as QCYAudioServiceTest does.
     */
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
        batteryView = findViewById(R.id.main_battery);
        callTimeView = findViewById(R.id.main_call_time);
        chargingTimeView = findViewById(R.id.main_charging_time);

        // Must be set before loadPreferences and the bind calls, which all read from it.
        preferences = getSharedPreferences("pref", MODE_PRIVATE);
        loadPreferences(preferences);
        // The model spinner position is the code itself (firstValue 0), and a change starts no
        // service (settingWhat 0).
        bindSpinner(R.id.main_model, "key_model", 0, 0, 0);
        // The theme box stores 2 when ticked and 0 otherwise, with no service start.
        bindCheckBox(R.id.main_theme_setting, "key_theme_setting", 0, 2, 0);
        bindCheckBox(R.id.main_tap_mode, "key_tap_mode", 0, 1, 0);
        // The beep box is stored under its own key with settingWhat 0, so no service start
        // follows.
        bindCheckBox(R.id.main_play_beep_sound, "key_play_beep_sound", 1, 1, 0);
        // The battery info box stores 1 or 0, and a change is sent to the scanning service as
        // SETTING_WHAT 2.
        bindCheckBox(R.id.main_battery_info, "key_battery_info", 1, 1, 2);
        // The update-time spinner is offset by 1, so position 3 stores 4, and a change is sent as
        // SETTING_WHAT 1.
        bindSpinner(R.id.main_battery_update_time, "key_battery_update_time", 1, 1, 1);

        Intent intent = new Intent(this, QCYScanningService.class);
        intent.putExtra("FROM_WHERE", 3);
        // The Handler is made on the main thread here, so onReceiveResult runs there and may touch
        // the views.
        intent.putExtra("mainview_handler", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only code 1 refreshes the texts; any other code is ignored.
                if (resultCode == 1) {
                    showBattery();
                }
            }
        });
        startService(intent);
    }

    /** A ticked box saves checkedValue and an unticked one 0. */
    private void bindCheckBox(int id, final String key, int defaultValue, final int checkedValue, final int settingWhat) {
        CheckBox box = findViewById(id);
        // The box starts ticked only on an exact match, so a theme stored as 1 shows unticked
        // because checkedValue is 2.
        box.setChecked(preferences.getInt(key, defaultValue) == checkedValue);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                saveSetting(key, checked ? checkedValue : 0, settingWhat);
            }
        });
    }

    /** The selected position plus firstValue is the saved value. */
    private void bindSpinner(int id, final String key, final int defaultValue, final int firstValue, final int settingWhat) {
        Spinner spinner = findViewById(id);
        // Selects the stored value minus firstValue, so a stored update time of 1 selects position
        // 0.
        spinner.setSelection(preferences.getInt(key, defaultValue) - firstValue);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // The spinner also reports the saved selection once it is laid out.
                if (position + firstValue != preferences.getInt(key, defaultValue)) {
                    // Without the comparison, laying out the screen would write the same value
                    // back and send a needless service start.
                    saveSetting(key, position + firstValue, settingWhat);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Saves the value, loads the settings again and, for settingWhat 1 or 2, tells the scanning service. */
    private void saveSetting(String key, int value, int settingWhat) {
        // apply writes to disk later but updates the in-memory map at once, so the reload just
        // below already sees the new value.
        preferences.edit().putInt(key, value).apply();
        loadPreferences(preferences);
        if (settingWhat != 0) {
            Intent intent = new Intent(this, QCYScanningService.class);
            intent.putExtra("FROM_WHERE", 4);
            intent.putExtra("SETTING_WHAT", settingWhat);
            startService(intent);
        }
    }

    private void showBattery() {
        int level = DeviceConfig.getInstance().getHeadsetBattery();
        // -1 means unknown, so the screen shows the disconnected text and blanks both time lines
        // instead of computing from -1.
        if (level == -1) {
            batteryView.setText(R.string.wm_disconnected);
            callTimeView.setText("");
            chargingTimeView.setText("");
            return;
        }
        String hour = getString(R.string.hour);
        String min = getString(R.string.min);
        // Each line is a localized label followed by the value; level 60 gives the battery label
        // then "60%".
        batteryView.setText(getString(R.string.notification_context_battery) + level + "%");
        callTimeView.setText(getString(R.string.notification_context_calltime) + getCallTimeText(level, hour, min));
        chargingTimeView.setText(getString(R.string.notification_context_fullcharging) + getFullChargingTimeText(level, hour, min));
    }
}
