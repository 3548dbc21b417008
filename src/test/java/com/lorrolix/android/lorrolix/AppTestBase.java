/*
 * Sets up a Robolectric fake phone for the app's tests. Before each test it resets the app's
 * static singletons and counters by reflection. It then fakes an enabled adapter with one
 * connected headset at battery 60, stores the "pref" settings and grants listener access to
 * QCYNotificationListener. Helpers let a subclass deliver Bluetooth broadcasts and drain the main
 * looper, and run every queued service until none remain. Others read notification 1339 and the
 * overlay views, and reach private fields such as the framework session inside a
 * MediaSessionCompat.
 */
package com.lorrolix.android.lorrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part for every test: Bluetooth on with the maker's headset connected at 60 %, the
 * user's settings and listener access; the app's static state is cleared, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothHeadset headset;

    /**
     * Statics are cleared first so that state left by an earlier test in the same JVM cannot leak
     * into this one.
     */
    @Before
    public void setUpPhone() throws Exception {
        set(DeviceConfig.class, "instance", null);
        set(SessionTracker.class, "instance", null);
        set(QCYBroadcastReceiver.class, "connectedCount", 0);
        set(QCYBroadcastReceiver.class, "connectionChangeCount", 0);
        QCYScanningService.pollTask = null;
        MainViewActivity.instance = null;

        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A fixed address gives the same device object in every test.
        device = adapter.getRemoteDevice("1C:52:16:00:00:01");
        shadowOf(device).setConnected(true);
        shadowOf(device).setBatteryLevel(60);
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001108-0000-1000-8000-00805f9b34fb")});
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // Any HEADSET getProfileProxy call receives this proxy, and the profile reads as
        // connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // commit is synchronous, so the settings are stored before the test body runs.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("key_model", 2)
                .putInt("key_theme_setting", 2).putInt("key_tap_mode", 1).putInt("key_battery_info", 1)
                .putInt("key_battery_update_time", 1).commit();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, QCYNotificationListener.class).flattenToString());
    }

    /**
     * Passes null as the target, so it works only on static fields; an int field accepts a boxed
     * Integer. A wrong name throws NoSuchFieldException.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks only on the target's own runtime class, so a field inherited from a superclass is not
     * found.
     */
    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A null session counts as inactive; otherwise it checks the framework session kept in the
     * compat object's "session" field.
     */
    static boolean isActive(MediaSessionCompat session) throws Exception {
        return session != null && ((MediaSession) get(session, "session")).isActive();
    }

    /**
     * Runs every task queued on the main looper now, so broadcasts and posted results arrive
     * before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each broadcast names its device in EXTRA_DEVICE and is delivered before returning.
     */
    void send(String action, BluetoothDevice target) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, target));
        idle();
    }

    /**
     * Reports a headset profile change for the shared device, carrying the previous and new
     * states.
     */
    void sendStateChange(int previous, int state) {
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        idle();
    }

    /** The headset connects as Android reports it: an ACL connect, then the headset profile. */
    void connect() {
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        sendStateChange(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED);
    }

    /** Starts each service the app asked for, as Android would, until none is left. */
    List<Service> runServices() throws Exception {
        List<Service> started = new ArrayList<>();
        Intent next;
        // Started services may queue more, so the loop drains until none is left; every intent
        // must name an explicit component, or getComponent() is null.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // Calls create, then onStartCommand with flags 0 and start id 1, then idles so posted
            // work runs before the next service.
            started.add(Robolectric.buildService(cls, next).create().startCommand(0, 1).get());
            idle();
        }
        return started;
    }

    /**
     * Returns the first service that is an instance of cls, subclasses included, or null when none
     * matches.
     */
    static <T extends Service> T find(List<Service> services, Class<T> cls) {
        for (Service service : services) {
            if (cls.isInstance(service)) {
                return cls.cast(service);
            }
        }
        return null;
    }

    Notification notification() {
        // Returns the last notification posted with id 1339, or null if none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1339);
    }

    static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    List<View> overlays() {
        // Lists the views currently added to the window manager; a removed view drops out, which
        // the overlay test checks.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
