/*
 * Keeps a media session of this app active and marked as playing so that headset media button
 * presses reach it, and shows a foreground battery notification. onStartCommand checks the
 * notification listener permission and the tap mode, then registers for active session changes. It
 * rebuilds the session with initMediaSession and calls playSilence, which plays a short silent
 * clip on a background thread and sets the session to playing. When another app's session becomes
 * active or changes its playback state, handleActiveSessions or PlaybackStateCallback calls
 * playSilence again. Button presses go to SessionTracker and may start a MediaDispatchThread;
 * onDestroy undoes the registrations and reposts the battery notification.
 */
package com.lorrolix.android.lorrolix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QCYAudioService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener, MediaSessionManager.OnActiveSessionsChangedListener{
    /**
     * The MediaDispatchThread last started by the media button callback; onDestroy interrupts it.
     */
    Thread worker = null;
    /**
     * The current session. Each start replaces it, and the playSilence threads read it from the
     * background, which is why they copy it into a local before use.
     */
    MediaSessionCompat mediaSession;
    private static ArrayList<MediaPlayer> players = new ArrayList<>();
    private AudioManager audioManager;
    private static int lastBatteryLevel;
    private static int lastLevel;
    private MediaSessionManager sessionManager = null;
    private ComponentName listenerComponent = null;
    int retryCount = 0;
    MediaPlayer[] playerPool= new MediaPlayer[100];
    /**
     * Releases each silent player when its clip ends. On API 23 and lower it also replaces the
     * media session, at most once per two seconds, because isRestarting blocks further rebuilds
     * until the delayed runnable clears it.
     */
    public class SilenceCompletionListener implements MediaPlayer.OnCompletionListener {
        SilenceCompletionListener(){

        }
        @SuppressLint("WrongConstant")
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.e("Audio",  "Audio Finished");

            if (mediaPlayer != null ) {

                if (mediaSession != null)
                {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    {
                        Log.e("Audio", "Marshmallow");
                        if (!isRestarting)
                        {
                            isRestarting = true;
                            Log.e("Audio", "STOPPED!");
                            releaseMediaSession();
                            initMediaSession();
                            // new Handler() binds to the looper of the thread running this
                            // callback; after 2000 ms it clears isRestarting so that a later
                            // completion can rebuild the session again.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("Audio","START!");
                                    isRestarting = false;
                                }
                            }, 2000);
                        }
                    } else {
                        Log.e("Audio", "Oreo");
                    }

                }

                // Runs whether or not the session exists, so each player created by playSilence
                // plays its clip only once.
                mediaPlayer.release();
            }
        }
    }
    /**
     * True while a session rebuild from SilenceCompletionListener is inside its two second window.
     */
    boolean isRestarting = false;
    /**
     * Set in onStartCommand; handleActiveSessions compares it by substring match to tell this
     * app's session from those of other apps.
     */
    String ownPackage = null;
    public QCYAudioService() {
    }

    /**
     * Only this constructor sets audioManager; the system creates the service through the
     * no-argument constructor.
     */
    public QCYAudioService(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
    /**
     * The latest list from getActiveSessions, also passed to SessionTracker.
     */
    List<MediaController> activeSessions = new ArrayList<>();

    /**
     * Packages that already have playbackCallback registered. A package is enrolled once, so a
     * later session from the same package is not watched.
     */
    private List<String> enrolledPackages = new ArrayList<>();
    /**
     * The controllers built from the enrolled tokens, kept so that onDestroy can unregister the
     * callback from each of them.
     */
    private List<MediaController> playbackControllers = new ArrayList<>();

    MediaController.Callback playbackCallback = new PlaybackStateCallback();
    /**
     * Watches the sessions of other apps: every playback state change there starts another silent
     * clip, which sets this session back to playing.
     */
    class PlaybackStateCallback extends MediaController.Callback
    {
        public PlaybackStateCallback(){

        }
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            super.onPlaybackStateChanged(state);
            Log.e("qcyaudioservice","MediaController Callback : " + state);
            playSilence();
        }
    }
    /**
     * Returns null when there is no device or the battery level is -1, the value
     * QCYBroadcastReceiver stores on disconnect. Otherwise the level drives the title, the texts
     * and the icon. For example, level 80 gives the battery text followed by "80%" and the
     * st_bar_icon_80 small icon.
     */
    private Notification buildNotification()
    {
        DeviceConfig config = DeviceConfig.getInstance();
        if (config.getDevice() == null || config.getHeadsetBattery() == -1) {
            Log.i("qcyaudioservice", "prevent to show notification with invalid info." +
                    "|connected_device:" + config.getDevice() +
                    "|battery_level:" + config.getHeadsetBattery());
            return null;
        }

        Intent notificationIntent = new Intent(this, MainViewActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int level = config.getHeadsetBattery();
        // MainViewActivity derives both the remaining call time and the full charging time from
        // the same level.
        String remainText = MainViewActivity.getCallTimeText(level, getString(R.string.hour), getString(R.string.min));
        String chargingText = MainViewActivity.getFullChargingTimeText(level, getString(R.string.hour), getString(R.string.min));

        NotificationManager mNM;
        NotificationCompat.Builder builder;
        NotificationChannel channel;

        // NotificationChannel exists only from API 26. Creating a channel again with an existing
        // id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNM = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE ) ;
            channel= new NotificationChannel("QDROID SERVICE", "QDROID SERVICE", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("channel description");
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNM.createNotificationChannel(channel);
        }
        else
        {
            mNM = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE ) ;
        }

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lorrolix_icon);

        // The second bigText call replaces the first, so the expanded view shows the charging time
        // while the collapsed text shows the call time. Tapping the notification opens
        // MainViewActivity and dismisses the notification.
        builder = new NotificationCompat.Builder(this, "QDROID SERVICE")
                .setContentTitle(getString(R.string.notification_context_battery) + level + "%")
                .setContentText(getString(R.string.notification_context_calltime) + remainText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_context_calltime) + remainText ).
                        bigText( getString(R.string.notification_context_fullcharging) + chargingText))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(getBatteryIcon(level))
                .setLargeIcon(largeIconBitmap)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setVibrate(null)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        return builder.build();
    }
    /**
     * Shared singleton that receives the top controller, the session list and the recorded key
     * events.
     */
    SessionTracker sessionTracker = SessionTracker.getInstance();
    /**
     * Created on the first start that passes both checks; it announces the time when the handler
     * stored in DeviceConfig receives a message.
     */
    private TtsSpeaker speaker = null;



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the "key_play_beep_sound" preference is missing it defaults to 1, and 1 makes the
        // button callback play a beep.
        SharedPreferences preferences = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        DeviceConfig.getInstance().setPlayBeep(preferences.getInt("key_play_beep_sound", 1));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On O_MR1 and later the channel is created again here with the same low importance, in
        // case buildNotification returned before it could create the channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Log.e("qcyaudioservice", "[Pie, Oreo mr1] create notification channel");
            NotificationChannel audioChannel = new NotificationChannel("QDROID SERVICE", "QDROID SERVICE", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // On O and later a service started with startForegroundService must call startForeground
        // soon. The notification uses id 1339, which onDestroy and QCYBroadcastReceiver also
        // cancel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("qcyaudioservice","[Oreo] AudioService onStartCommand");

            try{
                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.lorrolix_icon);

                Intent notificationIntent = new Intent(this, MainViewActivity.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification = buildNotification();
                // Without device or battery info, any notification already posted under 1339 is
                // cancelled. A minimal ongoing notification with the service title is used
                // instead, so the service can still go to the foreground.
                if (notification == null)
                {
                    Log.e("qcyaudioservice", "notification is null from make_notification()");

                    notificationManager.cancel(1339);
                    notification = new NotificationCompat.Builder(this, "QDROID SERVICE")
                            .setSmallIcon(R.drawable.st_bar_icon_100)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setLargeIcon(icon)
                            .setContentTitle(getString(R.string.service_audio_title))
                            .setContentText(getString(R.string.service_audio_content))
                            .setOngoing(true)
                            .setVibrate(new long[]{0L})
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingIntent)
                            .build();
                }

                startForeground(1339, notification);
            }
            catch(Exception e){
                // Failures while going to the foreground are only logged, so the checks below
                // still run.
                e.printStackTrace();
                Log.e("qcy", "audio exception");
            }
        }

        // The session manager calls below need an enabled notification listener of this app and
        // would throw SecurityException without one. Each early stop still returns START_STICKY.
        if (!isNotificationListenerEnabled())
        {
            Log.e("qcy", "audio permission first");
            stopSelf();
            return START_STICKY;
        }
        // A tap mode of 0 stops the service before any session or listener is created.
        if (DeviceConfig.getInstance().getTapMode() == 0)
        {
            Log.e("Audio", "QCY MODEL : " + DeviceConfig.getInstance().getModelName() + " " + "not set audio tap event");
            stopSelf();
            return START_STICKY;
        }

        DeviceConfig.getInstance().logInfo();
        Log.e("Audio", "AudioService Start!");

        try {
            // The speaker and its handler are created only once; DeviceConfig keeps the handler so
            // other code can trigger the time announcement.
            if (speaker == null) {
                speaker = new TtsSpeaker(this);
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                        Log.e("QCY", "Timer");
                        speaker.announceTime();
                    }
                };
                DeviceConfig.getInstance().setHandler(handler);
            }

            // Names QCYNotificationListener as the enabled listener whenever the session manager
            // is asked for sessions.
            if (listenerComponent == null) {
                listenerComponent = new ComponentName(this, QCYNotificationListener.class);
            }

            // The session listener is added only once per service instance; onDestroy removes it
            // and clears sessionManager.
            if (sessionManager == null) {
                sessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                sessionManager.addOnActiveSessionsChangedListener(this, listenerComponent);
            }
            ownPackage = getPackageName();


            // Each start builds a new session, and the old one is released first.
            releaseMediaSession();
            initMediaSession();

            playSilence();
            // handleIntent passes a media button intent to the new session's callback and does
            // nothing for other intents.
            MediaButtonReceiver.handleIntent(mediaSession, intent);


            return super.onStartCommand(intent, flags, startId);
        }
        catch (SecurityException securityException)
        {
            // A SecurityException, such as one from the session manager, and a
            // NullPointerException both stop the service.
            Log.e("qcy", "security exception");

            stopSelf();
        }
        catch (NullPointerException nullPointerException)
        {
            Log.e("qcy", "Null point exception");

            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tears down in this order: speaker, session, session listener, the callback on each
     * controller, then the worker thread. On O and later stopForeground(false) keeps the
     * notification up. When device info is known, it is then replaced under id 1339 by a freshly
     * built battery notification; otherwise the old one stays.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("qcyaudioservice", "AudioService onDestroy");
        if (speaker != null)
        {
            speaker.shutdown();
        }
        releaseMediaSession();

        if (sessionManager != null)
        {
            sessionManager.removeOnActiveSessionsChangedListener(this);
            sessionManager = null;
        }
        for (MediaController playbackController : playbackControllers)
        {
            playbackController.unregisterCallback(playbackCallback);
        }
        if (worker != null)
        {
            worker.interrupt();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            stopForeground(false);
            Notification notification = buildNotification();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if ( notificationManager != null && notification != null )
            {

                notificationManager.cancel(1339);
                notificationManager.notify(1339, notification);

            }
        }
    }

    /**
     * Publishes a paused state and deactivates the session, then clears its flags, callback and
     * playback stream before releasing it. With no session it does nothing.
     */
    @SuppressLint("WrongConstant")
    private void releaseMediaSession()
    {
        if (mediaSession != null)
        {
            Log.e("Audio", "delete_media_session");

            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PAUSED,0,1)
                    .build());

            mediaSession.setActive(false);

            mediaSession.setFlags(0);
            mediaSession.setCallback(null);

            mediaSession.setPlaybackToLocal(0);

            mediaSession.release();
            mediaSession = null;
        }
    }
    /**
     * Only exact multiples of ten from 10 to 100 have their own icon. Every other value falls back
     * to st_bar_icon_0, so 85 and 0 show the same icon.
     */
    private static int getBatteryIcon(int level)
    {
        int icon = R.drawable.st_bar_icon_0;
        switch (level)
        {
            case 100:
                icon = R.drawable.st_bar_icon_100;
                break;
            case 90:
                icon = R.drawable.st_bar_icon_90;
                break;
            case 80:
                icon = R.drawable.st_bar_icon_80;
                break;
            case 70:
                icon = R.drawable.st_bar_icon_70;
                break;
            case 60:
                icon = R.drawable.st_bar_icon_60;
                break;
            case 50:
                icon = R.drawable.st_bar_icon_50;
                break;
            case 40:
                icon = R.drawable.st_bar_icon_40;
                break;
            case 30:
                icon = R.drawable.st_bar_icon_30;
                break;
            case 20:
                icon = R.drawable.st_bar_icon_20;
                break;
            case 10:
                icon = R.drawable.st_bar_icon_10;
        }
        return icon;
    }
    /**
     * The preference listener interface is implemented, but changes are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Treats the first controller as the top session. If it belongs to another package, it goes to
     * SessionTracker, the full list is fetched again and stored there, and playbackCallback is
     * registered once for each new package. Example: [player app, this app] tracks and enrolls the
     * player app, while [this app, player app] only logs. Empty lists also reach playSilence, but
     * a missing manager or an exception returns before it.
     */
    private void handleActiveSessions(List<MediaController> controllers)
    {
        int i = 0;
        for (MediaController controller : controllers)
        {
            i++;
            Log.e("Audio", "["+i+"]" + controller.getPackageName());
        }
        if (controllers.size() != 0) {
            if (!controllers.get(0).getPackageName().contains(ownPackage)) {
                Log.e("Audio", controllers.get(0).getPackageName() + " is highest");
                sessionTracker.setController(controllers.get(0));
                try {
                    if (sessionManager != null) {
                        // Uses listenerComponent for the permission check; a failure here is
                        // caught below and ends the method.
                        activeSessions = sessionManager.getActiveSessions(listenerComponent);
                        sessionTracker.setControllers(activeSessions);
                        for (MediaController controller : activeSessions) {
                            if (!controller.getPackageName().contains(ownPackage) &&
                                    !enrolledPackages.contains(controller.getPackageName())) {
                                enrolledPackages.add(controller.getPackageName());

                                MediaSession.Token token = controller.getSessionToken();
                                // A new controller built from the token keeps the callback
                                // registration owned by this service.
                                MediaController playbackController = new MediaController(getApplicationContext(), token);
                                playbackController.registerCallback(playbackCallback);
                                playbackControllers.add(playbackController);
                                Log.e("qcy", controller.getPackageName() + " enroll and register callback");
                            } else {
                                Log.e("qcy", controller.getPackageName() + " is already enrolled");
                            }
                        }

                    } else  {
                        Log.e("qcy", "mediasessionmanager exception");
                        return;
                    }
                } catch (Exception e) {
                    Log.e("qcy", "Null Exception audio");
                    e.printStackTrace();
                    return;
                }

            } else {

                Log.e("Audio", "LorroLix already has highest priority");

            }
        } else {
            Log.e("Audio", "???");

        }
        // Reached for an empty list, when this app's session is first, or after enrollment.
        playSilence();
    }
    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers)
    {
        handleActiveSessions(controllers);
    }


    /**
     * Looks for this app among the packages with an enabled notification listener; null entries
     * are skipped.
     */
    private boolean isNotificationListenerEnabled() {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(this);
        String pkgName = getPackageName();
        for (String packageName : packageNames) {
            if (packageName != null) {
                if (packageName.equals(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a new session and installs the button callback. Both callers release the previous
     * session first.
     */
    void initMediaSession()
    {

        Log.e("Audio", "init mediasession called");

        mediaSession = new MediaSessionCompat(this, "AudioExampleSession");

        if (mediaSession == null)
        {
            Log.e("Audio", "media session is null");
            return;
        }
        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                Log.e("Audio", "MediaButton Callback called!");

                final KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (null != ke) {

                    if (ke.getAction() == KeyEvent.ACTION_DOWN) {
                        // The three groups log the same text; the grouping changes nothing else.
                        switch (ke.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_1:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            case KeyEvent.KEYCODE_DPAD_LEFT:

                                Log.e("Audio", "keyevent = " + ke.getAction() + ", code = " + ke.getKeyCode());
                                break;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_3:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:

                                Log.e("Audio", "keyevent = " + ke.getAction() + ", code = " + ke.getKeyCode());
                                break;
                            default:
                                Log.e("Audio", "keyevent = " + ke.getAction() + ", code = " + ke.getKeyCode());
                                break;
                        }
                        sessionTracker.recordKeyEvent(ke);

                        if (DeviceConfig.getInstance().getPlayBeep() == 1)
                        {
                            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep);
                            mp.start();
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();

                                }
                            });
                        }

                    } else {
                        Log.e("Audio", "else case keyevent = " + ke.getAction() + ", code = " + ke.getKeyCode());
                    }


                    if ( sessionTracker.getSingleTapAction() == 0) {
                        sessionTracker.setSingleTapAction(1);
                        worker = new MediaDispatchThread(getApplicationContext());
                        worker.start();
                    }
                }

                return super.onMediaButtonEvent(intent);
            }

            // These transport callbacks only log; all button handling happens in
            // onMediaButtonEvent.
            @Override
            public void onPlay() {
                super.onPlay();
                Log.e("Audio", "onPlay");

            }

            @Override
            public void onPause() {
                super.onPause();
                Log.e("Audio", "onPause");
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.e("Audio", "Next");
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.e("Audio", "Prev");
            }


            @Override
            public void onStop() {
                super.onStop();
                Log.e("Audio", "onStop");
            }


        };


        mediaSession.setCallback(callback);

        // The framework MediaSession flags are passed to the compat session so that it receives
        // media buttons and transport controls.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        // Reports playback as local on the music stream.
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
    }

    /**
     * Each call starts its own thread, so calls can overlap, each with its own player. The session
     * goes to BUFFERING and, if it has not been replaced by the time the player exists, to PLAYING
     * before the clip starts. If there is no session, nothing plays. If MediaPlayer.create returns
     * null, the exception that follows is logged.
     */
    void playSilence()
    {
        new Thread(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {

                try {
                    MediaSessionCompat session = mediaSession;
                    if (session != null)
                    {
                        session.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                                .setState(PlaybackState.STATE_BUFFERING,0,1)
                                .build());
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.slience);
                        mp.setOnCompletionListener(new SilenceCompletionListener());
                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                // An error also releases the player; returning false lets the
                                // completion listener run as well.
                                mediaPlayer.release();
                                return false;
                            }
                        });
                        // mediaSession is checked again because another thread can clear or replace
                        // it while the player is being created.
                        if (mediaSession == session)
                        {
                            session.setPlaybackState(new PlaybackStateCompat.Builder()
                                    .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                                    .setState(PlaybackState.STATE_PLAYING,0,1)
                                    .build());
                            Log.e("Audio", "music start!");
                        }
                        mp.start();
                    }

                } catch (Exception e) {
                    Log.e("Audio", "Media Creation Failed");
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    Log.e("Audio", sw.toString());

                }
            }
        }).start();
    }
}
