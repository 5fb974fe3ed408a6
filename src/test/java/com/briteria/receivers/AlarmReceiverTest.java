package com.briteria.receivers;

import a.p.y;

import android.app.NotificationManager;
import android.content.Context;
import android.os.*;
import android.provider.Settings;
import android.widget.CheckBox;

import com.briteria.R;
import com.briteria.activities.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.time.Duration;

import app.core.model.AlarmEntry;
import app.core.state.SleepState;

import static app.core.alarm.AlarmScheduler.*;
import static app.core.alarm.AlarmSchedulerTest.*;
import static com.briteria.activities.AlarmConfigurationActivityTest.setUpDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core.alarm", "com.briteria"})
public class AlarmReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager manager;
    private ShadowVibrator vibrator;
    private long now;

    @Before
    public void setUp() {
        now = setUpDevice();
        y.f();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** At the OS alarm's time, the OS hands its intent to the receiver. */
    private void fire(String action, long id) {
        ShadowAlarmManager.ScheduledAlarm alarm = osAlarm(context, action, id);
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
        new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps notification id while the app runs. */
    private void tap(int id) {
        Robolectric.buildActivity(MainActivity.class).setup().pause()
                .newIntent(shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent()).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firingRingsTheOutputsAndSwitchesTheOneShotOff() {
        AlarmEntry alarm = arm(context, "one shot", 10, 30);
        alarm.ringtoneEnabled = alarm.vibrationEnabled = alarm.brightlightEnabled = 1;
        alarm.ringtonePath = "Birds:::/sdcard/birds.mp3";
        alarm.ringtoneVolume = 50;
        alarm.ringtoneFadeIn = 10;
        alarm.vibrationPulse = 2;
        alarm.vibrationPause = 3;
        alarm.brightlightBrightness = 80;
        fire(ACTION_ALARM, alarm.id);

        ShadowMediaPlayer player = shadowOf(y.players.get(0));
        assertEquals("/sdcard/birds.mp3", player.getSourceUri().getPath());
        assertEquals(0f, player.getLeftVolume(), 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.5f, player.getLeftVolume(), 0.01);
        assertArrayEquals(new long[]{0, 2000, 3000}, vibrator.getPattern());
        assertEquals(204, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(0, alarm.powerState);
        assertNull(osAlarm(context, ACTION_ALARM, alarm.id));
        assertNull(shadowOf(manager).getNotification(1));

        // the ringing notification stops it all
        new AlarmReceiver().onReceive(context, shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent());
        assertTrue(y.players.isEmpty());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void repeatingIsArmedAgainAutoDeleteDroppedSleepOnlyAlarmSilentWhileAwake() {
        AlarmEntry daily = arm(context, "every day", 10, 30);
        daily.alwaysState = 0;
        daily.vibrationEnabled = 1;
        fire(ACTION_ALARM, daily.id);
        assertFalse(vibrator.isVibrating());
        assertEquals(now + Duration.ofMinutes(24 * 60 + 30).toMillis(), osAlarm(context, ACTION_ALARM, daily.id).triggerAtTime);

        AlarmEntry once = arm(context, "one shot, auto delete", 11, 0);
        fire(ACTION_ALARM, once.id);
        assertFalse(SleepState.getInstance().alarms.contains(once));
        assertTrue(SleepState.getInstance().alarms.contains(daily));
    }

    @Test
    public void sleepReminderNotification3RepeatsUntilTapped() {
        AlarmEntry alarm = arm(context, "one shot", 12, 0);
        alarm.bedtimeNotification = alarm.bedtimeFullCycles = 1;
        alarm.bedtimePrepTime = 10;
        setNext(context, alarm);
        fire(ACTION_REMINDER, alarm.id);
        assertEquals(now + 20 * 60000L, ShadowSystem.currentTimeMillis()); // 12:00 - 90 - 10 min
        manager.cancel(3); // swiped away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(shadowOf(manager).getNotification(3));

        tap(3);
        assertNull(shadowOf(manager).getNotification(3));
        assertNull(AlarmReceiver.reminderHandler);
    }

    @Test
    public void bedtimeOptionSchedulesNotification4AndItsTapStartsSleep() {
        AlarmEntry alarm = arm(context, "every day", 23, 0);
        alarm.bedtimeFullCycles = 5;
        alarm.bedtimePrepTime = 20;
        CheckBox box = Robolectric.buildActivity(OptionsActivity.class).setup().get().findViewById(R.id.cbBedtimeNotification);
        box.performClick();
        assertNull(osAlarm(context, ACTION_BEDTIME, 4));
        box.performClick();
        assertEquals(alarm.alarmTimestamp - (5 * 90 + 20) * 60000L, osAlarm(context, ACTION_BEDTIME, 4).triggerAtTime);

        fire(ACTION_BEDTIME, 4);
        tap(4);
        assertNull(shadowOf(manager).getNotification(4));
        assertTrue(SleepState.getInstance().isSleeping);
    }
}
