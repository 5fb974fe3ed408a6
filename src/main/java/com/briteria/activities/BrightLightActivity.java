package com.briteria.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import app.core.alarm.AlarmOutputs;

import com.briteria.R;
import com.briteria.receivers.AlarmReceiver;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The bright-light output of a ringing alarm, started by the ringing notification's full-screen
 * intent. Shows the chosen image ("image", a "title:::path" selection) full screen over the lock
 * screen, and raises the window's own brightness from dark to "brightness" percent over "fadeIn"
 * seconds. Closes after "duration" seconds (0 or 9999 = not limited) or when the alarm is
 * stopped (AlarmOutputs.stopAll()). The system brightness and its mode are not touched.
 */
public class BrightLightActivity extends Activity {
    public ImageView imageView = null;
    public final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bright_light);
        imageView = findViewById(R.id.ivBrightLight);

        // loaded as MainActivity loads its background: cropped to the screen
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Picasso.with(this)
                .load(new File(AlarmReceiver.pathOf(getIntent().getStringExtra("image"))))
                .resize(metrics.widthPixels, metrics.heightPixels)
                .centerCrop()
                .into(imageView);

        // one brightness step per second
        final int fadeIn = getIntent().getIntExtra("fadeIn", 0);
        final float target = Math.max(1, Math.min(100, getIntent().getIntExtra("brightness", 100))) / 100f;
        handler.post(new Runnable() {
            int step = 0;

            @Override
            public void run() {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.screenBrightness = fadeIn > 0 ? Math.max(0.01f, target * step / fadeIn) : target;
                getWindow().setAttributes(attributes);
                if (step++ < fadeIn) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
        int duration = getIntent().getIntExtra("duration", 0);
        if (duration > 0 && duration != 9999) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, duration * 1000L);
        }
        AlarmOutputs.brightLight = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (AlarmOutputs.brightLight == this) {
            AlarmOutputs.brightLight = null;
        }
    }
}
