package com.lorrolix.android.lorrolix;

import android.app.Notification;
import android.app.Service;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

/**
 * The app's start, not a test: the phone's part (AppTestBase: Bluetooth, a connected headset, the
 * user's settings), the broadcasts Android sends on connect, each service the app asks for, then
 * what a user would see. Run it with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {

    /**
     * Only prints, with no asserts, so it fails only when something throws.
     */
    @Test
    public void start() throws Exception {
        connect();
        // Drains every service that the connect broadcasts queued, including services those
        // services start.
        List<Service> services = runServices();
        for (Service service : services) {
            System.out.println("service started: " + service.getClass().getSimpleName());
        }
        Notification notification = notification();
        // 1339 is the notification id the app posts under. "none" means nothing was posted.
        System.out.println("notification 1339: " + (notification == null ? "none" : title(notification)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        for (View overlay : overlays()) {
            TextView name = overlay.findViewById(R.id.qcy_device_name);
            TextView disconnected = overlay.findViewById(R.id.qcy_wm_discon_view);
            // Prints the disconnected text when it is visible, otherwise "battery shown".
            System.out.println("overlay: " + name.getText() + " | "
                    + (disconnected.getVisibility() == View.VISIBLE ? disconnected.getText() : "battery shown"));
        }
        QCYAudioService audio = find(services, QCYAudioService.class);
        // audio is null if the app never asked for QCYAudioService.
        System.out.println("media session active: " + (audio != null && isActive(audio.mediaSession)));
    }
}
