/*
 * Runs QCYScanningService under Robolectric and checks how it reads the headset battery and
 * reports it. Each start carries FROM_WHERE, plus SETTING_WHAT for settings changes, to choose the
 * path taken. Results are read from the shared DeviceConfig singleton, the static pollTask and the
 * notification. readOverAt reaches the private AT-command read by reflection, while the other
 * tests drive the service through starts or by running pollTask by hand.
 */
package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.UUID;

public class QCYScanningServiceTest extends AppTestBase {

    private QCYScanningService start(Intent intent) {
        return Robolectric.buildService(QCYScanningService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent from(int source) {
        return new Intent(app, QCYScanningService.class).putExtra("FROM_WHERE", source);
    }

    /**
     * Stores the test headset as the device and queues the report on its socket before asking. It
     * then calls requestBatteryInfo and returns the level DeviceConfig ends up with.
     */
    private int readOverAt(String report) throws Exception {
        DeviceConfig.getInstance().setDevice(device);
        QCYScanningService service = Robolectric.buildService(QCYScanningService.class).create().get();
        // The device hands out one shared socket, made anew here; the headset's report waits in it.
        ShadowBluetoothDevice.reset();
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(report.getBytes());
        Method request = QCYScanningService.class.getDeclaredMethod("requestBatteryInfo", BluetoothHeadset.class, int.class);
        request.setAccessible(true);
        // The read runs on headsetThread, and join gives up after 5000 ms, so a read that never
        // ends shows as a wrong level rather than a hung test.
        request.invoke(service, headset, 1);
        ((Thread) get(service, "headsetThread")).join(5000);
        idle();
        return DeviceConfig.getInstance().getHeadsetBattery();
    }

    @Test
    public void batteryOverTheAtExchange() throws Exception {
        // In +IPHONEACCEV the first number counts the key/value pairs after it, and key 1 is the
        // battery as 0 to 9. The expected levels fit (value + 1) × 10, so pairs (1,5),(2,0) give
        // 60 and pair (1,4) gives 50.
        assertEquals(60, readOverAt("\r\nAT+IPHONEACCEV=2,1,5,2,0\r\n"));
        assertEquals("Battery: 60%", title(notification()));
        assertEquals(50, readOverAt("\r\nAT+IPHONEACCEV=1,1,4\r\n"));
        // A count of one with no pair after it yields no level, so -1 is returned.
        assertEquals(-1, readOverAt("\r\nAT+IPHONEACCEV=1\r\n"));
    }

    @Test
    public void pollTaskQueriesAgainAndRefreshesTheNotification() throws Exception {
        connect();
        runServices();
        // run() is called directly on the test thread, so the shadow's new level of 80 reaches the
        // title at once, with no timer involved.
        shadowOf(device).setBatteryLevel(80);
        QCYScanningService.pollTask.run();
        assertEquals("Battery: 80%", title(notification()));

        // Once battery info is turned off with 0, a poll removes the notification instead of
        // updating it.
        DeviceConfig.getInstance().setBatteryInfo(0);
        QCYScanningService.pollTask.run();
        assertNull(notification());
    }

    @Test
    public void settingsChangeRestartsPollingOrRefreshesWithoutQuerying() throws Exception {
        connect();
        runServices();
        shadowOf(device).setBatteryLevel(80);
        TimerTask before = QCYScanningService.pollTask;
        // SETTING_WHAT 1 replaces pollTask with a fresh task, so polling restarts.
        start(from(4).putExtra("SETTING_WHAT", 1));
        assertNotSame(before, QCYScanningService.pollTask);
        assertNotNull(QCYScanningService.pollTask);

        DeviceConfig.getInstance().setHeadsetBattery(90);
        // SETTING_WHAT 2 redraws from the stored level without asking the headset: the shadow
        // still reports 80, yet the title shows the stored 90.
        start(from(4).putExtra("SETTING_WHAT", 2));
        assertEquals("Battery: 90%", title(notification()));
        DeviceConfig.getInstance().setBatteryInfo(0);
        start(from(4).putExtra("SETTING_WHAT", 2));
        assertNull(notification());
        assertEquals(90, DeviceConfig.getInstance().getHeadsetBattery());
    }

    @Test
    public void withoutADeviceFindsTheConnectedHeadset() throws Exception {
        // A FROM_WHERE 1 start finds the connected headset, stores it with its 60% level, posts
        // the notification, starts polling and starts the audio service.
        start(from(1));
        idle();
        assertEquals(device, DeviceConfig.getInstance().getDevice());
        assertEquals(60, DeviceConfig.getInstance().getHeadsetBattery());
        assertEquals("Battery: 60%", title(notification()));
        assertNotNull(QCYScanningService.pollTask);
        assertNotNull(find(runServices(), QCYAudioService.class));

        // A headset with no cached service UUIDs is found as well.
        DeviceConfig.getInstance().setDevice(null);
        shadowOf(device).setUuids(null);
        start(from(1));
        idle();
        assertEquals(device, DeviceConfig.getInstance().getDevice());
    }

    @Test
    public void anUnknownLevelIsReadAgainWithoutBlockingTheStart() throws Exception {
        DeviceConfig.getInstance().setDevice(device);
        shadowOf(device).setBatteryLevel(-1);
        long begin = System.currentTimeMillis();
        start(from(1));
        // A level of -1 must not hold up the start, which has to return within five seconds.
        assertTrue(System.currentTimeMillis() - begin < 5000);

        shadowOf(device).setBatteryLevel(70);
        // Waits up to 50 × 100 ms, about five seconds, for the later read to see 70 and post the
        // notification.
        for (int i = 0; i < 50 && notification() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Battery: 70%", title(notification()));
    }

    @Test
    public void disabledAdapterOrDisconnectedProfileFindsNothing() {
        shadowOf(adapter).setEnabled(false);
        start(from(1));
        idle();
        assertNull(DeviceConfig.getInstance().getDevice());

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        start(from(1));
        idle();
        assertNull(DeviceConfig.getInstance().getDevice());
    }
}
