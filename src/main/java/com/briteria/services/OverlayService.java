/*
 * Shows a full-screen, see-through overlay window built from the overlay layout. Its root
 * background's alpha dims the screen, and a child layout tints it red. onCreate adds the window,
 * or sends the user to the overlay permission screen, and then puts the service in the foreground.
 * Each start command applies the "alpha" and "redfilterValue" extras to those views and sets
 * SleepState.overlayActive to true. onDestroy clears that flag and removes the window.
 */
package com.briteria.services;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.MainActivity;

public class OverlayService extends Service {

    /**
     * Holds the last dimming level from the "alpha" extra. It persists between start commands, so
     * a later command that carries only redfilterValue still uses it. Drawable.setAlpha reads it
     * on a 0 (fully transparent) to 255 (opaque) scale.
     */
    public int alpha = 0;
    public int redFilterValue = 0;
    public WindowManager windowManager = null;
    public View overlayView = null;
    public LinearLayout redFilterLayout = null;

    /**
     * onCreate
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Registers this instance with MainActivity before any window work, so the registration
        // happens even when no view is added.
        MainActivity.setOverlayService(this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        overlayView = View.inflate(this, R.layout.overlay, null);
        // Looked up once here; onStartCommand checks it for null before tinting.
        redFilterLayout = overlayView.findViewById(R.id.llRedfilter);

        WindowManager.LayoutParams layoutParams;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                // NOT_TOUCHABLE and NOT_FOCUSABLE let touches and key events reach the windows
                // beneath. TRANSLUCENT keeps the alpha channel. From API 26, app overlays must use
                // TYPE_APPLICATION_OVERLAY.
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                try {
                    // The exception is swallowed so that the service still reaches startForeground
                    // below.
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No view is added in this branch. Permission is checked only in onCreate, so the
                // overlay appears only after a later onCreate. NEW_TASK is required because the
                // activity is started from a service context.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // No runtime grant is checked on these API levels. Below KitKat, no window is added at
            // all.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            windowManager.addView(overlayView, layoutParams);
        }

        // Runs in every branch, so the service goes foreground even when no view was added.
        showForegroundNotification();

    }

    /**
     * showForegroundNotification
     */
    public void showForegroundNotification() {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "BRITERIA_MAIN_CHANNEL");

        mBuilder.setSmallIcon(R.drawable.icon_eye);

        mBuilder.setContentTitle(getBaseContext().getResources().getString(R.string.str_night_mode));
        mBuilder.setContentText(getBaseContext().getResources().getString(R.string.str_night_mode_off));
        mBuilder.setOngoing(true);

        Intent tapIntent = new Intent(getBaseContext(), MainActivity.class);
        tapIntent.putExtra("eye", 1);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 103 differs from the 234 used by WakefulnessService, so the two tap
        // PendingIntents do not replace each other.
        PendingIntent pendingIntentTap = PendingIntent.getActivity(getBaseContext(), 103, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pendingIntentTap);

        Notification notification = mBuilder.build();
        // onStartCommand calls this again. Reusing id 144 replaces the same notification instead
        // of adding another.
        startForeground(144, notification);

    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        SleepState.getInstance().overlayActive = false;

        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2);

        if (overlayView != null) {
            try {
                // removeView throws IllegalArgumentException for a view that was never added,
                // which happens in the permission branch and below KitKat.
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Alpha is read before the red filter so that a new alpha applies to the tint computed in
        // the same command.
        if(intent != null && intent.hasExtra("alpha")) {
            alpha = intent.getIntExtra("alpha", 0);
        }

        if(intent != null && intent.hasExtra("redfilterValue")) {
            redFilterValue = intent.getIntExtra("redfilterValue", 0);
            if(redFilterLayout != null) {
                // #AARRGGBB: the filter's alpha channel is derived from its strength, the color is pure red
                String hex = Integer.toString((int) Math.floor((350 - alpha) / 400.0f * redFilterValue), 16);
                // Example: alpha 150 and redfilterValue 100 give (350-150)/400*100 = 50, which is
                // hex "32", so the color is #32FF0000. A one-digit result such as 10 ("a") is
                // padded to "0a" and upper-cased to #0AFF0000.
                String redFilterColor = "#" + (hex.length() == 1 ? "0" + hex : hex) + "FF0000";
                redFilterLayout.setBackgroundColor(Color.parseColor(redFilterColor.toUpperCase()));
            }
        }

        // Applied on every start, even without an alpha extra. It depends on onCreate having
        // inflated overlayView.
        overlayView.getBackground().setAlpha(alpha);

        // This shared flag is cleared again in onDestroy.
        SleepState.getInstance().overlayActive = true;

        showForegroundNotification();

        return START_STICKY;
    }
}
