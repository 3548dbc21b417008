/*
 * Checks DeviceOverlayWindow against the DeviceConfig values set just before building it. The
 * model and theme pick the device animation and name. A battery of 55, which is not a multiple of
 * ten, hides the battery image and shows the disconnected view. Attaching finishes an open
 * MainViewActivity and adds a view that one touch removes.
 */
package com.lorrolix.android.lorrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceOverlayWindowTest extends AppTestBase {

    /**
     * The values are set before the constructor, so each call builds a window for the given model,
     * theme and battery.
     */
    private DeviceOverlayWindow show(int model, int theme, int battery) {
        DeviceConfig config = DeviceConfig.getInstance();
        config.setModel(model);
        config.setThemeSetting(theme);
        config.setHeadsetBattery(battery);
        return new DeviceOverlayWindow(app);
    }

    /**
     * Fails unless the image is an AnimationDrawable, then returns the drawable resource it was
     * inflated from.
     */
    private int animation(DeviceOverlayWindow window) {
        assertTrue(window.deviceImage.getDrawable() instanceof AnimationDrawable);
        return shadowOf(window.deviceImage.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void modelAndThemePickTheAnimationAndName() {
        DeviceOverlayWindow window = show(1, 0, 60);
        assertEquals(R.drawable.qy_pro_anim, animation(window));
        assertEquals("QY", window.deviceNameView.getText().toString());
        // Theme 2 selects the white variant for model 2.
        assertEquals(R.drawable.t1_pro_anim_white, animation(show(2, 2, 60)));
        window = show(3, 1, 60);
        assertEquals(R.drawable.t1_anim, animation(window));
        assertEquals("T1", window.deviceNameView.getText().toString());
        assertEquals(View.VISIBLE, window.batteryImage.getVisibility());
        assertEquals(View.GONE, window.disconnectView.getVisibility());
    }

    @Test
    public void levelOffTheTenStepsShowsDisconnected() {
        DeviceOverlayWindow window = show(2, 0, 55);
        assertEquals(View.GONE, window.batteryImage.getVisibility());
        assertEquals(View.VISIBLE, window.disconnectView.getVisibility());
    }

    @Test
    public void attachFinishesTheMainViewAndATouchRemovesTheWindow() {
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        DeviceOverlayWindow window = show(2, 0, 60);
        window.attachView();
        // Lets any posted work, such as finishing the activity, run before the checks.
        idle();
        assertTrue(main.isFinishing());
        View overlay = window.overlayView;
        assertTrue(overlays().contains(overlay));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) is enough to take the overlay off the window manager.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(overlays().contains(overlay));
    }
}
