/*
 * Sends Bluetooth broadcasts to the app under Robolectric and checks what each headset event
 * leaves in shared state: the DeviceConfig singleton's device and battery, the static
 * QCYScanningService.pollTask, the battery notification, the overlays and the services started or
 * stopped. The headset device, adapter and helpers such as connect and runServices come from
 * AppTestBase.
 */
package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Test;

import java.util.List;

public class QCYBroadcastReceiverTest extends AppTestBase {

    @Test
    public void connectShowsBatteryOverlayAndStartsPollingAndAudio() throws Exception {
        connect();
        List<Service> services = runServices();

        Notification notification = notification();
        assertEquals("Battery: 60%", title(notification));
        assertEquals("Call time: 1h 48min", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Full charge in: 0h 36min", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, overlays().size());
        assertNotNull(QCYScanningService.pollTask);
        assertNotNull(find(services, QCYAudioIntentService.class));
        assertNotNull(find(services, QCYAudioService.class));
    }

    @Test
    public void repeatedOrIncompleteStateEventsStartNothing() throws Exception {
        // The intent carries a device but neither state extra, so it must be ignored and start no
        // service.
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        connect();
        runServices();
        // With the headset already connected, a further state change with CONNECTING and CONNECTED
        // as its states must not start anything again.
        sendStateChange(BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disconnectClearsDeviceAndStopsEverything() throws Exception {
        connect();
        runServices();
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);

        assertNull(DeviceConfig.getInstance().getDevice());
        assertEquals(-1, DeviceConfig.getInstance().getHeadsetBattery());
        assertNull(QCYScanningService.pollTask);
        assertNull(notification());
        // getNextStoppedService gives the oldest stop not yet read, so QCYAudioService must be the
        // first service stopped.
        assertEquals(QCYAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherMakersDeviceStopsAudioOnly() {
        // This remote device is not the test headset, so its ACL connect must only stop the audio
        // service and start nothing.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, adapter.getRemoteDevice("00:11:22:33:44:55"));
        assertEquals(QCYAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void batteryBroadcastsStoreTheLevel() {
        // In the Hands-Free Profile, HF indicator 2 is the battery level in percent, so the value
        // 70 is stored unchanged.
        app.sendBroadcast(new Intent("android.bluetooth.headset.action.HF_INDICATORS_VALUE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.headset.extra.HF_INDICATORS_IND_ID", 2)
                .putExtra("android.bluetooth.headset.extra.HF_INDICATORS_IND_VALUE", 70));
        idle();
        assertEquals(70, DeviceConfig.getInstance().getHeadsetBattery());

        // The framework's battery broadcast then overwrites that value, so whichever arrives last
        // wins: here 40 replaces 70.
        app.sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BATTERY_LEVEL, 40));
        idle();
        assertEquals(40, DeviceConfig.getInstance().getHeadsetBattery());
    }
}
