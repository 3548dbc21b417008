package com.lorrolix.android.lorrolix;

import android.media.session.MediaController;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media sessions of other apps and the headset presses that this app's session took
 * from them. Presses are recorded on the main thread and taken on the dispatch thread.
 */
public class SessionTracker {
    /**
     * The tests clear this field by reflection under the name "instance".
     */
    private static SessionTracker instance = null;

    private MediaController controller = null;
    /**
     * May be null after setControllers(null); getTopController allows for that.
     */
    private List<MediaController> controllers = new ArrayList<>();
    private final List<KeyEvent> keyEvents = new ArrayList<>();
    // 0 idle, 1 while a dispatch is pending.
    private int singleTapAction = 0;

    public static synchronized SessionTracker getInstance() {
        if (instance == null) {
            instance = new SessionTracker();
        }
        return instance;
    }

    public synchronized void setController(MediaController controller) {
        this.controller = controller;
    }

    public synchronized void setControllers(List<MediaController> controllers) {
        // Keeps the caller's list itself, not a copy.
        this.controllers = controllers;
    }

    /** The app that was on top: the tracked controller, else the first active one. */
    public synchronized MediaController getTopController() {
        // The tracked controller wins. Without it, the first listed session is used. Returns null
        // if there is neither.
        if (controller == null && controllers != null && !controllers.isEmpty()) {
            return controllers.get(0);
        }
        return controller;
    }

    public synchronized void recordKeyEvent(KeyEvent keyEvent) {
        keyEvents.add(keyEvent);
    }

    /** Returns the recorded presses and forgets them. */
    public synchronized List<KeyEvent> takeKeyEvents() {
        // Copying and clearing under one lock means a press recorded at the same moment lands in
        // this batch or the next, never both and never lost.
        List<KeyEvent> taken = new ArrayList<>(keyEvents);
        keyEvents.clear();
        return taken;
    }

    public synchronized int getSingleTapAction() {
        return singleTapAction;
    }

    public synchronized void setSingleTapAction(int singleTapAction) {
        this.singleTapAction = singleTapAction;
    }
}
