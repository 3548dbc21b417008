/*
 * Keeps a connected Bluetooth headset's battery level up to date in DeviceConfig and shows it as a
 * notification, and also updates the main view or an overlay window depending on which caller
 * started the service. Each start command reads a source code from the intent and calls
 * queryBatteryLevel. That method first tries the device's getBatteryLevel through reflection. When
 * that method is missing, it opens an RFCOMM socket and waits in HeadsetThread for an IPHONEACCEV
 * AT report. Levels from the retry thread and HeadsetThread reach the main thread through
 * BatteryHandler, and successful reads end in handleSource. The volatile batteryInfoLocked flag
 * allows one query at a time, connectionState tells HeadsetThread when to stop reading, and a
 * static Timer reruns the query at multiples of ten minutes.
 */
package com.lorrolix.android.lorrolix;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A started-only service: each onStartCommand begins its work and calls stopSelf. The Bluetooth
 * callbacks, threads and timer it launched keep running in the process and call back into this
 * instance.
 */
public class QCYScanningService extends Service {

    /**
     * Application context kept statically once onCreate runs. handleSource, showNotification and
     * findConnectedDevice use it, so they depend on onCreate having run first.
     */
    private static Context appContext;
    private BatteryHandler batteryHandler;
    /**
     * Set while a battery query is in progress. It is volatile so that releases made on the retry
     * thread or HeadsetThread are seen by other threads. It is checked and set together only
     * inside the synchronized block in queryBatteryLevel.
     */
    private volatile boolean batteryInfoLocked = false;
    /**
     * Replaced on every non-null start intent by its mainview_handler extra. A start without that
     * extra leaves it null, and handleSource(3) then skips the main view update.
     */
    private ResultReceiver mainViewReceiver = null;
    /**
     * HeadsetThread reads only while this equals 2. reconnectSocket sets it to 1 while connecting
     * and to 2 on success, the HeadsetThread constructor also sets 2, and closeConnection sets 0
     * to end the read loop.
     */
    private int connectionState = 3; // 0: none, 1: connecting, 2: connected, 3: initial
    /**
     * The most recently started AT reader. A new query replaces this reference and leaves any
     * older thread running on its own.
     */
    private HeadsetThread headsetThread;
    /**
     * This handler is created in onCreate. HeadsetThread and the retry thread of queryBatteryLevel
     * send their level here, and handling it calls handleSource, as a successful direct read does.
     */
    private class BatteryHandler extends Handler {
        /**
         * Runs on the main thread, where onCreate created this handler, so handleSource and the
         * notification work run off the worker threads. arg1 holds the level in percent, -1 when
         * unknown, and arg2 holds the source code. Messages whose what is not 1 are ignored.
         */
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Log.i("QCYScanningService", "Handler obtains msg.arg1:" + msg.arg1 + "/msg.arg2:" + msg.arg2);
                try {
                    DeviceConfig.getInstance().setHeadsetBattery(msg.arg1);
                } catch (NumberFormatException pe) {
                    Log.e("QCYScanningService", "Failed to parseInt() to parse battery level:" + pe.getMessage());
                }
                Log.i("QCYScanningService", "battery level:" + DeviceConfig.getInstance().getHeadsetBattery());
                handleSource(msg.arg2);
            }
        }
    }

    /**
     * Shared by every instance in the process. The task keeps a reference to the service instance
     * that scheduled it and calls queryBatteryLevel(1) on that instance.
     */
    public static TimerTask pollTask;
    /**
     * Created lazily in startTimer and not cancelled anywhere in this class, so one timer thread
     * serves all later schedules.
     */
    private static Timer timer;

    /**
     * Bluetooth base-UUID form of the Headset profile service class 0x1108. reconnectSocket opens
     * its RFCOMM channel on this service record.
     */
    private static final UUID headsetServiceUuid = java.util.UUID.fromString("00001108-0000-1000-8000-00805f9b34fb");
    /**
     * Standard service-class UUIDs for Hands-Free (0x111E), Audio Sink (0x110B) and A/V Remote
     * Control (0x110E) follow, in the same base-UUID form.
     */
    private static final UUID handsfreeUuid = java.util.UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    private static final UUID a2dpUuid = java.util.UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb");
    private static final UUID remoteControlUuid = java.util.UUID.fromString("0000110e-0000-1000-8000-00805f9b34fb");

    /**
     * Closes a socket that failed to connect, so it is not leaked, and returns null in its place.
     */
    private static BluetoothSocket closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ce) {
            Log.e("QCYScanningService", "socket close() was failed:" + ce.getMessage());
        }
        return null;
    }

    /**
     * reconnect a bluetooth socket.
     *
     * */
    private BluetoothSocket reconnectSocket (BluetoothDevice device, BluetoothHeadset headset) {
        // Null inputs return null, which requestBatteryInfo counts as one failed attempt and
        // retries up to its limit.
        if (device == null || headset == null) return null;

        // On failure the state stays 1, because only a successful connect sets it to 2.
        connectionState = 1;
        try {
            // Drops the headset profile's link to the device through reflection before the socket
            // opens. Any failure here is only logged, and the socket attempt still goes ahead.
            // HeadsetThread.closeConnection reconnects the profile afterwards.
            Method disconnect = headset.getClass().getMethod("disconnect", BluetoothDevice.class);
            Boolean disconnected = (Boolean) disconnect.invoke(headset, device);
            Log.i("QCYScanningService", "disconnect():" + disconnected);
        } catch (IllegalAccessException ie) {
            Log.e("QCYScanningService", "disconnect() was failed:" + ie.getMessage());
        } catch (InvocationTargetException iv) {
            Log.e("QCYScanningService", "disconnect() was failed:" + iv.getMessage());
        } catch (NoSuchMethodException ne) {
            Log.e("QCYScanningService", "disconnect() was failed:" + ne.getMessage());
        } catch (Exception ee) {
            Log.e("QCYScanningService", "disconnect() was failed:" + ee.getMessage());
        }

        BluetoothSocket socket = null;

        try {
            // connect() blocks until the RFCOMM channel opens or fails. A failed socket is closed
            // and null is returned, so the caller's loop tries again.
            socket = device.createRfcommSocketToServiceRecord(headsetServiceUuid);
            socket.connect();
            connectionState = 2;

            Log.i("QCYScanningService", "ret of reconnect():" + socket.isConnected());
        } catch(IOException ee) {
            if (socket!=null) socket=closeSocket(socket);
            Log.e("QCYScanningService", ""+ee.getMessage());
        } catch (Exception ee) {
            if (socket!=null) socket=closeSocket(socket);
            Log.e("QCYScanningService", ""+ee.getMessage());
        }

        return socket;
    }

    /**
     * Opens an RFCOMM socket to the headset and reads its battery level
     * (AT+IPHONEACCEV) in a separate thread.
     */
    private void requestBatteryInfo(final BluetoothHeadset headset, final int source) {
        final DeviceConfig config = DeviceConfig.getInstance();
        final BluetoothDevice device = config.getDevice();

        // A missing headset or device releases the query flag, since no thread will be started to
        // release it.
        if(headset == null) {
            Log.e("QCYScanningService", "Headset profile is null in getBatteryInfoUsingAT()");
            releaseBatteryLock();
            return ;
        }

        if(device == null) {
            Log.e("QCYScanningService", "Bluetooth device is null in getBatteryInfoUsingAT()");
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            releaseBatteryLock();
            return ;
        }

        // If error occurs, reconnect (max:5)
        BluetoothSocket socket = null;
        // Up to five reconnectSocket calls run in a row on the thread that delivered
        // onServiceConnected, and each call disconnects the profile again and blocks on connect.
        // The loop stops at the first non-null socket. Example: failures on tries one and two
        // followed by success on try three make three calls.
        for(int i=0; (socket == null && i < 5); i++) {
            socket = reconnectSocket(device, headset);
        }

        // After five failures the proxy is closed and the flag released here, because
        // HeadsetThread, which would otherwise do both, is never started.
        if(socket == null) {
            Log.e("QCYScanningService", "socket connection was failed");
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            releaseBatteryLock();
            return ;
        }
        // From here HeadsetThread owns the socket, the proxy and the query flag, and its
        // closeConnection closes the first two and releases the flag.
        headsetThread = new HeadsetThread(socket, headset, device, source);
        headsetThread.start();

    }

    /**
     * Asks the adapter for a HEADSET profile proxy and, once it connects, passes it to
     * requestBatteryInfo with the same source. queryBatteryLevel still holds the query flag when
     * it calls this. A null adapter returns without starting anything.
     */
    private void getHeadsetProfile(Context context, final int source) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null) {
            return ;
        }

        // getProfileProxy returns at once, and the listener is called later, so the query
        // continues asynchronously.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.i("QCYScanningService", "onServiceConnected() in get_headset_profile()");
                if (profile == BluetoothProfile.HEADSET) {
                    Log.i("QCYScanningService", "Got a headset successfully");
                    requestBatteryInfo((BluetoothHeadset) proxy, source);

                } else {
                    Log.i("QCYScanningService", "Failed to get a headset: profile:" + profile);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.i("QCYScanningService", "onServiceDisconnected() in get_headset_profile() profile:" + profile);
            }

        }, BluetoothProfile.HEADSET);
    }

    /**
     * Calls BluetoothDevice.isConnected through reflection. A null device and any lookup or call
     * failure all count as not connected, which sends queryBatteryLevel to findConnectedDevice.
     */
    private boolean isDeviceConnected(BluetoothDevice device) {
        if(device == null) return false;

        try {
            Method isConnected = device.getClass().getMethod("isConnected");
            return (Boolean) isConnected.invoke(device);
        } catch (IllegalAccessException ie) {
            Log.e("QCYScanningService", "Error is occured in isConnected():" + ie.getMessage());
        } catch (InvocationTargetException ix) {
            Log.e("QCYScanningService", "Error is occured in isConnected():" + ix.getMessage());
        } catch (NoSuchMethodException ne) {
            Log.e("QCYScanningService", "Error is occured in isConnected():" + ne.getMessage());
        } catch (Exception e) {
            Log.e("QCYScanningService", "Error is occured in isConnected():" + e.getMessage());
        }

        return false;
    }

    /**
     * Maps only exact multiples of ten from 10 to 100 to their bar icons, and every other value to
     * the empty icon. Example: 60 selects st_bar_icon_60, while 55, 0 or -1 select st_bar_icon_0.
     * Levels parsed by HeadsetThread from digits 0 to 9 come out as 10 to 100.
     */
    private static int getBatteryIconResource(int battery_level) {
        switch(battery_level) {
            case 10:
                return R.drawable.st_bar_icon_10;
            case 20:
                return R.drawable.st_bar_icon_20;
            case 30:
                return R.drawable.st_bar_icon_30;
            case 40:
                return R.drawable.st_bar_icon_40;
            case 50:
                return R.drawable.st_bar_icon_50;
            case 60:
                return R.drawable.st_bar_icon_60;
            case 70:
                return R.drawable.st_bar_icon_70;
            case 80:
                return R.drawable.st_bar_icon_80;
            case 90:
                return R.drawable.st_bar_icon_90;
            case 100:
                return R.drawable.st_bar_icon_100;
            default:
                return R.drawable.st_bar_icon_0;
        }
    }

    /**
     * Called only inside the synchronized block in queryBatteryLevel, where the check and the set
     * happen together.
     */
    private void acquireBatteryLock() {
        batteryInfoLocked = true;
        Log.i("QCYScanningService", "acquire getBatteryInfoLock");
    }

    /**
     * Called from requestBatteryInfo's early exits, the retry thread, closeConnection and the
     * exits of queryBatteryLevel. It is a single volatile write, so no lock is taken.
     */
    private void releaseBatteryLock() {
        batteryInfoLocked = false;
        Log.i("QCYScanningService", "release getBatteryInfoLock");
    }

    /**
     * Source codes are 0 default, 1 timer task, 2 broadcast and 3 main view, as the logs name
     * them, and any other value does nothing. Every branch but 0 builds the notification from the
     * level already stored in DeviceConfig, so callers store the level before calling this.
     */
    private void handleSource (int source) {
        switch (source) {
            case 0:
                Log.i("QCYScanningService", "FROM_DEFAULT: show nothing");
                break;
            case 3:
                Log.i("QCYScanningService", "FROM_MAINVIEW: show noti and update MainView");
                if(mainViewReceiver != null) {
                    Log.i("QCYScanningService", "send to mainview");
                    // Result code 1 is sent with no bundle, so the level reaches the main view
                    // only through DeviceConfig.
                    mainViewReceiver.send(1, null);
                }
                showNotification();
                break;
            case 2:
                Log.i("QCYScanningService", "FROM_BROADCAST: show noti and WM");
                showNotification();
                // A new overlay window is built on the static application context for each
                // broadcast-triggered result.
                new DeviceOverlayWindow(appContext).attachView();
                break;
            case 1:
                Log.i("QCYScanningService", "FROM_TIMER_TASK: show noti");
                showNotification();
                break;
        }
    }

    /**
     * Does nothing until DeviceConfig holds a device. The update time counts ten-minute steps:
     * period = 600000 ms × timeout, used both as the first delay and as the repeat interval.
     */
    private void startTimer() {
        if (DeviceConfig.getInstance().getDevice() != null) {
            int timeout = DeviceConfig.getInstance().getBatteryUpdateTime();
            Log.i("QCYScanningService", "set timeout value:" + timeout);

            // A negative setting becomes 1, which is ten minutes.
            if (timeout < 0) {
                Log.i("QCYScanningService", "timeout value < 0, so set default value to 1");
                timeout = 1;
            }

            // Any earlier poll task is cancelled first, so repeated calls leave only one periodic
            // query scheduled from here, on the one timer thread.
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }

            pollTask = new TimerTask() {
                @Override
                public void run() {
                    queryBatteryLevel(1);
                }
            };
            // The timer is reused across calls, so rescheduling only swaps the task.
            if (timer == null) timer = new Timer();
            // A setting of 4 is stretched to 6. Example: timeout 2 gives 1,200,000 ms, which is
            // twenty minutes, while timeout 4 becomes 6 and gives 3,600,000 ms, which is one hour.
            if (timeout == 4) {
                timeout = 6;
            }
            int period = 600000 * timeout;
            timer.schedule(pollTask, period, period);
            Log.i("QCYScanningService", "start Timer Task, period:" + timeout * 10 + "minutes");
        }
    }

    /**
     * Runs only when a device is stored. The audio work is handed to
     * QCYAudioIntentService.startAudioWork with an intent aimed at QCYAudioService, and is skipped
     * when isAudioServiceRunning already finds that service.
     */
    private void startAudioService() {
        if (DeviceConfig.getInstance().getDevice() != null) {
            Intent audioIntent = new Intent(getApplicationContext(), QCYAudioService.class);
            Log.e("QCY", "enqueue audio service");
            if(isAudioServiceRunning()) {
                Log.e("Audio", "service already running");
            } else {
                Log.e("Audio", "new service rising");
                QCYAudioIntentService.startAudioWork(getApplicationContext(), audioIntent);
            }
        }
    }

    /**
     * Reads the stored device's level and passes the source on to handleSource. A missing or
     * disconnected device becomes a findConnectedDevice search, which calls this method again when
     * it finds a match. While another query holds the flag, this returns at once, so a timer tick
     * during a slow AT exchange is dropped.
     */
    public void queryBatteryLevel(int source) {

        // This flag keeps battery queries from overlapping. Each return path below clears it,
        // except an unknown level and the getBatteryLevel lookup failure. The first passes the
        // query on to a retry thread, which clears the flag when it ends. The second passes it on
        // to getHeadsetProfile, and HeadsetThread.closeConnection clears the flag when the AT
        // exchange ends.
        synchronized (this) {
            if (batteryInfoLocked) {
                Log.i("QCYScanningService", "getBatteryInfoLock is True");
                return;
            }
            acquireBatteryLock();
        }

        DeviceConfig config = DeviceConfig.getInstance();
        BluetoothDevice device = config.getDevice();

        if(device == null) {
            Log.e("QCYScanningService", "Device is null, so try to find the connected device");
            // The flag is cleared before findConnectedDevice because that method calls
            // queryBatteryLevel again. A set flag would make that second call return at once.
            releaseBatteryLock();
            findConnectedDevice(source);
            return ;
        }

        if(!isDeviceConnected(device)) {
            Log.e("QCYScanningService", "Device is not connected, so try to find the connected device");
            releaseBatteryLock();
            findConnectedDevice(source);
            return ;
        }

        int battery = -1;
        try {
            // BluetoothDevice.getBatteryLevel is reached through reflection, and on success the
            // value goes straight into DeviceConfig. If the method does not exist, the slower AT
            // path through getHeadsetProfile is used instead.
            Method getBatt = device.getClass().getMethod("getBatteryLevel");
            battery = (Integer) getBatt.invoke(device);

            Log.i("QCYScanningService", "battery = " + battery);
            // A value of -1 means the level is not known yet. The read is retried up to 10 more
            // times, one second apart, on a new thread, so the caller's thread is not blocked.
            // As with the AT exchange, batteryHandler then stores the level and handles the
            // source. If every retry fails, -1 is stored.
            if (battery == -1) {
                new Thread() {
                    @Override
                    public void run() {
                        int battery = -1;
                        int retry_count = 0;
                        try {
                            while(battery == -1) {
                                // retry_count counts reads: the tenth read raises it to 10, and
                                // the next pass breaks, giving at most ten reads over about ten
                                // seconds. The sleep follows every read, so even a success on the
                                // first retry waits one second before it is reported.
                                if(retry_count >= 10) break;

                                Method getBatt = device.getClass().getMethod("getBatteryLevel");
                                battery = (Integer) getBatt.invoke(device);
                                Log.i("QCYScanningService", "[RETRY:" + (++retry_count) + "]battery = " + battery);

                                Thread.sleep(1000L);
                            }
                        } catch (Exception e) {
                            // A failure in the retry thread releases the flag without sending a
                            // message, so the stored level stays as it was.
                            Log.e("QCYScanningService", ""+e.getMessage());
                            releaseBatteryLock();
                            return;
                        }
                        // -1 is still sent after ten failed reads, and showNotification then skips
                        // its notice because the stored level is -1.
                        batteryHandler.obtainMessage(1, battery, source).sendToTarget();
                        releaseBatteryLock();
                    }
                }.start();
                return;
            }

            config.setHeadsetBattery(battery);

        } catch (NoSuchMethodException ne) {
            Log.e("QCYScanningService", "Can not find a method getBatteryLevel():" + ne.getMessage());
            getHeadsetProfile(getApplicationContext(), source);
            return ;
        } catch (IllegalAccessException ie) {
            Log.e("QCYScanningService", ""+ie.getMessage());
            releaseBatteryLock();
            return ;
        } catch (InvocationTargetException ix) {
            Log.e("QCYScanningService", ""+ix.getMessage());
            releaseBatteryLock();
            return ;
        } catch (Exception e) {
            Log.e("QCYScanningService", ""+e.getMessage());
            releaseBatteryLock();
            return ;
        }

        // handleSource runs before the flag is released, so no other query can start while the
        // notification is being built.
        handleSource(source);

        releaseBatteryLock();

    }

    /**
     * Sends a plain broadcast that carries only the action and no extras.
     */
    private void sendActionBroadcast (String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Turns GATT connection changes into ACTION_GATT_CONNECTED and ACTION_GATT_DISCONNECTED
     * broadcasts, while service discovery and characteristic reads are only logged. Other states,
     * such as connecting, send nothing.
     */
    private final BluetoothGattCallback gattCallback = new  BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i("QCYScanningService", "gatt:"+gatt.toString()+"/status:"+status+"/newState"+newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                 sendActionBroadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED");

                Log.i("QCYScanningService", "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("QCYScanningService", "Disconnected from GATT server.");
                sendActionBroadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("QCYScanningService", "onServicesDiscovered received: " + status+"/GATT_SUCCESS");
            } else {
                Log.w("QCYScanningService", "onServicesDiscovered received: " + status);

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.w("QCYScanningService", "onCharacteristicRead():"+status);
        }
    };

    /**
     * Binding is not supported, because the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Sets the static context and the handler that the other methods depend on. Handler() with no
     * Looper binds to the thread that runs onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(DeviceConfig.getInstance().getBatteryLevel()==0) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        }
        appContext = getApplicationContext();
        batteryHandler = new BatteryHandler();
    }


    /**
     * Lists at most 200 running services and matches QCYAudioService by its fully qualified class
     * name written as a literal string, so renaming or moving that class means changing this
     * string too.
     */
    public boolean isAudioServiceRunning() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        int MAX = 200;
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(MAX)) {
            Log.e("Audio", "Runing info = " + service.service.getClassName());
            if (service.service.getClassName().equals("com.lorrolix.android.lorrolix.QCYAudioService")) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The FROM_WHERE extra selects the work: 4 handles a settings change and stops, and any other
     * value queries the battery with that value as the source. A null intent leaves the source at
     * 0.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.i("QCYScanningService", "It starts to onStartCommand()");



        // From API 26 on, the service moves itself to the foreground with a silent channel
        // (IMPORTANCE_NONE) and ongoing notice id 1337. Any failure is logged, and the command
        // goes on.
        if (Build.VERSION.SDK_INT >= 26) {
            Log.i("QCYScanningService", "[over Oreo version] It starts to onStartCommand()");
            try {
                Intent main_notification_intent = new Intent(QCYScanningService.this, MainViewActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(QCYScanningService.this, 0, main_notification_intent, 0);
                String NOTIFICATION_CHANNEL_ID = "QDROID SCANNING SERVICE";
                String channelName = "QDROID SCANNING SERVICE";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher_background)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle("My Awesome App")
                        .setContentText("Doing some work...")
                        .setVibrate(new long[]{0L})
                        .setContentIntent(pendingIntent)
                        .build();
                startForeground(1337, notification);
            }  catch(Exception ee) {
                Log.e("QCYScanningService", "scanning exception");
            }
        }

        int from = 0;

        if(intent != null) {
            from = intent.getIntExtra("FROM_WHERE", 0);
            mainViewReceiver = intent.getParcelableExtra("mainview_handler");

            Log.i("QCYScanningService", "FROM WHERE:"+from);

            // Settings events: 1 reschedules polling with the current update time, and 2 rebuilds
            // or cancels the battery notice from stored values. Neither makes a battery query.
            if(from == 4) {
                int setting_event = intent.getIntExtra("SETTING_WHAT", -1);
                Log.i("QCYScanningService", "SETTING WHAT:"+setting_event);
                if(setting_event == 1) {
                    startTimer();
                } else if (setting_event == 2) {
                    showNotification();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        queryBatteryLevel(from);
        // Only a broadcast start schedules polling here. findConnectedDevice also starts it when
        // it finds a device.
        if(from == 2) {
            startTimer();
        }

        startAudioService();
        // stopSelf is called right after the work is started, while the query, its threads and the
        // timer continue on their own. START_NOT_STICKY keeps the system from recreating the
        // service for them.
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Builds the battery notice from DeviceConfig's stored device and level, and does nothing
     * without a device or with a level of -1. When getBatteryInfo is 1 it posts notification 1339,
     * and otherwise it cancels that id, so turning the setting off removes an existing notice on
     * the next refresh.
     */
    public void showNotification () {
        final DeviceConfig config = DeviceConfig.getInstance();
        BluetoothDevice device = config.getDevice();
        int battery_level = config.getHeadsetBattery();

        if(device == null || battery_level == -1) {
            Log.i("QCYScanningService", "prevent to show notification with invalid info.|connected_device:"+device+"|battery_level:"+battery_level);
            return ;
        }

        Intent main_notification_intent = new Intent(appContext, MainViewActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0,  main_notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The call-time and full-charge texts are derived from the level by MainViewActivity,
        // using the localized hour and minute words.
        String call_time = MainViewActivity.getCallTimeText(battery_level, getString(R.string.hour), getString(R.string.min));
        String full_charging_time = MainViewActivity.getFullChargingTimeText(battery_level, getString(R.string.hour), getString(R.string.min));

        // Define the name and description
        NotificationManager notificationManager;
            String name = "QDROID SERVICE";
        String description = "channel description";

        int importance = NotificationManager.IMPORTANCE_LOW;


// Define a channel ID.
        String CHANNEL_ID = "QDROID SERVICE";
        // Channel creation runs on every call, and creating a channel whose id already exists does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= 26) {

            // Create the channel.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Register the channel with notificationManager.
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        if(DeviceConfig.getInstance().getBatteryInfo()==1) {


            Bitmap large_icon = BitmapFactory.decodeResource(getResources(), R.drawable.lorrolix_icon);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
            // The expanded text ends up as the full-charging line, because the second bigText call
            // replaces the text set by the first.
            Notification notification = notificationBuilder
                    .setContentTitle(getString(R.string.notification_context_battery) + battery_level + "%")
                    .setContentText(getString(R.string.notification_context_calltime) + call_time)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_context_calltime) + call_time)
                            .bigText(getString(R.string.notification_context_fullcharging) + full_charging_time))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(getBatteryIconResource(battery_level))
                    .setLargeIcon(large_icon)
                    .setColor(ContextCompat.getColor(appContext, R.color.colorAccent))
                    .setVibrate(null)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
            notificationManager.notify(1339, notification);
        } else {
            if(notificationManager != null) {
                notificationManager.cancel(1339);
            }
        }

    }

    /**
     * Reads AT data from the RFCOMM socket until a read carries IPHONEACCEV, turns it into a
     * percentage for BatteryHandler, then closes everything. It owns the socket and the proxy
     * passed in by requestBatteryInfo, and it releases the query flag in closeConnection.
     */
    private class HeadsetThread extends Thread {

        private BluetoothSocket socket;
        private BluetoothHeadset headset;
        private BluetoothDevice device;
        private int source;
        private InputStream inputStream;
        private OutputStream outputStream;

        public HeadsetThread (BluetoothSocket socket, BluetoothHeadset headset, BluetoothDevice device, int source) {
            this.socket = socket;
            this.headset = headset;
            this.device = device;
            this.source = source;

            // If getting a stream fails, that stream stays null, and run then closes at once
            // instead of reading.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("QCYScanningService", "tmp sockets not created", e);
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
            connectionState = 2;
        }

        /**
         * Takes the third comma-separated field, adds one and multiplies by ten, and trim strips
         * the CRLF and the added newline. Example: "+IPHONEACCEV: 1,1,5" splits into
         * "+IPHONEACCEV: 1", "1" and "5", which gives (5+1)*10 = 60. Fewer than three fields, or a
         * non-number in that field, sends -1.
         */
        private void parseBattery (String data) {
            Log.e("QCYScanningService", "come in parseBatt:" + data);
            String[] values = data.split(",");
            int battery = -1;
            if(values.length > 2) {
                try {
                    battery = (Integer.parseInt(values[2].trim())+1)*10;
                } catch (NumberFormatException ne) {
                    Log.e("QCYScanningService", "Error is occured in parseBattInfo():" + ne.getMessage());
                }
            }

            Log.i("QCYScanningService", "received msg:" + battery);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = battery;
            msg.arg2 = source;
            // The result is sent to the handler rather than handled here, so the notification work
            // runs on the handler's thread.
            batteryHandler.sendMessage(msg);
        }

        /**
         * Ends the exchange. State 0 stops the read loop, the socket closes, the headset profile
         * is reconnected through reflection to undo the disconnect in reconnectSocket, then the
         * proxy is closed and the query flag released. Each exit path in run calls this at most
         * once.
         */
        public void closeConnection () {
            connectionState = 0;
            try {
                socket.close();
            } catch (IOException io) {
                Log.e("QCYScanningService", "socket close() was failed:"+io.getMessage());
            }
            try {
                Method connect = headset.getClass().getMethod("connect", BluetoothDevice.class);
                Boolean connected = (Boolean) connect.invoke(headset, device);
                Log.i("QCYScanningService", "connect():" + connected);
            } catch (IllegalAccessException ie) {
                Log.e("QCYScanningService", "headset connect() was failed:" + ie.getMessage());
            } catch (InvocationTargetException iv) {
                Log.e("QCYScanningService", "headset connect() was failed:" + iv.getMessage());
            } catch (NoSuchMethodException ne) {
                Log.e("QCYScanningService", "headset connect() was failed:" + ne.getMessage());
            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            Log.i("QCYScanningService", "socket was closed, released headset profile");
            releaseBatteryLock();
        }

        public void writeCommand (String data) {
            try {
                StringBuilder cmd = new StringBuilder();
                cmd.append("\r\n").append(data).append("\r\n"); // AT commands are framed with CRLF
                outputStream.write(cmd.toString().getBytes());

                Log.i("QCYScanningService", "write():" + cmd.toString());
            } catch (IOException e) {
                Log.e("QCYScanningService", "Exception during write", e);
            }
        }


        @Override
        public void run() {
            // 65 bytes leave room for the newline added after a full 64-byte read. Example: a
            // 10-byte read puts 10 at index 10 and decodes 11 bytes.
            byte[] buffer = new byte[65];
            int bytes;
            String recvMsg;

            if (inputStream == null || outputStream == null) {
                Log.e("QCYScanningService", "mmInStream or mmOutStream is null");
                closeConnection();
                return ;
            }

            Log.e("QCYScanningService", "BEGIN mConnectedThread");

            // Keep listening to the InputStream while connected
            while (connectionState == 2) {
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer, 0, buffer.length - 1);
                    if (bytes < 0) {
                        Log.e("QCYScanningService", "end of stream reached");
                        closeConnection();
                        break;
                    }
                    buffer[bytes] = 10;

                    // This decodes only the bytes from this read, with the newline.
                    recvMsg = new String(buffer, 0, bytes + 1);

                    Log.i("QCYScanningService", "recvMsg:" + recvMsg);

                    // Acknowledge every received message.
                    writeCommand("OK");

                    // A read can hold part of a line or several lines. Only a read whose text
                    // contains IPHONEACCEV is parsed, and any other read just gets an OK and is
                    // followed by another read.
                    if(recvMsg.contains("IPHONEACCEV")) {
                        parseBattery(recvMsg);

                        // The battery status has arrived, so close the connection.
                        closeConnection();
                        break;
                    }

                } catch (IOException e) {
                    Log.e("QCYScanningService", ""+e.getMessage());
                    closeConnection();
                    break;
                }
            }


            if (connectionState == 2) {
                closeConnection();
            }
        }


    }

    // Looks up a connected QCY headset and starts the battery query for it.
    public void findConnectedDevice (final int source) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            Log.e("QCYScanningService", "Bluetooth is disabled");
            return;
        }

        int conn_state;

        conn_state = btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);

        // Only a fully disconnected HEADSET profile stops here, while connecting, connected and
        // disconnecting states go on to the proxy lookup.
        if (conn_state == BluetoothHeadset.STATE_DISCONNECTED) {
            Log.e("QCYScanningService", "The status of HEADSET is STATE_DISCONNECTED");
            return;
        }

        btAdapter.getProfileProxy(appContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.i("QCYScanningService", "onServiceConnected() in findConnectedDevice(), profile:" + profile);
                if (profile != BluetoothProfile.HEADSET) return ;

                // The first connected device that isQcyDevice accepts becomes the stored device,
                // with this proxy as the stored headset, and the break ignores later matches. If
                // no device matches, nothing is stored or queried.
                List<BluetoothDevice> devices = ((BluetoothHeadset)proxy).getConnectedDevices();
                for(BluetoothDevice device: devices) {
                    ParcelUuid[] uuids = device.getUuids();
                    // getUuids() is used here only for logging, and is null when none are cached.
                    for (int i = 0; uuids != null && i < uuids.length; i++) {
                        Log.e("QCYScanningService", "[" + i + "] uuid:" + uuids[i].toString());
                    }
                    Log.e("QCYScanningService", "|" + device.getName() + " | " + device.getAddress() + " | " + device.getType());
                    if (QCYBroadcastReceiver.isQcyDevice(device)) {
                        Log.e("QCYScanningService", "found a qcy device:" + device.getName());

                        DeviceConfig config = DeviceConfig.getInstance();
                        config.setDevice(device);
                        config.setHeadset((BluetoothHeadset)proxy);
                        // With the device now stored, the repeated query gets past its null check,
                        // and then polling and the audio service start for that device.
                        queryBatteryLevel(source);
                        startTimer();
                        startAudioService();
                        break;
                    }
                }

            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.i("QCYScanningService", "onServiceDisonnected() in findConnectedDevice()");
            }

        }, BluetoothProfile.HEADSET);
    }
}
