package com.lorrolix.android.lorrolix;

import android.content.Context;
import android.media.session.MediaController;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

/**
 * Waits a short tap window so a second press can come, then hands one press on to the app that
 * was on top, or asks DeviceConfig's handler to announce the time for two or more.
 */
public class MediaDispatchThread extends Thread {
    /**
     * Presses recorded within this many milliseconds after the thread starts count as one gesture.
     */
    static final long TAP_WINDOW_MS = 500L;

    private final Context context;

    public MediaDispatchThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SessionTracker tracker = SessionTracker.getInstance();
        try {
            // Sleeps first and only then takes the presses, so every press in the window is
            // counted. Zero presses do nothing.
            Thread.sleep(TAP_WINDOW_MS);
            List<KeyEvent> presses = tracker.takeKeyEvents();
            Log.i("MediaDispatchThread", "presses:" + presses.size() + " in " + context.getPackageName());
            // A single press is replayed to the top controller. With no controller, it is dropped.
            if (presses.size() == 1) {
                MediaController controller = tracker.getTopController();
                if (controller != null) {
                    int keyCode = presses.get(0).getKeyCode();
                    // A full down-and-up pair is sent, because one recorded event alone is not a
                    // complete press.
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
            } else if (presses.size() > 1) {
                Handler handler = DeviceConfig.getInstance().getHandler();
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        } catch (InterruptedException e) {
            Log.i("MediaDispatchThread", "interrupted");
        } finally {
            // In finally, so the pending flag returns to 0 even when the thread is interrupted.
            tracker.setSingleTapAction(0);
        }
    }
}
