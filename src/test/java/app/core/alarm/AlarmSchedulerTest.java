/*
 * Tests how AlarmScheduler.setNext arms OS alarms and the alarm notification, using Robolectric's
 * AlarmManager and NotificationManager shadows. arm builds an alarm that is switched on, stores it
 * and schedules it. osAlarm finds its pending OS alarm by action and id, and notified reads which
 * alarm id notification 1 leads to. The test chains these against a device clock fixed by
 * setUpDevice.
 */
package app.core.alarm;

import android.app.*;
import android.content.*;

import com.briteria.activities.AlarmConfigurationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import app.core.model.AlarmEntry;
import app.core.state.SleepState;

import static com.briteria.activities.AlarmConfigurationActivityTest.setUpDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core.alarm", "com.briteria"})
public class AlarmSchedulerTest {
    /** A stored alarm that is on, armed as the scheduler arms it. */
    public static AlarmEntry arm(Context context, String repeat, int hour, int minute) {
        AlarmEntry alarm = new AlarmEntry();
        alarm.id = SleepState.getInstance().newId();
        alarm.repeat = repeat;
        alarm.alarmTime = AlarmConfigurationActivity.toUtcMillis(hour, minute);
        alarm.powerState = alarm.alwaysState = 1;
        alarm.brightlightOffset = alarm.natureSoundOffset = alarm.vibrationOffset = alarm.ringtoneOffset = 120;
        // The entry goes into the shared SleepState list before it is scheduled, because the test
        // later expects notification 1 to move between stored alarms.
        SleepState.getInstance().alarms.add(alarm);
        AlarmScheduler.setNext(context, alarm);
        return alarm;
    }

    /** The OS alarm with this action for this alarm id, or null. */
    public static ScheduledAlarm osAlarm(Context context, String action, long id) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Both the action and the alarmId extra must match; an intent without the extra reads
            // as -1 here.
            if (action.equals(intent.getAction()) && intent.getLongExtra("alarmId", -1) == id) return alarm;
        }
        return null;
    }

    private static long notified(Context context) {
        Notification active = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // -1 means no notification 1 is posted; 0 means it exists but its tap intent carries no
        // alarmId extra.
        return active == null ? -1 : shadowOf(active.contentIntent).getSavedIntent().getLongExtra("alarmId", 0);
    }

    @Test
    public void armsTheNextOccurrenceByRepeatAndTimerPowerOffCancelsNotification1UnlessDismissed() {
        long day = 86400000L, now = setUpDevice(), today730 = now - 150 * 60000L; // Wednesday 10:00
        Context context = RuntimeEnvironment.getApplication();
        // From Wednesday, the next Monday or Friday at 7:30 is Friday, two days on.
        assertEquals(today730 + 2 * day, arm(context, "Mo, Fr", 7, 30).alarmTimestamp);
        // 10:30 is still ahead today, so a daily alarm rings in 30 minutes.
        AlarmEntry daily = arm(context, "every day", 10, 30);
        assertEquals(now + 30 * 60000L, daily.alarmTimestamp);
        long odd = arm(context, "Mo odd", 7, 30).alarmTimestamp, even = arm(context, "Mo even", 7, 30).alarmTimestamp;
        // Which of the odd and even weeks holds the coming Monday depends on the calendar week, so
        // only the earlier one (Monday, five days on) and the one-week gap between them are
        // checked.
        assertEquals(today730 + 5 * day, Math.min(odd, even));
        assertEquals(7 * day, Math.abs(odd - even));

        AlarmEntry timer = arm(context, "one shot", 0, 0);
        timer.timer = 20 * 60000; // a timer that rang, switched on again
        // With a timer set and the last ring at now, the next ring comes 20 minutes after that
        // timestamp, not at the alarmTime of 0:00.
        timer.alarmTimestamp = now;
        AlarmScheduler.setNext(context, timer);
        assertEquals(now + 20 * 60000L, osAlarm(context, AlarmScheduler.ACTION_ALARM, timer.id).triggerAtTime);
        // At 10:20 the timer is the soonest armed alarm, ahead of the daily 10:30, so notification
        // 1 leads to it.
        assertEquals(timer.id, notified(context));

        // Switching power off cancels the timer's OS alarm and hands notification 1 to the next
        // armed alarm, the daily 10:30.
        timer.powerState = 0;
        AlarmScheduler.setNext(context, timer);
        assertNull(osAlarm(context, AlarmScheduler.ACTION_ALARM, timer.id));
        assertEquals(daily.id, notified(context));
        // Once daily's id is stored as dismissed, the next setNext removes notification 1 instead
        // of showing that alarm.
        context.getSharedPreferences("sleep", 0).edit().putLong("alarmActiveNotificationDismissedAlarmId", daily.id).commit();
        AlarmScheduler.setNext(context, daily);
        assertEquals(-1, notified(context));
    }
}
