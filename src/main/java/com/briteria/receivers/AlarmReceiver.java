package com.briteria.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import app.core.alarm.AlarmOutputs;
import app.core.alarm.AlarmScheduler;
import app.core.model.AlarmEntry;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.BrightLightActivity;
import com.briteria.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Receives the OS alarms that AlarmScheduler sets: an alarm rings its enabled outputs, each when
 * its trigger basis says, and after the last is re-armed (repeating), switched off (one shot) or
 * dropped ("auto delete"); a sleep reminder
 * posts notification 3 and repeats it; the general bedtime notification is 4. The ringing is
 * stopped with AlarmOutputs.stopAll(), also from the ringing notification (5).
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The running sleep reminder. MainActivity removes it when notification 3 is tapped.
     */
    public static Handler reminderHandler = null;
    public static Runnable reminderRunnable = null;

    /**
     * The outputs that have started, by alarm id, in the occurrence that is ringing. Arming the
     * next occurrence (AlarmScheduler.setNext) clears them.
     */
    public static final HashMap<Long, HashSet<String>> started = new HashMap<>();

    /** Minutes between two sleep reminders. */
    public static final int REMINDER_INTERVAL_MINUTES = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        long alarmId = intent.getLongExtra("alarmId", -1);
        switch (action) {
            case AlarmScheduler.ACTION_ALARM:
                AlarmEntry alarm = findAlarm(context, alarmId);
                if (alarm != null) {
                    ring(context, alarm);
                }
                break;
            case AlarmScheduler.ACTION_REMINDER:
                AlarmEntry remindedAlarm = findAlarm(context, alarmId);
                if (remindedAlarm != null) {
                    startReminder(context, remindedAlarm.alarmTimestamp);
                }
                break;
            case AlarmScheduler.ACTION_BEDTIME:
                showBedtimeNotification(context);
                break;
            case AlarmScheduler.ACTION_STOP:
                AlarmOutputs.stopAll();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
                // the outputs of a ringing alarm that have not started yet don't ring either
                for (Long ringingId : new ArrayList<>(started.keySet())) {
                    AlarmEntry ringing = findAlarm(context, ringingId);
                    if (ringing != null && !started.get(ringingId).isEmpty()) {
                        rearm(context, ringing);
                    }
                }
                break;
        }
    }

    /**
     * The stored alarm with this id; the lists are loaded first when the process was restarted.
     */
    public static AlarmEntry findAlarm(Context context, long alarmId) {
        AlarmEntry alarm = AlarmScheduler.find(alarmId);
        if (alarm == null) {
            SleepState.getInstance().loadData(context);
            alarm = AlarmScheduler.find(alarmId);
        }
        return alarm;
    }

    /**
     * Rings the alarm's outputs that are due (AlarmScheduler.ringTime), unless it is off or rings
     * only during sleep tracking and none runs. While outputs are still to ring, the OS alarm is
     * set for the next check; after the last, the alarm is armed or removed for the next time.
     */
    public static void ring(Context context, AlarmEntry alarm) {
        SleepState state = SleepState.getInstance();
        context.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit().putLong("lastStartedAlarmId", alarm.id).apply();

        if (alarm.powerState == 1 && (alarm.alwaysState == 1 || state.isSleeping)) {
            long next = startOutputs(context, alarm);
            if (next < Long.MAX_VALUE) {
                AlarmScheduler.setExact((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), next,
                        AlarmScheduler.broadcast(context, AlarmScheduler.ACTION_ALARM, alarm.id));
                return;
            }
        }
        rearm(context, alarm);
    }

    /**
     * After the alarm's last output: one shots and timers ring once; repeating alarms get their
     * next day.
     */
    public static void rearm(Context context, AlarmEntry alarm) {
        SleepState state = SleepState.getInstance();
        if (alarm.timer == 0 && alarm.repeat != null && !alarm.repeat.contains("one shot")) {
            AlarmScheduler.setNext(context, alarm, alarm.alarmTimestamp);
        } else {
            alarm.powerState = 0;
            AlarmScheduler.setNext(context, alarm);
            if (alarm.repeat != null && alarm.repeat.contains("auto delete")) {
                state.alarms.remove(alarm);
            }
        }
        state.persist(context);
    }

    /**
     * Starts each enabled output whose ring time has come and that has not started in this
     * occurrence. Returns when to check again: the next ring time, at most a minute ahead while a
     * sleep is tracked; Long.MAX_VALUE once every output has started.
     */
    public static long startOutputs(Context context, AlarmEntry alarm) {
        long now = System.currentTimeMillis();
        long[] next = {Long.MAX_VALUE};
        long longest = 0;
        PendingIntent lightIntent = null;
        if (!started.containsKey(alarm.id)) {
            started.put(alarm.id, new HashSet<String>());
        }

        if (due(alarm, "ringtone", alarm.ringtoneEnabled, alarm.ringtoneBasis, alarm.ringtoneTolerance, alarm.ringtoneSensitivity, alarm.ringtoneOffset, now, next)) {
            AlarmOutputs.play(context, pathOf(alarm.ringtonePath), alarm.ringtoneVolume, alarm.ringtoneFadeIn, alarm.ringtoneDuration, true);
            longest = Math.max(longest, limit(alarm.ringtoneDuration));
        }
        if (due(alarm, "natureSound", alarm.natureSoundEnabled, alarm.natureSoundBasis, alarm.natureSoundTolerance, alarm.natureSoundSensitivity, alarm.natureSoundOffset, now, next)) {
            AlarmOutputs.play(context, pathOf(alarm.natureSoundPath), alarm.natureSoundVolume, alarm.natureSoundFadeIn, alarm.natureSoundDuration, true);
            longest = Math.max(longest, limit(alarm.natureSoundDuration));
        }
        if (due(alarm, "vibration", alarm.vibrationEnabled, alarm.vibrationBasis, alarm.vibrationTolerance, alarm.vibrationSensitivity, alarm.vibrationOffset, now, next)) {
            vibrate(context, alarm.vibrationPulse, alarm.vibrationPause, alarm.vibrationDuration);
            longest = Math.max(longest, limit(alarm.vibrationDuration));
        }
        if (due(alarm, "brightlight", alarm.brightlightEnabled, alarm.brightlightBasis, alarm.brightlightTolerance, alarm.brightlightSensitivity, alarm.brightlightOffset, now, next)) {
            lightIntent = brighten(context, alarm);
            longest = Math.max(longest, limit(alarm.brightlightDuration));
        }
        if (next[0] < Long.MAX_VALUE && SleepState.getInstance().isSleeping) {
            next[0] = Math.min(next[0], now + 60000);
        }
        if (longest == 0) {
            return next[0];
        }

        // keep the device (and, for bright light, the screen) awake while the alarm rings
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int level = lightIntent != null
                ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                : PowerManager.PARTIAL_WAKE_LOCK;
        powerManager.newWakeLock(level, "briteria:alarm").acquire(longest);

        // tapping or swiping the ringing notification stops the alarm
        PendingIntent stopIntent = AlarmScheduler.broadcast(context, AlarmScheduler.ACTION_STOP, 5);
        String text = alarm.label == null || alarm.label.equals("") ? context.getString(R.string.alarm_notification_stop) : alarm.label;
        postNotification(context, 5, new NotificationCompat.Builder(context, "BRITERIA_MAIN_CHANNEL")
                .setSmallIcon(R.drawable.alarm_notification)
                .setContentTitle(context.getString(R.string.alarm_notification_ringing))
                .setContentText(text)
                .setContentIntent(stopIntent)
                .setDeleteIntent(stopIntent)
                .setFullScreenIntent(lightIntent, true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH));
        return next[0];
    }

    /**
     * Whether an enabled output that has not started in this occurrence rings now; it is then
     * counted as started. Otherwise next[0] is lowered to its ring time.
     */
    static boolean due(AlarmEntry alarm, String output, int enabled, String basis, int tolerance, int sensitivity,
                       int offset, long now, long[] next) {
        if (enabled != 1 || started.get(alarm.id).contains(output)) {
            return false;
        }
        long at = AlarmScheduler.ringTime(alarm, basis, tolerance, sensitivity, offset, now);
        if (at > now) {
            next[0] = Math.min(next[0], at);
            return false;
        }
        return started.get(alarm.id).add(output);
    }

    /**
     * How long an output runs: its duration, or 10 minutes when it is not limited (0 or 9999).
     */
    static long limit(int duration) {
        return duration > 0 && duration != 9999 ? duration * 1000L : 10 * 60 * 1000L;
    }

    /**
     * The path part of a stored "title:::path" selection.
     */
    public static String pathOf(String selection) {
        String[] parts = selection.split(":::", 2);
        return parts.length == 2 ? parts[1] : parts[0];
    }

    /**
     * Vibrates pulse seconds, pauses pause seconds, and repeats until duration ends or AlarmOutputs.stopAll().
     */
    public static void vibrate(Context context, int pulse, int pause, int duration) {
        Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, Math.max(1, pulse) * 1000L, Math.max(1, pause) * 1000L};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
        AlarmOutputs.vibrator = vibrator;
        if (duration > 0 && duration != 9999) {
            AlarmOutputs.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AlarmOutputs.vibrator != null) {
                        AlarmOutputs.vibrator.cancel();
                        AlarmOutputs.vibrator = null;
                    }
                }
            }, duration * 1000L);
        }
    }

    /**
     * The bright-light screen, for the ringing notification's full-screen intent: the chosen
     * image, with the window's brightness rising over the fade-in; a limited duration or AlarmOutputs.stopAll()
     * closes it. The system brightness is left as the user has it.
     */
    public static PendingIntent brighten(Context context, AlarmEntry alarm) {
        Intent intent = new Intent(context, BrightLightActivity.class);
        intent.putExtra("image", alarm.brightlightImage);
        intent.putExtra("brightness", alarm.brightlightBrightness);
        intent.putExtra("fadeIn", alarm.brightlightFadeIn);
        intent.putExtra("duration", alarm.brightlightDuration);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return PendingIntent.getActivity(context, 5, intent, AlarmScheduler.flags());
    }

    /**
     * The sleep reminder: notification 3 with a short sound, repeated every few minutes until it
     * is tapped (MainActivity stops reminderHandler), sleep tracking starts, or the alarm time.
     */
    public static void startReminder(final Context context, final long alarmTimestamp) {
        if (reminderHandler != null && reminderRunnable != null) {
            reminderHandler.removeCallbacks(reminderRunnable);
        }
        final Context appContext = context.getApplicationContext();
        reminderHandler = new Handler(Looper.getMainLooper());
        reminderRunnable = new Runnable() {
            @Override
            public void run() {
                if (SleepState.getInstance().isSleeping || System.currentTimeMillis() >= alarmTimestamp) {
                    ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
                    reminderHandler = null;
                    reminderRunnable = null;
                    return;
                }
                remind(appContext, 3, "bedtimeNotification", R.string.alarm_notification_reminder,
                        R.string.alarm_notification_reminder_text);
                reminderHandler.postDelayed(this, REMINDER_INTERVAL_MINUTES * 60 * 1000L);
            }
        };
        reminderHandler.post(reminderRunnable);
    }

    /**
     * The general bedtime notification (4), with a short sound; tap: MainActivity on tab 0 with
     * "bedtimeNotificationGeneral".
     */
    public static void showBedtimeNotification(Context context) {
        remind(context, 4, "bedtimeNotificationGeneral", R.string.alarm_notification_bedtime,
                R.string.alarm_notification_bedtime_text);
    }

    /**
     * Posts notification id with a short sound; tap: MainActivity on tab 0 with the given extra.
     */
    static void remind(Context context, int id, String extra, int title, int text) {
        Intent tapIntent = new Intent(context, MainActivity.class);
        tapIntent.putExtra("tab", 0);
        tapIntent.putExtra(extra, 1);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        postNotification(context, id, new NotificationCompat.Builder(context, "BRITERIA_MAIN_CHANNEL")
                .setSmallIcon(R.drawable.alarm_notification)
                .setContentTitle(context.getString(title))
                .setContentText(context.getString(text))
                .setContentIntent(PendingIntent.getActivity(context, id, tapIntent, AlarmScheduler.flags()))
                .setAutoCancel(true));
        AlarmOutputs.play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(), 100, 0, 0, false);
    }

    static void postNotification(Context context, int id, NotificationCompat.Builder builder) {
        MainActivity.createNotificationChannel(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
