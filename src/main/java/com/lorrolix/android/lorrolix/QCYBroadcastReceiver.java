/*
 * Reacts to Bluetooth broadcasts for headsets recognized by their address prefix. Each action is
 * mapped to a case number. ACL connects are counted, and a headset profile connection that follows
 * starts one scan through QCYScanningIntentService. An ACL disconnect clears the device state in
 * DeviceConfig, stops the audio service and the poll task, and removes notification 1339. Battery
 * levels from hands-free indicators or the battery level broadcast go to DeviceConfig.
 */
package com.lorrolix.android.lorrolix;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class QCYBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so the counts outlast a single onReceive call. connectedCount counts ACL connects,
     * connectionChangeCount counts the headset connections acted on, and an ACL disconnect resets
     * both.
     */
    private static int connectedCount = 0;
    private static int connectionChangeCount = 0;

    /**
     * Builds the log text with one "[key]:[value]" entry per line.
     */
    private String bundleToString(Bundle bundle)
    {
        String result = "Bundle{";
        for ( String key : bundle.keySet() )
        {
            result += "[" + key + "]:[" + bundle.get(key) + "]\n";
        }
        result += " }Bundle";
        return result;
    }

    /**
     * Recognizes the headset only by a fixed address prefix; any other device counts as foreign.
     */
    public static boolean isQcyDevice(BluetoothDevice device)
    {
        if (device.getAddress().startsWith("1C:52"))
        {
            return (true);
        }
        return (false);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The scan request; case 2 adds FROM_WHERE 2 before enqueuing it.
        Intent targetService = new Intent(context, QCYScanningService.class);
        Intent audioService = new Intent(context, QCYAudioService.class);

        Log.e("QCYBroadcastReceiver", "broadcast receiver");

        Log.e("QCYBroadcastReceiver", "Connected" + intent.getAction());

        if (intent != null && context != null)
        {
            int action_case = -1;
            final String action = intent.getAction();
            if (action == null) return;

            final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (btDevice == null)
            {
                Log.e("QCYBroadcastReceiver", "device is null");
                return;
            }

            final Bundle bundle = intent.getExtras();
            if ( bundle == null)
            {
                Log.e("QCYBroadcastReceiver", "extra is null");
                return;
            }
            else
            {
                // For a foreign device, an ACL connect stops the audio service; every other
                // broadcast from it is ignored.
                if (!isQcyDevice(btDevice))
                {
                    if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
                    {
                        context.stopService(audioService);
                    }
                    Log.i("QCYBroadcastReceiver", "This device is not a device made by qcy");
                    return;
                }


                // Two actions are matched by string literal. Any action not listed leaves
                // action_case at -1, and nothing more happens.
                switch (action)
                {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        action_case = 0;
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        action_case = 1;
                        break;
                    case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                        action_case = 2;
                        break;
                    case "android.bluetooth.headset.action.HF_INDICATORS_VALUE_CHANGED":
                        action_case = 3;
                        break;
                    case "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED":
                        action_case = 4;
                        break;
                }

                switch (action_case)
                {
                    case 0:
                        connectedCount++;

                        Log.e("QCYBroadcastReceiver",  "Connected:" + connectedCount);
                        break;

                    case 1:
                        // The battery level is set to -1, the value buildNotification treats as
                        // missing info, so no battery notification is built until a new level
                        // arrives.
                        connectedCount = 0;
                        connectionChangeCount = 0;
                        Log.e("QCYBroadcastReceiver",  "DISCONNECTED:" + connectedCount);

                        DeviceConfig.getInstance().setDevice(null);
                        DeviceConfig.getInstance().setHeadset(null);
                        DeviceConfig.getInstance().setHeadsetBattery(-1);
                        context.stopService(audioService);

                        if (QCYScanningService.pollTask != null) {
                            Log.i("QCYBroadcastReceiver", "Timer Task is cancled");
                            QCYScanningService.pollTask.cancel();
                            QCYScanningService.pollTask = null;
                        }

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(1339);

                        Log.e("QCYBroadcastReceiver", "Service is Disconnected");
                        break;
                    case 2:
                        Log.i("QCYBroadcastReceiver", "headset CONNECTION_STATE_CHANGED");

                        int previous_state = -1;
                        int state = -1;

                        previous_state = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
                        state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

                        if (previous_state == -1 || state == -1)
                        {
                            Log.e("QCYBroadcastReceiver", "They don't have a state parcel, state:" + state + "|prev_stat:" + previous_state);
                            return;
                        }

                        Log.i("QCYBroadcastReceiver", "headset CONNECTION_STATE_CHANGED: " +  previous_state + "->" + state);
                        Log.i("QCYBroadcastReceiver", "acl_count:" + connectedCount + "/change_count:" + connectionChangeCount);

                        // Only transitions into CONNECTED from DISCONNECTED or CONNECTING count.
                        // Example: one ACL connect makes the counts 1 and 0, so the first headset
                        // connect raises connectionChangeCount to 1 and starts the scan. A second
                        // one without a new ACL connect sees 1 > 1 as false and is skipped.
                        if ( (previous_state == BluetoothProfile.STATE_DISCONNECTED && state == BluetoothProfile.STATE_CONNECTED) ||
                                (previous_state == BluetoothProfile.STATE_CONNECTING && state == BluetoothProfile.STATE_CONNECTED) )
                        {
                            if ( connectedCount > connectionChangeCount ) {
                                connectionChangeCount++;
                                int key_model = -1;

                                DeviceConfig config = DeviceConfig.getInstance();
                                key_model = config.getModel();

                                // A model of -1 means the preferences have not been loaded into
                                // DeviceConfig yet.
                                if (key_model == -1) {
                                    Log.i("QCYBroadcastReceiver", "set_preference() was called");
                                    SharedPreferences preference = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                                    MainViewActivity.loadPreferences(preference);
                                }
                                config.setDevice(btDevice);
                                try {
                                    targetService.putExtra("FROM_WHERE", 2);
                                    // The scan runs as queued background work; a failure to
                                    // enqueue is only logged.
                                    QCYScanningIntentService.startScan(context, targetService);
                                } catch (Exception e) {
                                    Log.e("QCYBroadcastReceiver", "Error is occured in headset CONNECTION_STATE_CHANGED:" + e.getMessage());
                                }
                            }
                        }
                        break;
                    case 3:
                        Log.e("QCYBroadcastReceiver",  "HF_VALUE_CHANGED: " + bundleToString(bundle));

                        // Only the battery level indicator (id 2 in the hands-free profile) is
                        // stored, and only with its value.
                        if (bundle.getInt("android.bluetooth.headset.extra.HF_INDICATORS_IND_ID") == 2
                                && bundle.containsKey("android.bluetooth.headset.extra.HF_INDICATORS_IND_VALUE")) {
                            DeviceConfig.getInstance().setHeadsetBattery(bundle.getInt("android.bluetooth.headset.extra.HF_INDICATORS_IND_VALUE"));
                        }

                        break;
                    case 4:
                        Log.e("QCYBroadcastReceiver",  "battery_level_changed: " + bundleToString(bundle));

                        // If the extra is missing, getInt returns 0 and that is stored as the
                        // level.
                        DeviceConfig.getInstance().setHeadsetBattery(bundle.getInt(BluetoothDevice.EXTRA_BATTERY_LEVEL));

                        break;
                }
            }
        }
    }
}
