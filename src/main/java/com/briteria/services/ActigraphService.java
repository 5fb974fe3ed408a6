package com.briteria.services;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import app.core.model.NapRecord;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Actigraph: counts the movements of the phone (accelerometer) per minute.
 * Mode "sleepTracking": the counts go into the running nap's points.
 * Mode "autoTracking": waits for a still spell, then starts MainActivity with "autoTrackingHit".
 */
public class ActigraphService extends Service implements SensorEventListener {

    public static final int NOTIFICATION_ID = 1337;

    /**
     * Acceleration off gravity (m/s^2) above which the phone counts as moving.
     */
    public static final float MOVEMENT_THRESHOLD = 0.6f;
    /**
     * A minute with at most this many movements is still.
     */
    public static final int STILL_COUNT = 1;
    /**
     * Still minutes in a row that make a sleep onset (auto tracking), and the least sleep before
     * a wake-up is looked for (off tracking).
     */
    public static final int STILL_MINUTES = 20;
    /**
     * A minute with at least this many movements is awake.
     */
    public static final int AWAKE_COUNT = 10;
    /**
     * Count written for a minute with the screen on.
     */
    public static final int SCREEN_ON_COUNT = 30;
    /**
     * Awake minutes in a row that make a wake-up (off tracking).
     */
    public static final int WAKE_MINUTES = 3;

    public SharedPreferences prefs = null;
    public SensorManager sensorManager = null;
    public Sensor accelerometer = null;
    public Handler minuteHandler = null;
    public Runnable minuteRunnable = null;

    public String mode = "sleepTracking";

    // movements counted in the running minute
    public int movementCount = 0;
    public boolean moving = false;

    public int stillMinutes = 0;
    public int awakeMinutes = 0;
    public boolean wakeReported = false;

    public MediaRecorder recorder = null;
    public String audioPath = null;

    /**
     * onCreate
     */
    @Override
    public void onCreate() {

        super.onCreate();

        prefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);

        minuteHandler = new Handler();
        minuteRunnable = new Runnable() {
            @Override
            public void run() {
                onMinute();
                minuteHandler.postDelayed(this, 60000);
            }
        };

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        minuteHandler.postDelayed(minuteRunnable, 60000);
    }

    /**
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent: go on with what the state says.
        if (intent != null && intent.hasExtra("mode")) {
            mode = intent.getStringExtra("mode");
        }
        else if (SleepState.getInstance().isSleeping) {
            mode = "sleepTracking";
        }
        else if (prefs.getBoolean("autoTracking", false)) {
            mode = "autoTracking";
        }
        else {
            stopSelf();
            return START_NOT_STICKY;
        }

        stillMinutes = 0;
        awakeMinutes = 0;
        wakeReported = false;

        if (mode.equals("autoTracking")) {
            SleepState.getInstance().autoTrackingActive = true;
            stopRecording();
        }
        else if (prefs.getBoolean("sleepAudio", false) && recorder == null) {
            startRecording();
        }

        showForegroundNotification();

        return START_STICKY;
    }

    /**
     * showForegroundNotification
     */
    public void showForegroundNotification() {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "BRITERIA_MAIN_CHANNEL");

        mBuilder.setSmallIcon(R.drawable.sleep_ic_notification);
        mBuilder.setContentTitle(getResources().getString(R.string.sleep_notification_title));
        mBuilder.setContentText(getResources().getString(mode.equals("autoTracking")
                ? R.string.sleep_notification_auto : R.string.sleep_notification_sleeping));
        mBuilder.setOngoing(true);

        Intent tapIntent = new Intent(getBaseContext(), MainActivity.class);
        tapIntent.putExtra("tab", 0);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntentTap = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntentTap);

        Notification notification = mBuilder.build();

        // From 14 on, the service types in use are named (manifest: health|microphone).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                    | (recorder != null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
        }
        else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * onSensorChanged
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            onAcceleration((float) Math.sqrt(x * x + y * y + z * z));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * One accelerometer reading (magnitude in m/s^2). A movement is counted each time the
     * acceleration leaves the still band around gravity. Returns the running minute's count.
     */
    public int onAcceleration(float magnitude) {
        boolean moved = Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > MOVEMENT_THRESHOLD;
        if (moved && !moving) {
            movementCount++;
        }
        moving = moved;
        return movementCount;
    }

    /**
     * Closes the running minute: its count goes to the nap (sleep) or to the still spell (auto).
     */
    public void onMinute() {
        int count = movementCount;
        movementCount = 0;

        SleepState state = SleepState.getInstance();

        if (state.isSleeping && state.naps.size() > 0) {
            NapRecord nap = state.naps.get(0);
            if (nap.points == null) {
                nap.points = new ArrayList<Integer>();
            }

            // the screen on means the sleeper is up
            if (!state.screenOff) {
                count = Math.max(count, SCREEN_ON_COUNT);
            }
            nap.points.add(count);

            // tracked minutes so far
            prefs.edit().putLong("lastDurationInSeconds", nap.points.size() * 60L).apply();

            if (count >= AWAKE_COUNT) {
                awakeMinutes++;
            }
            else {
                awakeMinutes = 0;
            }

            // the first minute of the awake run, counted from the start of the nap
            int wakeIndex = nap.points.size() - awakeMinutes;
            if (prefs.getBoolean("offTracking", false) && !wakeReported && awakeMinutes >= WAKE_MINUTES
                    && wakeIndex >= STILL_MINUTES) {
                reportWakeUp(nap, nap.startTime + wakeIndex * 60000L, awakeMinutes);
            }
        }
        else if (mode.equals("autoTracking")) {
            if (count <= STILL_COUNT) {
                stillMinutes++;
            }
            else {
                stillMinutes = 0;
            }

            if (stillMinutes >= STILL_MINUTES) {
                stillMinutes = 0;
                reportSleepOnset();
            }
        }
    }

    /**
     * Still spell found: MainActivity starts sleep tracking.
     */
    public void reportSleepOnset() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tab", 0);
        intent.putExtra("autoTrackingHit", true);
        startActivity(intent);
    }

    /**
     * Movement resumed after a sleep: MainActivity ends the nap at finishTime.
     * durationMinuteChange = minutes recorded after the wake-up, storeValue 1 = keep the nap.
     */
    public void reportWakeUp(NapRecord nap, long finishTime, int awakeMinutes) {
        wakeReported = true;

        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tab", 0);
        intent.putExtra("autoStoppingHit", true);
        intent.putExtra("startTime", nap.startTime);
        intent.putExtra("finishTime", finishTime);
        intent.putExtra("durationMinuteChange", (long) awakeMinutes);
        intent.putExtra("storeValue", (short) 1);
        intent.putExtra("date", nap.date);
        startActivity(intent);
    }

    /**
     * Records the night's sound into BriteRia/<date>_<dayIndex>.3gp.
     */
    public void startRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        SleepState state = SleepState.getInstance();
        String name = "sleep";
        if (state.naps.size() > 0) {
            name = state.naps.get(0).date + "_" + state.naps.get(0).dayIndex;
        }

        File folder = new File(Environment.getExternalStorageDirectory(), "BriteRia");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            // no access to the shared storage (Android 10 and up): the app's own external folder
            folder = new File(getExternalFilesDir(null), "BriteRia");
            folder.mkdirs();
        }
        audioPath = new File(folder, name + ".3gp").getAbsolutePath();

        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioPath);
            recorder.prepare();
            recorder.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        minuteHandler.removeCallbacksAndMessages(null);
        stopRecording();

        if (mode.equals("autoTracking")) {
            SleepState.getInstance().autoTrackingActive = false;
        }
    }

    /**
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
