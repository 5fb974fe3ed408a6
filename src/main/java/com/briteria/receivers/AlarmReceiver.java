package com.briteria.receivers;

import a.p.y;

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
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.core.alarm.AlarmScheduler;
import app.core.model.AlarmEntry;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.MainActivity;

/**
 * Receives the OS alarms that AlarmScheduler sets: an alarm rings its enabled outputs and is
 * re-armed (repeating), switched off (one shot) or dropped ("auto delete"); a sleep reminder
 * posts notification 3 and repeats it; the general bedtime notification is 4. The ringing is
 * stopped with y.f(), also from the ringing notification (5).
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The running sleep reminder. MainActivity removes it when notification 3 is tapped.
     */
    public static Handler reminderHandler = null;
    public static Runnable reminderRunnable = null;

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
                y.f();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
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
     * Rings the alarm's outputs (each at its offset from the set time), unless it is off or rings
     * only during sleep tracking and none runs; then arms or removes it for the next time.
     */
    public static void ring(Context context, AlarmEntry alarm) {
        SleepState state = SleepState.getInstance();
        context.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit().putLong("lastStartedAlarmId", alarm.id).apply();

        if (alarm.powerState == 1 && (alarm.alwaysState == 1 || state.isSleeping)) {
            startOutputs(context, alarm);
        }

        // one shots and timers ring once; repeating alarms get their next day
        if (alarm.timer == 0 && alarm.repeat != null && !alarm.repeat.contains("one shot")) {
            AlarmScheduler.setNext(context, alarm);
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
     * The OS alarm fires at the earliest output; each output starts its offset later than that.
     */
    public static void startOutputs(Context context, AlarmEntry alarm) {
        int earliest = Math.min(0, Math.min(Math.min(alarm.brightlightOffset, alarm.natureSoundOffset),
                Math.min(alarm.vibrationOffset, alarm.ringtoneOffset)) - 120);
        long longest = 0;

        if (alarm.ringtoneEnabled == 1) {
            long delay = (alarm.ringtoneOffset - 120 - earliest) * 10000L;
            y.play(context, pathOf(alarm.ringtonePath), alarm.ringtoneVolume, alarm.ringtoneFadeIn, alarm.ringtoneDuration, delay, true);
            longest = Math.max(longest, delay + limit(alarm.ringtoneDuration));
        }
        if (alarm.natureSoundEnabled == 1) {
            long delay = (alarm.natureSoundOffset - 120 - earliest) * 10000L;
            y.play(context, pathOf(alarm.natureSoundPath), alarm.natureSoundVolume, alarm.natureSoundFadeIn, alarm.natureSoundDuration, delay, true);
            longest = Math.max(longest, delay + limit(alarm.natureSoundDuration));
        }
        if (alarm.vibrationEnabled == 1) {
            long delay = (alarm.vibrationOffset - 120 - earliest) * 10000L;
            vibrate(context, alarm.vibrationPulse, alarm.vibrationPause, alarm.vibrationDuration, delay);
            longest = Math.max(longest, delay + limit(alarm.vibrationDuration));
        }
        if (alarm.brightlightEnabled == 1) {
            long delay = (alarm.brightlightOffset - 120 - earliest) * 10000L;
            brighten(context, alarm.brightlightBrightness, alarm.brightlightFadeIn, alarm.brightlightDuration, delay);
            longest = Math.max(longest, delay + limit(alarm.brightlightDuration));
        }

        // keep the device (and, for bright light, the screen) awake while the alarm rings
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int level = alarm.brightlightEnabled == 1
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
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH));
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
     * Vibrates pulse seconds, pauses pause seconds, and repeats until duration ends or y.f().
     */
    public static void vibrate(final Context context, final int pulse, final int pause, int duration, long delay) {
        y.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {0, Math.max(1, pulse) * 1000L, Math.max(1, pause) * 1000L};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
                y.vibrator = vibrator;
            }
        }, delay);
        if (duration > 0 && duration != 9999) {
            y.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (y.vibrator != null) {
                        y.vibrator.cancel();
                        y.vibrator = null;
                    }
                }
            }, delay + duration * 1000L);
        }
    }

    /**
     * Raises the screen brightness step by step (one per second over fadeIn seconds) to
     * brightness percent, and restores the previous brightness when a limited duration ends.
     * Needs the permission to write system settings.
     */
    public static void brighten(final Context context, final int brightness, final int fadeIn, int duration, long delay) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            return;
        }
        final int previous = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        final int target = Math.round(Math.max(0, Math.min(100, brightness)) / 100f * 255);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        y.handler.postDelayed(new Runnable() {
            int step = fadeIn > 0 ? 1 : fadeIn;

            @Override
            public void run() {
                int value = fadeIn > 0 ? previous + (target - previous) * step / fadeIn : target;
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
                if (step++ < fadeIn) {
                    y.handler.postDelayed(this, 1000);
                }
            }
        }, delay);
        if (duration > 0 && duration != 9999) {
            y.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, previous);
                }
            }, delay + Math.max(fadeIn, duration) * 1000L);
        }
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
        y.play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(), 100, 0, 0, 0, false);
    }

    static void postNotification(Context context, int id, NotificationCompat.Builder builder) {
        MainActivity.createNotificationChannel(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
