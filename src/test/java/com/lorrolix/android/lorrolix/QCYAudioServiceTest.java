/*
 * Runs QCYAudioService under Robolectric with a shadow that records key events sent to other apps'
 * MediaControllers. The service must stop itself without listener access or with tap mode off, and
 * otherwise run in the foreground with an active session and a low-importance channel. Outside
 * packages are enrolled once each. One press must reach the top player as a down-and-up pair, and
 * two presses must make the speaker say a time as hh:mm.
 */
package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs the recording shadow for every MediaController built in these tests.
 */
@Config(shadows = QCYAudioServiceTest.RecordingShadow.class)
public class QCYAudioServiceTest extends AppTestBase {

    /** Records the presses handed on to an outside player's controller. */
    @Implements(MediaController.class)
    public static class RecordingShadow extends ShadowMediaController {
        final List<KeyEvent> events = new ArrayList<>();

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            events.add(keyEvent);
            return true;
        }
    }

    private MediaController player(String packageName) {
        // Each call builds a new session and controller, so two players with the same package are
        // distinct objects.
        MediaController player = new MediaController(app, new MediaSession(app, packageName).getSessionToken());
        shadowOf(player).setPackageName(packageName);
        return player;
    }

    private ServiceController<QCYAudioService> controller;

    private QCYAudioService start() {
        // The phone can play the app's clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Loads "pref" into DeviceConfig as the screen would, so a tap-mode value written just
        // before takes effect.
        MainViewActivity.loadPreferences(app.getSharedPreferences("pref", Context.MODE_PRIVATE));
        // The ServiceController is kept so a test can destroy the service later.
        controller = Robolectric.buildService(QCYAudioService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void press(QCYAudioService service) {
        // Feeds one ACTION_DOWN play/pause through MediaButtonReceiver into the service's session,
        // as a headset button would.
        MediaButtonReceiver.handleIntent(service.mediaSession, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    }

    @Test
    public void stopsWithoutListenerAccessOrTapMode() throws Exception {
        // An empty listener list means no access, so the service must stop itself.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        assertTrue(shadowOf(start()).isStoppedBySelf());

        // Restores access in the package/class form, so only tap mode 0 causes the next stop.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + QCYNotificationListener.class.getName());
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("key_tap_mode", 0).commit();
        QCYAudioService service = start();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After stopping for tap mode 0, the session stays inactive.
        assertFalse(isActive(service.mediaSession));
    }

    @Test
    public void runsInTheForegroundWithAnActiveSession() throws Exception {
        QCYAudioService service = start();
        assertEquals("Headset buttons", title(shadowOf(service).getLastForegroundNotification()));
        assertTrue(isActive(service.mediaSession));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's channel "QDROID SERVICE" must exist at low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("QDROID SERVICE").getImportance());

        DeviceConfig.getInstance().setDevice(device);
        DeviceConfig.getInstance().setHeadsetBattery(60);
        // A second start after setting the device and level 60 changes the title to the battery
        // text.
        service = start();
        assertEquals("Battery: 60%", title(shadowOf(service).getLastForegroundNotification()));

        manager.cancelAll();
        controller.destroy();
        // Notification 1339 was cancelled just before, so destroying the service is what posts the
        // battery title again.
        assertEquals("Battery: 60%", title(notification()));
    }

    @Test
    public void outsidePackagesGetOneCallbackEach() throws Exception {
        QCYAudioService service = start();
        MediaController player = player("com.example.player");
        List<MediaController> sessions = Arrays.asList(player, player("com.example.player"),
                player("com.example.radio"), player(app.getPackageName()));
        for (MediaController session : sessions) {
            shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(session);
        }
        service.onActiveSessionsChanged(sessions);
        service.onActiveSessionsChanged(sessions);
        // After two calls with a duplicate package and the app's own package, each outside package
        // is listed once, in first-seen order, and the app's own package is left out.
        assertEquals(Arrays.asList("com.example.player", "com.example.radio"), get(service, "enrolledPackages"));
        assertEquals(player, SessionTracker.getInstance().getTopController());
    }

    @Test
    public void onePressGoesToThePlayerOnTop() throws Exception {
        QCYAudioService service = start();
        MediaController player = player("com.example.player");
        service.onActiveSessionsChanged(Arrays.asList(player));
        press(service);
        // The press stays pending (1) until the worker thread handles it after its wait.
        assertEquals(1, SessionTracker.getInstance().getSingleTapAction());
        // Waits up to 5 seconds for the worker thread to finish.
        service.worker.join(5000);

        List<KeyEvent> events = ((RecordingShadow) Shadow.extract(player)).events;
        assertEquals(2, events.size());
        assertEquals(KeyEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, events.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, events.get(1).getKeyCode());
        // The worker sets the pending flag back to 0 when it ends.
        assertEquals(0, SessionTracker.getInstance().getSingleTapAction());
    }

    @Test
    public void twoPressesAnnounceTheTime() throws Exception {
        QCYAudioService service = start();
        press(service);
        // The second press falls inside the same wait, so the worker sees two presses.
        press(service);
        service.worker.join(5000);
        // The announcement reaches DeviceConfig's handler as a message, so idle runs it on the
        // main looper.
        idle();
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertNotNull(spoken);
        // The spoken text must be two digits, a colon and two digits, such as 09:05.
        assertTrue(spoken, spoken.matches("\\d\\d:\\d\\d"));

        // A speaker made without a context has no engine: it says nothing, and does not crash.
        new TtsSpeaker().announceTime();
        new TtsSpeaker().shutdown();
    }
}
