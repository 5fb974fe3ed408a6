package app.core.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.core.model.AlarmEntry;
import app.core.model.NapRecord;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.MainActivity;
import com.briteria.receivers.AlarmReceiver;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stores alarms in SleepState's alarm list and arms them with the AlarmManager. Each stored alarm
 * has up to two OS alarms, both delivered to AlarmReceiver: the alarm itself (first at the
 * earliest window start of its outputs, then at each check until they have rung) and, when the alarm
 * asks for it, its sleep reminder (full cycles x 90 min + prep time before it). One more OS alarm
 * carries the general bedtime notification for the next alarm. Notification 1 shows the next
 * active alarm.
 */
public class AlarmScheduler {
    public static final String ACTION_ALARM = "com.briteria.action.ALARM";
    public static final String ACTION_REMINDER = "com.briteria.action.REMINDER";
    public static final String ACTION_BEDTIME = "com.briteria.action.BEDTIME";
    public static final String ACTION_STOP = "com.briteria.action.STOP";

    public static final long CYCLE_MILLIS = 90 * 60 * 1000L;

    /** Day tokens of the repeat pattern, indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first). */
    public static final String[] DAY_TOKENS = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};

    public final Context context;

    public AlarmScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AlarmScheduler forActivity(Activity activity) {
        return new AlarmScheduler(activity);
    }

    /**
     * Stores a new alarm with a fresh id at the end of the alarm list and arms it. The arguments
     * are the fields of AlarmConfigurationActivity; currentHour and currentMinute are not stored.
     */
    public void schedule(String label, long alarmTimestamp, long alarmTime,
                         int bedtimeNotification, int bedtimeFullCycles, int bedtimePrepTime,
                         int currentHour, int currentMinute, int timer, String repeat,
                         int powerState, int alwaysState, int basisGlobal,
                         int brightlightEnabled, String brightlightImage, int brightlightBrightness,
                         int brightlightFadeIn, int brightlightDuration, int brightlightOffset,
                         String brightlightBasis, int brightlightTolerance, int brightlightSensitivity, String brightlightCycles,
                         int natureSoundEnabled, String natureSoundPath, int natureSoundVolume,
                         int natureSoundFadeIn, int natureSoundDuration, int natureSoundOffset,
                         String natureSoundBasis, int natureSoundTolerance, int natureSoundSensitivity, String natureSoundCycles,
                         int vibrationEnabled, int vibrationPulse, int vibrationPause,
                         int vibrationFadeIn, int vibrationDuration, int vibrationOffset,
                         String vibrationBasis, int vibrationTolerance, int vibrationSensitivity, String vibrationCycles,
                         int ringtoneEnabled, String ringtonePath, int ringtoneVolume,
                         int ringtoneFadeIn, int ringtoneDuration, int ringtoneOffset,
                         String ringtoneBasis, int ringtoneTolerance, int ringtoneSensitivity, String ringtoneCycles,
                         int difficulty) {
        AlarmEntry alarm = new AlarmEntry();
        alarm.id = SleepState.getInstance().newId();
        SleepState.getInstance().alarms.add(alarm);
        reschedule(alarm.id, label, alarmTimestamp, alarmTime,
                bedtimeNotification, bedtimeFullCycles, bedtimePrepTime,
                currentHour, currentMinute, timer, repeat,
                powerState, alwaysState, basisGlobal,
                brightlightEnabled, brightlightImage, brightlightBrightness,
                brightlightFadeIn, brightlightDuration, brightlightOffset,
                brightlightBasis, brightlightTolerance, brightlightSensitivity, brightlightCycles,
                natureSoundEnabled, natureSoundPath, natureSoundVolume,
                natureSoundFadeIn, natureSoundDuration, natureSoundOffset,
                natureSoundBasis, natureSoundTolerance, natureSoundSensitivity, natureSoundCycles,
                vibrationEnabled, vibrationPulse, vibrationPause,
                vibrationFadeIn, vibrationDuration, vibrationOffset,
                vibrationBasis, vibrationTolerance, vibrationSensitivity, vibrationCycles,
                ringtoneEnabled, ringtonePath, ringtoneVolume,
                ringtoneFadeIn, ringtoneDuration, ringtoneOffset,
                ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles,
                difficulty);
    }

    /**
     * Overwrites the stored alarm with this id (added when there is none) and re-arms it. A timer
     * alarm counts down again from now.
     */
    public void reschedule(long alarmId, String label, long alarmTimestamp, long alarmTime,
                           int bedtimeNotification, int bedtimeFullCycles, int bedtimePrepTime,
                           int currentHour, int currentMinute, int timer, String repeat,
                           int powerState, int alwaysState, int basisGlobal,
                           int brightlightEnabled, String brightlightImage, int brightlightBrightness,
                           int brightlightFadeIn, int brightlightDuration, int brightlightOffset,
                           String brightlightBasis, int brightlightTolerance, int brightlightSensitivity, String brightlightCycles,
                           int natureSoundEnabled, String natureSoundPath, int natureSoundVolume,
                           int natureSoundFadeIn, int natureSoundDuration, int natureSoundOffset,
                           String natureSoundBasis, int natureSoundTolerance, int natureSoundSensitivity, String natureSoundCycles,
                           int vibrationEnabled, int vibrationPulse, int vibrationPause,
                           int vibrationFadeIn, int vibrationDuration, int vibrationOffset,
                           String vibrationBasis, int vibrationTolerance, int vibrationSensitivity, String vibrationCycles,
                           int ringtoneEnabled, String ringtonePath, int ringtoneVolume,
                           int ringtoneFadeIn, int ringtoneDuration, int ringtoneOffset,
                           String ringtoneBasis, int ringtoneTolerance, int ringtoneSensitivity, String ringtoneCycles,
                           int difficulty) {
        AlarmEntry alarm = find(alarmId);
        if (alarm == null) {
            alarm = new AlarmEntry();
            alarm.id = alarmId;
            SleepState.getInstance().alarms.add(alarm);
        }
        alarm.label = label;
        alarm.alarmTimestamp = alarmTimestamp;
        alarm.alarmTime = alarmTime;
        alarm.bedtimeNotification = bedtimeNotification;
        alarm.bedtimeFullCycles = bedtimeFullCycles;
        alarm.bedtimePrepTime = bedtimePrepTime;
        alarm.timer = timer;
        alarm.repeat = repeat;
        alarm.powerState = powerState;
        alarm.alwaysState = alwaysState;
        alarm.basisGlobal = basisGlobal;
        alarm.brightlightEnabled = brightlightEnabled;
        alarm.brightlightImage = brightlightImage;
        alarm.brightlightBrightness = brightlightBrightness;
        alarm.brightlightFadeIn = brightlightFadeIn;
        alarm.brightlightDuration = brightlightDuration;
        alarm.brightlightOffset = brightlightOffset;
        alarm.brightlightBasis = brightlightBasis;
        alarm.brightlightTolerance = brightlightTolerance;
        alarm.brightlightSensitivity = brightlightSensitivity;
        alarm.brightlightCycles = brightlightCycles;
        alarm.natureSoundEnabled = natureSoundEnabled;
        alarm.natureSoundPath = natureSoundPath;
        alarm.natureSoundVolume = natureSoundVolume;
        alarm.natureSoundFadeIn = natureSoundFadeIn;
        alarm.natureSoundDuration = natureSoundDuration;
        alarm.natureSoundOffset = natureSoundOffset;
        alarm.natureSoundBasis = natureSoundBasis;
        alarm.natureSoundTolerance = natureSoundTolerance;
        alarm.natureSoundSensitivity = natureSoundSensitivity;
        alarm.natureSoundCycles = natureSoundCycles;
        alarm.vibrationEnabled = vibrationEnabled;
        alarm.vibrationPulse = vibrationPulse;
        alarm.vibrationPause = vibrationPause;
        alarm.vibrationFadeIn = vibrationFadeIn;
        alarm.vibrationDuration = vibrationDuration;
        alarm.vibrationOffset = vibrationOffset;
        alarm.vibrationBasis = vibrationBasis;
        alarm.vibrationTolerance = vibrationTolerance;
        alarm.vibrationSensitivity = vibrationSensitivity;
        alarm.vibrationCycles = vibrationCycles;
        alarm.ringtoneEnabled = ringtoneEnabled;
        alarm.ringtonePath = ringtonePath;
        alarm.ringtoneVolume = ringtoneVolume;
        alarm.ringtoneFadeIn = ringtoneFadeIn;
        alarm.ringtoneDuration = ringtoneDuration;
        alarm.ringtoneOffset = ringtoneOffset;
        alarm.ringtoneBasis = ringtoneBasis;
        alarm.ringtoneTolerance = ringtoneTolerance;
        alarm.ringtoneSensitivity = ringtoneSensitivity;
        alarm.ringtoneCycles = ringtoneCycles;
        alarm.difficulty = difficulty;

        // a timer rings that long from now
        if (timer != 0) {
            alarm.alarmTimestamp = System.currentTimeMillis() + timer;
        }
        setNext(context, alarm);
    }

    /**
     * The stored alarm with this id, or null.
     */
    public static AlarmEntry find(long alarmId) {
        for (AlarmEntry alarm : SleepState.getInstance().alarms) {
            if (alarm.id == alarmId) {
                return alarm;
            }
        }
        return null;
    }

    public static void setNext(Context context, AlarmEntry alarm) {
        setNext(context, alarm, 0);
    }

    /**
     * (Re)arms one stored alarm: a clock alarm gets its next occurrence by the repeat pattern
     * after now and after `after` (the set time of an occurrence that has rung), a timer keeps
     * its alarmTimestamp while that is ahead. powerState 0 cancels its OS alarms.
     * Then notification 1 and the general bedtime notification follow the new state.
     */
    public static void setNext(Context context, AlarmEntry alarm, long after) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = broadcast(context, ACTION_ALARM, alarm.id);
        PendingIntent reminderIntent = broadcast(context, ACTION_REMINDER, alarm.id);
        long now = System.currentTimeMillis();
        // a new occurrence: none of its outputs has started
        AlarmReceiver.started.remove(alarm.id);

        if (alarm.powerState == 0) {
            alarmManager.cancel(alarmIntent);
            alarmManager.cancel(reminderIntent);
        } else {
            if (alarm.timer == 0) {
                alarm.alarmTimestamp = nextOccurrence(alarm.repeat, alarm.alarmTime, Math.max(now, after));
            } else if (alarm.alarmTimestamp <= now) {
                // a timer switched on again counts down anew
                alarm.alarmTimestamp = now + alarm.timer;
            }
            setExact(alarmManager, firstCheck(alarm), alarmIntent);

            // the alarm's own sleep reminder, if it is still ahead
            long reminderTime = alarm.alarmTimestamp - alarm.bedtimeFullCycles * CYCLE_MILLIS - alarm.bedtimePrepTime * 60000L;
            if (alarm.bedtimeNotification == 1 && reminderTime > now) {
                setExact(alarmManager, reminderTime, reminderIntent);
            } else {
                alarmManager.cancel(reminderIntent);
            }
        }

        updateActiveNotification(context);
        scheduleBedtime(context, context.getSharedPreferences("sleep", Context.MODE_PRIVATE).getBoolean("bedtimeNotiication", true));
    }

    /**
     * The latest time of an output: the set time plus its offset (10-second steps around 120).
     * alarmTimestamp is the set time moved earlier by the earliest negative offset of the four.
     */
    public static long latest(AlarmEntry alarm, int offset) {
        int earliest = Math.min(0, Math.min(Math.min(alarm.brightlightOffset, alarm.natureSoundOffset),
                Math.min(alarm.vibrationOffset, alarm.ringtoneOffset)) - 120);
        return alarm.alarmTimestamp + (offset - 120 - earliest) * 10000L;
    }

    /**
     * Whether an output with this basis rings inside a window before its latest time.
     */
    public static boolean windowed(String basis) {
        return "cycle".equals(basis) || "smart".equals(basis) || "rem".equals(basis);
    }

    /**
     * The least movement count of a minute that shows the sleeper stirring, for a sensitivity
     * of 0 to 100: the higher the sensitivity, the less movement is needed.
     */
    public static int stirringCount(int sensitivity) {
        return 1 + (100 - sensitivity) / 10;
    }

    /**
     * Where an output's window starts: its latest time less its tolerance, or its latest time
     * when it rings exactly.
     */
    public static long windowStart(AlarmEntry alarm, String basis, int tolerance, int offset) {
        return latest(alarm, offset) - (windowed(basis) ? tolerance * 60000L : 0);
    }

    /**
     * When the OS alarm first fires: the earliest window start among the enabled outputs.
     */
    public static long firstCheck(AlarmEntry alarm) {
        long first = Long.MAX_VALUE;
        if (alarm.brightlightEnabled == 1) {
            first = Math.min(first, windowStart(alarm, alarm.brightlightBasis, alarm.brightlightTolerance, alarm.brightlightOffset));
        }
        if (alarm.natureSoundEnabled == 1) {
            first = Math.min(first, windowStart(alarm, alarm.natureSoundBasis, alarm.natureSoundTolerance, alarm.natureSoundOffset));
        }
        if (alarm.vibrationEnabled == 1) {
            first = Math.min(first, windowStart(alarm, alarm.vibrationBasis, alarm.vibrationTolerance, alarm.vibrationOffset));
        }
        if (alarm.ringtoneEnabled == 1) {
            first = Math.min(first, windowStart(alarm, alarm.ringtoneBasis, alarm.ringtoneTolerance, alarm.ringtoneOffset));
        }
        return first == Long.MAX_VALUE ? alarm.alarmTimestamp : first;
    }

    /**
     * When an output rings, as far as is known at now. An exact output rings at its latest time.
     * Otherwise its window runs from its latest time less tolerance minutes up to its latest time,
     * and the running nap (SleepState's naps.get(0) while a sleep is tracked) decides:
     * "cycle" at the end of the last full 90-minute cycle from the nap's start inside the window;
     * "smart" at the first minute inside the window, recorded by now, with a stirring count;
     * "rem" at the first such minute staged as REM. Point i of the nap is the minute that ends
     * i + 1 minutes after its start. Without a tracked sleep or a trigger: the latest time.
     */
    public static long ringTime(AlarmEntry alarm, String basis, int tolerance, int sensitivity, int offset, long now) {
        long latest = latest(alarm, offset);
        long from = windowStart(alarm, basis, tolerance, offset);
        SleepState state = SleepState.getInstance();
        if (!windowed(basis) || !state.isSleeping || state.naps.isEmpty()) {
            return latest;
        }
        NapRecord nap = state.naps.get(0);
        if (basis.equals("cycle")) {
            long cycles = (latest - nap.startTime) / CYCLE_MILLIS;
            long end = nap.startTime + cycles * CYCLE_MILLIS;
            return cycles > 0 && end >= from ? end : latest;
        }
        for (int i = 0; i < nap.points.size(); i++) {
            long minute = nap.startTime + (i + 1) * 60000L;
            int count = nap.points.get(i);
            if (minute >= from && minute <= Math.min(latest, now)
                    && (basis.equals("smart") ? count >= stirringCount(sensitivity) : SleepState.isRem(count))) {
                return minute;
            }
        }
        return latest;
    }

    /**
     * Schedules the general bedtime notification (4) at the next active alarm minus its full
     * cycles x 90 min and its prep time, or cancels it (also when that time has passed).
     */
    public static void scheduleBedtime(Context context, boolean enabled) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent bedtimeIntent = broadcast(context, ACTION_BEDTIME, 4);
        if (!enabled) {
            alarmManager.cancel(bedtimeIntent);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
            return;
        }
        long now = System.currentTimeMillis();
        AlarmEntry next = nextAlarm(now);
        if (next == null) {
            alarmManager.cancel(bedtimeIntent);
            return;
        }
        long bedtime = next.alarmTimestamp - next.bedtimeFullCycles * CYCLE_MILLIS - next.bedtimePrepTime * 60000L;
        if (bedtime > now) {
            setExact(alarmManager, bedtime, bedtimeIntent);
        } else {
            alarmManager.cancel(bedtimeIntent);
        }
    }

    /**
     * The switched-on alarm that rings next after now, or null.
     */
    public static AlarmEntry nextAlarm(long now) {
        AlarmEntry next = null;
        for (AlarmEntry alarm : SleepState.getInstance().alarms) {
            if (alarm.powerState == 1 && alarm.alarmTimestamp > now
                    && (next == null || alarm.alarmTimestamp < next.alarmTimestamp)) {
                next = alarm;
            }
        }
        return next;
    }

    /**
     * Posts notification 1 for the next active alarm (tap: MainActivity on tab 1 with
     * "alarmActiveNotification" and "alarmId"), unless the user dismissed it for that alarm or no
     * alarm is on; then it is removed.
     */
    public static void updateActiveNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        AlarmEntry next = nextAlarm(System.currentTimeMillis());
        if (next == null || next.id == prefs.getLong("alarmActiveNotificationDismissedAlarmId", -1)) {
            notificationManager.cancel(1);
            return;
        }
        MainActivity.createNotificationChannel(context);

        Intent tapIntent = new Intent(context, MainActivity.class);
        tapIntent.putExtra("tab", 1);
        tapIntent.putExtra("alarmActiveNotification", 1);
        tapIntent.putExtra("alarmId", next.id);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntentTap = PendingIntent.getActivity(context, 1, tapIntent, flags());

        String time = android.text.format.DateFormat.getTimeFormat(context).format(next.alarmTimestamp);
        String text = next.label == null || next.label.equals("") ? time : time + " " + next.label;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "BRITERIA_MAIN_CHANNEL")
                .setSmallIcon(R.drawable.alarm_notification)
                .setContentTitle(context.getString(R.string.alarm_notification_active))
                .setContentText(text)
                .setContentIntent(pendingIntentTap)
                .setOngoing(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * The next instant after now with the hour and minute of alarmTime (UTC wall-clock) in local
     * time, on a day the repeat pattern allows: any day for "one shot" and "every day", else one
     * of its day tokens, in odd or even weeks of the year when it says so.
     */
    public static long nextOccurrence(String repeat, long alarmTime, long now) {
        Calendar wallClock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wallClock.setTimeInMillis(alarmTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, wallClock.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, wallClock.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (repeat == null || repeat.contains("one shot")) {
            return calendar.getTimeInMillis();
        }
        long first = calendar.getTimeInMillis();
        // three weeks cover every day and week parity, also across a year's end
        for (int i = 0; i < 21; i++) {
            if (matches(repeat, calendar)) {
                return calendar.getTimeInMillis();
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return first;
    }

    static boolean matches(String repeat, Calendar calendar) {
        boolean anyDay = true;
        for (String token : DAY_TOKENS) {
            if (repeat.contains(token)) {
                anyDay = false;
            }
        }
        if (!anyDay && !repeat.contains("every day") && !repeat.contains(DAY_TOKENS[calendar.get(Calendar.DAY_OF_WEEK) - 1])) {
            return false;
        }
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        if (repeat.contains("odd")) {
            return week % 2 == 1;
        } else if (repeat.contains("even")) {
            return week % 2 == 0;
        }
        return true;
    }

    /**
     * A broadcast to AlarmReceiver; action and request code tell the OS alarms apart.
     */
    public static PendingIntent broadcast(Context context, String action, long id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("alarmId", id);
        return PendingIntent.getBroadcast(context, Long.valueOf(id).hashCode(), intent, flags());
    }

    public static int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * Exact and allowed while idle where the system lets the app; otherwise as close as it allows.
     */
    public static void setExact(AlarmManager alarmManager, long time, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
        }
    }
}
