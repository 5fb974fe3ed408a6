/*
 * Exercises AlarmReceiver against Robolectric's shadowed alarm, notification, vibrator, media
 * player and clock services. Alarms are made with arm from the scheduler test helpers. fire moves
 * the shadow clock exactly to the scheduled OS alarm's trigger time and gives its saved intent to
 * the receiver, as the system's delivery would. The tests check the outputs that ring, the bases
 * that pick a ring minute from a tracked nap, re-arming and deletion after firing, and the
 * reminder and bedtime notifications with their taps.
 */
package com.briteria.receivers;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.*;
import java.time.Duration;

import app.core.alarm.AlarmOutputs;
import app.core.model.AlarmEntry;
import app.core.model.NapRecord;
import app.core.state.SleepState;

import static app.core.alarm.AlarmScheduler.*;
import static app.core.alarm.AlarmSchedulerTest.*;
import static com.briteria.activities.AlarmConfigurationActivityTest.setUpDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Instrumenting these packages routes their framework calls through Robolectric's shadows,
 * including the shadow clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core.alarm", "com.briteria"})
public class AlarmReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager manager;
    private ShadowVibrator vibrator;
    private long now;

    @Before
    public void setUp() {
        // setUpDevice returns the device's current time, the base that expected trigger times
        // below are computed from.
        now = setUpDevice();
        // AlarmOutputs keeps its players in a static list, so outputs left by an earlier test are
        // stopped before the list is read.
        AlarmOutputs.stopAll();
        // Every data source reports a 60 s length, so the shadow player can prepare and play any
        // path without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** At the OS alarm's time, the OS hands its intent to the receiver. */
    private void fire(String action, long id) {
        ShadowAlarmManager.ScheduledAlarm alarm = osAlarm(context, action, id);
        // Advancing by the gap to the trigger time makes the clock equal the trigger, as at a real
        // delivery.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
        new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps notification id while the app runs. */
    private void tap(int id) {
        // Delivering the notification's content intent with newIntent to an already set-up, paused
        // MainActivity reproduces a tap while the app is open.
        Robolectric.buildActivity(MainActivity.class).setup().pause()
                .newIntent(shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent()).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firingRingsTheOutputsAndSwitchesTheOneShotOff() {
        AlarmEntry alarm = arm(context, "one shot", 10, 30);
        alarm.ringtoneEnabled = alarm.vibrationEnabled = 1;
        alarm.ringtonePath = "Birds:::/sdcard/birds.mp3";
        alarm.ringtoneVolume = 50;
        alarm.ringtoneFadeIn = 10;
        alarm.vibrationPulse = 2;
        alarm.vibrationPause = 3;
        fire(ACTION_ALARM, alarm.id);

        ShadowMediaPlayer player = shadowOf(AlarmOutputs.players.get(0));
        assertEquals("/sdcard/birds.mp3", player.getSourceUri().getPath());
        assertEquals(0f, player.getLeftVolume(), 0.01);
        // With a 10 s fade-in to volume 50, the player starts at 0 and reaches 0.5 after ten
        // seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.5f, player.getLeftVolume(), 0.01);
        // A pulse of 2 and a pause of 3 give a pattern of no delay, 2000 ms on and 3000 ms off.
        assertArrayEquals(new long[]{0, 2000, 3000}, vibrator.getPattern());
        // After firing, the one-shot alarm is switched off and leaves neither an OS alarm nor
        // notification 1.
        assertEquals(0, alarm.powerState);
        assertNull(osAlarm(context, ACTION_ALARM, alarm.id));
        assertNull(shadowOf(manager).getNotification(1));

        // the ringing notification stops it all
        new AlarmReceiver().onReceive(context, shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent());
        assertTrue(AlarmOutputs.players.isEmpty());
        assertFalse(vibrator.isVibrating());
    }

    /** A sleep tracked from 23:20 tonight, each minute still but the given (minutes after 23:20, count) pairs. */
    private void sleepFrom2320(int... stirs) {
        // Advancing 13 h 20 min from the device's start time reaches 23:20.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(13 * 60 + 20));
        NapRecord nap = new NapRecord();
        nap.startTime = ShadowSystem.currentTimeMillis();
        // 460 minute points cover 23:20 to 07:00. A pair (m, n) puts n movements at index m - 1,
        // so 430 marks the minute ending 06:30.
        for (int i = 0; i < 460; i++) nap.points.add(0);
        for (int i = 0; i < stirs.length; i += 2) nap.points.set(stirs[i] - 1, stirs[i + 1]);
        SleepState.getInstance().naps.add(0, nap);
        SleepState.getInstance().isSleeping = true;
    }

    /** A 07:00 alarm whose ringtone rings by basis (tolerance 18, sensitivity 50): its OS alarm fires until it rings. Minutes from 07:00 to the ring. */
    private long ringsAt(String basis, String repeat) {
        AlarmEntry alarm = arm(context, repeat, 7, 0);
        alarm.ringtoneEnabled = 1;
        alarm.ringtonePath = "Birds:::/sdcard/birds.mp3";
        alarm.ringtoneBasis = basis;
        alarm.ringtoneTolerance = 18;
        alarm.ringtoneSensitivity = 50;
        setNext(context, alarm);
        long set = alarm.alarmTimestamp;
        // The OS alarm is set the tolerance, 18 minutes, before the latest time, which opens the
        // window at 06:42.
        assertEquals(set - 18 * 60000L, osAlarm(context, ACTION_ALARM, alarm.id).triggerAtTime);
        while (AlarmOutputs.players.isEmpty()) fire(ACTION_ALARM, alarm.id);
        // A negative result means a ring before 07:00: -10 is 06:50.
        return (ShadowSystem.currentTimeMillis() - set) / 60000;
    }

    @Test
    public void cycleAlarmRingsAtTheLastFullCycleEndInItsWindow() {
        sleepFrom2320();
        // Five 90-minute cycles from 23:20 end at 06:50, inside the 06:42 to 07:00 window.
        assertEquals(-10, ringsAt("cycle", "every day")); // 06:50, the fifth cycle's end
        AlarmEntry alarm = SleepState.getInstance().alarms.get(0); // armed once more, for tomorrow
        // The next 07:00 is 10 minutes plus 24 hours after the 06:50 ring.
        assertEquals(ShadowSystem.currentTimeMillis() + (10 + 24 * 60) * 60000L, alarm.alarmTimestamp);
        assertEquals(alarm.alarmTimestamp - 18 * 60000L, osAlarm(context, ACTION_ALARM, alarm.id).triggerAtTime);
    }

    @Test
    public void smartAlarmRingsAtTheFirstStirringMinuteInItsWindow() {
        // In the 06:42 window, the minute ending 06:47 is the first with enough movement, so the
        // ring is 13 minutes early.
        sleepFrom2320(430, 20, 444, 5, 447, 6); // 06:30 is before the window, 06:44 below 6 movements
        assertEquals(-13, ringsAt("smart", "one shot"));
    }

    @Test
    public void remAlarmRingsAtTheFirstRemMinuteInItsWindow() {
        sleepFrom2320(430, 2, 444, 5, 448, 3); // 06:44 is light sleep
        // The minute ending 06:48 gives the ring at 12 minutes before 07:00.
        assertEquals(-12, ringsAt("rem", "one shot"));
    }

    @Test
    public void withoutTrackedSleepItRingsAtItsLatestTime() {
        // Only the clock moves here, no nap is added, and the alarm rings at its latest time,
        // 07:00.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(13 * 60 + 20));
        assertEquals(0, ringsAt("cycle", "one shot"));
    }

    @Test
    public void brightLightShowsTheImageBrighteningTheStopClosesItAndSystemBrightnessStays() throws Exception {
        File image = new File(context.getFilesDir(), "dawn.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 × 30 PNG is written so that the shown bitmap can be compared by pixel count
            // later.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentResolver resolver = context.getContentResolver();
        // Automatic mode and brightness 77 are set first so the test can check that they are
        // unchanged after the light closes.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 77);
        AlarmEntry alarm = arm(context, "one shot", 10, 30);
        alarm.brightlightEnabled = 1;
        alarm.brightlightImage = "dawn:::" + image.getPath();
        alarm.brightlightBrightness = 80;
        alarm.brightlightFadeIn = 10;
        fire(ACTION_ALARM, alarm.id);

        Notification ringing = shadowOf(manager).getNotification(5);
        BrightLightActivity light = Robolectric.buildActivity(BrightLightActivity.class, shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        // The window starts at 0.01, is 0.4 after 5.5 s and 0.8 (brightness 80) at the end of the
        // 10 s fade-in.
        assertEquals(0.01f, light.getWindow().getAttributes().screenBrightness, 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(0.4f, light.getWindow().getAttributes().screenBrightness, 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0.8f, light.getWindow().getAttributes().screenBrightness, 0.001);
        // Picasso decodes on its own threads, so each try sleeps 20 ms of real time between looper
        // idles, for up to 100 tries, until a BitmapDrawable is set.
        for (int i = 0; i < 100 && !(light.imageView.getDrawable() instanceof BitmapDrawable); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso loads on its own threads
        }
        Bitmap shown = shadowOf(((BitmapDrawable) light.imageView.getDrawable()).getBitmap()).getCreatedFromBitmap();
        // The source bitmap's pixel count must be 40 × 30 = 1200.
        assertEquals(40 * 30, shown.getWidth() * shown.getHeight());

        // The delete intent stands for the notification being swiped away. It finishes the light
        // and leaves the brightness settings as they were before.
        new AlarmReceiver().onReceive(context, shadowOf(ringing.deleteIntent).getSavedIntent()); // swiped away
        assertTrue(light.isFinishing());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(77, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void repeatingIsArmedAgainAutoDeleteDroppedSleepOnlyAlarmSilentWhileAwake() {
        AlarmEntry daily = arm(context, "every day", 10, 30);
        // With alwaysState 0 and no sleep in progress, the alarm fires without vibrating.
        daily.alwaysState = 0;
        daily.vibrationEnabled = 1;
        fire(ACTION_ALARM, daily.id);
        assertFalse(vibrator.isVibrating());
        // An every-day alarm at 10:30 is re-armed for the next day, 24 h 30 min after now.
        assertEquals(now + Duration.ofMinutes(24 * 60 + 30).toMillis(), osAlarm(context, ACTION_ALARM, daily.id).triggerAtTime);

        AlarmEntry once = arm(context, "one shot, auto delete", 11, 0);
        fire(ACTION_ALARM, once.id);
        // An auto-delete one-shot leaves the alarm list after firing, while the daily alarm stays.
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
        // One 90-minute cycle and 10 minutes of prep before 12:00 is 10:20, 20 minutes after now.
        assertEquals(now + 20 * 60000L, ShadowSystem.currentTimeMillis()); // 12:00 - 90 - 10 min
        // Cancelling notification 3 stands for a swipe, and after 5 minutes the reminder has
        // posted it again.
        manager.cancel(3); // swiped away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(shadowOf(manager).getNotification(3));

        tap(3);
        assertNull(shadowOf(manager).getNotification(3));
        // The tap clears the notification and the static reminderHandler.
        assertNull(AlarmReceiver.reminderHandler);
    }

    @Test
    public void bedtimeOptionSchedulesNotification4AndItsTapStartsSleep() {
        AlarmEntry alarm = arm(context, "every day", 23, 0);
        alarm.bedtimeFullCycles = 5;
        alarm.bedtimePrepTime = 20;
        CheckBox box = Robolectric.buildActivity(OptionsActivity.class).setup().get().findViewById(R.id.cbBedtimeNotification);
        box.performClick();
        // The first click turns the bedtime option off, so no OS alarm with id 4 exists. The
        // second turns it on again at 23:00 minus five 90-minute cycles and 20 minutes of prep.
        assertNull(osAlarm(context, ACTION_BEDTIME, 4));
        box.performClick();
        assertEquals(alarm.alarmTimestamp - (5 * 90 + 20) * 60000L, osAlarm(context, ACTION_BEDTIME, 4).triggerAtTime);

        fire(ACTION_BEDTIME, 4);
        // Firing the bedtime alarm posts notification 4, and tapping it clears the notification
        // and starts sleep.
        tap(4);
        assertNull(shadowOf(manager).getNotification(4));
        assertTrue(SleepState.getInstance().isSleeping);
    }
}
