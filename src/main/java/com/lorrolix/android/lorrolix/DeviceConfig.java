/*
 * Keeps one lazily created object per process that carries setting codes, the headset's battery
 * percentage, the Bluetooth device and headset proxy, and a Handler between components through
 * plain getters and setters. MainViewActivity.loadPreferences fills the settings from "pref".
 * Battery readers use -1 to mean the level is unknown. Only getInstance is synchronized; every
 * other accessor is a bare field read or write. getModelName turns the model code into a short
 * display name, and logInfo writes the state to the log in one line.
 */
package com.lorrolix.android.lorrolix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.os.Handler;
import android.util.Log;

/**
 * Holds the connected headset and the settings read from the "pref" file, shared by the services,
 * the receiver and the overlay.
 */
public class DeviceConfig {
    /**
     * Created by the first getInstance call; the tests set it back to null by reflection to get a
     * fresh object.
     */
    private static DeviceConfig instance = null;

    // -1 until loadPreferences has run in this process.
    private int model = -1;
    /**
     * The screen's checkbox stores 2 when ticked and 0 when not.
     */
    private int themeSetting = 0;
    /**
     * The screen's checkbox stores 1 when ticked and 0 when not.
     */
    private int tapMode = 0;
    private int batteryInfo = 1;
    /**
     * Spinner values start at 1, because the screen saves the position plus 1.
     */
    private int batteryUpdateTime = 1;
    private int playBeep = 1;
    // The ad level; 0 is the unpaid level, and nothing in the app raises it.
    private int batteryLevel = 0;
    // The headset's level in percent, -1 while unknown.
    private int headsetBattery = -1;
    /**
     * Null until setDevice is called.
     */
    private BluetoothDevice device = null;
    private BluetoothHeadset headset = null;
    /**
     * MediaDispatchThread sends empty message 0 here after two or more presses, and skips the send
     * while this is null.
     */
    private Handler handler = null;

    /**
     * Synchronized so two threads making the first call cannot each create an object.
     */
    public static synchronized DeviceConfig getInstance() {
        if (instance == null) {
            instance = new DeviceConfig();
        }
        return instance;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    /**
     * Codes 1 to 3 have names, so model 2 gives "T1_PRO"; -1 before loading, the stored default 0
     * and any other code all give "ETC".
     */
    public String getModelName() {
        switch (model) {
            case 1:
                return "QY";
            case 2:
                return "T1_PRO";
            case 3:
                return "T1";
        }
        return "ETC";
    }

    public int getThemeSetting() {
        return themeSetting;
    }

    public void setThemeSetting(int themeSetting) {
        this.themeSetting = themeSetting;
    }

    public int getTapMode() {
        return tapMode;
    }

    public void setTapMode(int tapMode) {
        this.tapMode = tapMode;
    }

    public int getBatteryInfo() {
        return batteryInfo;
    }

    public void setBatteryInfo(int batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public int getBatteryUpdateTime() {
        return batteryUpdateTime;
    }

    public void setBatteryUpdateTime(int batteryUpdateTime) {
        this.batteryUpdateTime = batteryUpdateTime;
    }

    public int getPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(int playBeep) {
        this.playBeep = playBeep;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getHeadsetBattery() {
        return headsetBattery;
    }

    public void setHeadsetBattery(int headsetBattery) {
        this.headsetBattery = headsetBattery;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setHeadset(BluetoothHeadset headset) {
        this.headset = headset;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The battery part shows headsetBattery; the ad level is not logged.
     */
    public void logInfo() {
        Log.i("DeviceConfig", "model:" + model + "|theme:" + themeSetting + "|tap_mode:" + tapMode
                + "|battery_info:" + batteryInfo + "|update_time:" + batteryUpdateTime
                + "|play_beep:" + playBeep + "|battery:" + headsetBattery
                + "|device:" + device + "|headset:" + headset);
    }
}
