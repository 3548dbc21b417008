/*
 * Builds and shows a floating system-overlay card for a headset, filled from the shared
 * DeviceConfig singleton: a model name, an animated model picture, and either a battery icon or a
 * disconnected label, plus an ad when the config's battery level reads 0. The Context constructor
 * builds everything through setupView. attachView then adds the card to the window manager and
 * finishes MainViewActivity's running instance. The first touch on the card tears it down and
 * leaves windowManager null, so the same object cannot be shown again.
 */
package com.lorrolix.android.lorrolix;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class DeviceOverlayWindow {
    private Context context;
    WindowManager windowManager = null;
    View overlayView = null;
    AdView adView = null;

    WindowManager.LayoutParams layoutParams = null;
    AnimationDrawable animation = null;
    ImageView deviceImage, batteryImage;
    TextView deviceNameView, disconnectView;

    /**
     * Leaves every field null, so attachView adds nothing to the screen, though it still finishes
     * MainViewActivity if one is running.
     */
    public DeviceOverlayWindow() {
    }

    public DeviceOverlayWindow(Context context) {
        this.context = context;
        setupView();
    }

    /**
     * Maps the config's model code to a display string: codes 1, 2 and 3 have their own names, and
     * every other code falls through the switch to the generic name.
     */
    private String getModelName(int model) {
        Log.i("QCYWindowManager", "get_model_name(" + model + ") in WM");
        switch (model) {
            case 1:
                return context.getString(R.string.global_model_qy);
            case 2:
                return context.getString(R.string.global_model_t1_pro);
            case 3:
                return context.getString(R.string.global_model_t1);
        }
        return context.getString(R.string.global_model_etc);
    }

    /**
     * Picks the animated picture for model codes 1 to 3, taking the white variant only when the
     * theme setting is 2. Any other model code returns 0, which leaves the image with no drawable
     * in setupView.
     */
    private int getModelDrawable(int model) {
        int themeSetting = DeviceConfig.getInstance().getThemeSetting();
        int id = 0;
        switch (model) {
            case 1:
                if (themeSetting == 2)
                    id = R.drawable.qy_pro_anim_white;
                else
                    id = R.drawable.qy_pro_anim;
                break;

            case 2:
                if (themeSetting == 2)
                    id = R.drawable.t1_pro_anim_white;
                else
                    id = R.drawable.t1_pro_anim;
                break;

            case 3:
                if (themeSetting == 2)
                    id = R.drawable.t1_anim_white;
                else
                    id = R.drawable.t1_anim;
                break;
        }
        return id;
    }

    private void setupView() {

        DeviceConfig config = DeviceConfig.getInstance();

        int type = 0;

        // TYPE_SYSTEM_ALERT cannot be used by apps from Android O on, where
        // TYPE_APPLICATION_OVERLAY takes its place.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // FLAG_WATCH_OUTSIDE_TOUCH also delivers ACTION_OUTSIDE events for touches beyond the
        // window, which touchListener handles like any other touch.
        layoutParams = new WindowManager.LayoutParams(
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // The same battery-level-0 condition that loads the ad below makes the card 300dp tall
        // instead of 260dp. applyDimension converts dp to pixels, so 300dp at density 2.0 gives
        // 600px, and the cast truncates any fraction.
        if (DeviceConfig.getInstance().getBatteryLevel() == 0)
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());
        else
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, context.getResources().getDisplayMetrics());
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 340, context.getResources().getDisplayMetrics());
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Inflated with no parent, so the layout root's own size attributes are not applied and
        // the window's layoutParams decide the size.
        overlayView = inflater.inflate(R.layout.activity_window, null);
        adView = overlayView.findViewById(R.id.adView);

        // The ad is requested only when the config's battery level is 0; otherwise adView stays
        // unloaded.
        if (DeviceConfig.getInstance().getBatteryLevel() == 0) {
            AdRequest ad = new AdRequest.Builder().build();
            adView.loadAd(ad);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.e("QCY", "LOADED");
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("QCY","Failed = " + errorCode);
                    super.onAdFailedToLoad(errorCode);
                }
            });
        }

        // Attached before the card is shown, so the first touch of any kind removes it.
        overlayView.setOnTouchListener(touchListener);

        deviceImage = overlayView.findViewById(R.id.qcy_image);
        batteryImage = overlayView.findViewById(R.id.qcy_battery);
        deviceNameView = overlayView.findViewById(R.id.qcy_device_name);
        disconnectView = overlayView.findViewById(R.id.qcy_wm_discon_view);

        // The model drawable is expected to be an AnimationDrawable. With id 0 there is no
        // drawable, getDrawable returns null, and only the failure is logged.
        deviceImage.setImageResource(getModelDrawable(config.getModel()));
        animation = (AnimationDrawable) deviceImage.getDrawable();
        if (animation != null)
            animation.start();
        else
            Log.e("QCYWindowManager", "Animation failed");

        deviceNameView.setText(getModelName(config.getModel()));
        // A result of 0 means there is no matching battery icon. The icon is then hidden with
        // GONE, which frees its space, and the disconnected label is shown instead.
        int iconResource = getBatteryIconRes();
        if (iconResource == 0) {
            batteryImage.setVisibility(View.GONE);
            disconnectView.setVisibility(View.VISIBLE);
        } else {
            batteryImage.setImageResource(iconResource);
        }
    }

    /**
     * Maps the headset battery percentage to an icon: only exact multiples of ten from 10 to 100
     * have icons. Each listed case returns inside its if chain, so the fall-through between groups
     * is never reached. -1, 0 and any other value, such as 45 or 101, return 0.
     */
    private int getBatteryIconRes() {
        int battery = DeviceConfig.getInstance().getHeadsetBattery();
        switch (battery) {
            case -1:
            case 0:
                Log.e("QCYWindowManager", "Battery level is -1, which is status of DISCONNECTED");
                return 0;
            case 10:
            case 20:
            case 30:
                if (battery == 10) {
                    return R.drawable.bat_10_text;
                } else if (battery == 20) {
                    return R.drawable.bat_20_text;
                } else if (battery == 30) {
                    return R.drawable.bat_30_text;
                }
            case 40:
            case 50:
            case 60:
            case 70:
                if (battery == 40) {
                    return R.drawable.bat_40_text;
                } else if (battery == 50) {
                    return R.drawable.bat_50_text;
                } else if (battery == 60) {
                    return R.drawable.bat_60_text;
                } else if (battery == 70) {
                    return R.drawable.bat_70_text;
                }
            case 80:
            case 90:
            case 100:
                if (battery == 80) {
                    return R.drawable.bat_80_text;
                } else if (battery == 90) {
                    return R.drawable.bat_90_text;
                } else if (battery == 100) {
                    return R.drawable.bat_100_text;
                }
            default:
                return 0;
        }
    }

    /**
     * Shows the card only when setupView has filled all three window fields, then finishes a
     * running MainViewActivity. If addView throws, as on a second call or without overlay
     * permission, the catch logs it and the activity is not finished.
     */
    public void attachView() {
        // Add the view to the window.
        try {

            if (windowManager != null && overlayView != null && layoutParams != null) {
                windowManager.addView(overlayView, layoutParams);
            }

            MainViewActivity mainViewActivity = MainViewActivity.instance;
            // An activity that is already finishing is only logged, so finish is not called twice.
            if (mainViewActivity != null && mainViewActivity.isFinishing()) {
                Log.e("Podsmaster", "FINISHING");
            } else if (mainViewActivity != null && !mainViewActivity.isFinishing()) {
                Log.e("Podsmaster", "Not Finishing");
                mainViewActivity.finish();
            }


        } catch (Exception e) {
            Log.e("Podsmaster", "badtokenexception:" + e.getMessage());
        }
    }

    /**
     * Runs on any touch event and tears the card down for good: it destroys the ad, removes the
     * view if it is attached, and nulls the fields. windowManager is left null, so later
     * attachView calls add nothing. Returning false leaves the event unconsumed.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }


            if (windowManager != null) {

                // isAttachedToWindow guards removeView, which throws for a view the window manager
                // does not hold. The image is cleared first so its animation drawable is dropped
                // before the view goes.
                if (overlayView != null && overlayView.isAttachedToWindow()) {
                    Log.e("QCY","Touch");
                    animation = null;
                    deviceImage.setImageDrawable(null);
                    deviceImage.setBackground(null);
                    deviceImage = null;
                    windowManager.removeView(overlayView);
                    overlayView = null;
                }

                windowManager = null;
            }
            // Only a request after the references are dropped; the runtime may ignore it.
            System.gc();
            return false;
        }
    };
}
