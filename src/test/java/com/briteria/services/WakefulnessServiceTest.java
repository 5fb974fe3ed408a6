/*
 * Tests the wakefulness battery indicator that the Options screen's checkbox switches. Setup fixes
 * the clock, resets the statics with freshState, runs AsyncTasks inline, opens Options from the
 * sleep tab's settings button and adds a nap of exactly 8 h. Clicking the box stores the flag and
 * trial timestamp and starts WakefulnessService, whose notification 234 shows the battery percent
 * and the time left and is updated each minute. A trial timestamp older than two weeks keeps the
 * box off, with a purchase toast.
 */
package com.briteria.services;

import android.app.*;
import android.content.*;
import android.os.*;
import android.widget.CheckBox;

import app.core.model.NapRecord;
import app.core.state.SleepState;
import com.briteria.R;
import com.briteria.activities.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core", "com.briteria"})
public class WakefulnessServiceTest {

    static final long HOUR = 3600000L;
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("sleep", Context.MODE_PRIVATE);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    long now;
    CheckBox box;

    // a new user: no SleepState and no MainActivity left from an earlier test
    public static void freshState() throws Exception {
        Field instance = SleepState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // NightModeTest calls this too, so it clears the MainActivity instance as well as the
        // SleepState.
        MainActivity.instance = null;
    }

    // a user who slept from 10 h to 2 h ago (and a minute) opens the Options screen from the Sleep tab
    @Before
    public void openOptions() throws Exception {
        // A fixed clock makes the times in the notification text repeatable.
        SystemClock.setCurrentTimeMillis(1709640000000L);
        freshState();
        // Running AsyncTasks on the calling thread makes their results visible before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.sleepFragment.settingsButton.performClick();
        box = Robolectric.buildActivity(OptionsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.cbWakeBattery);
        now = ShadowSystem.currentTimeMillis();
        NapRecord nap = new NapRecord();
        // The extra minute shifts both ends, so the nap stays exactly 8 h long.
        nap.startTime = now - 10 * HOUR + 60000;
        nap.endTime = now - 2 * HOUR + 60000;
        SleepState.getInstance().naps.add(nap);
    }

    String text(Notification n) {
        // Title and text are joined with one space, the form the assertions compare.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void indicatorShowsTheBatteryEachMinuteUntilSwitchedOff() {
        box.performClick();
        assertTrue(prefs.getBoolean("wakefulnessIndicator", false));
        // The trial timestamp must be within 1 s of now.
        assertEquals(now, prefs.getLong("wakefulnessTimestamp", 0), 1000);
        Robolectric.buildService(WakefulnessService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // 8 h asleep give 16 h awake; 2 h are used: 14 h (87 %) left
        Notification n = shadowOf(notifications).getNotification(234);
        // 87 % shows the battery_85 icon.
        assertEquals(R.drawable.battery_85, n.getSmallIcon().getResId());
        assertEquals("87% 14:00 remaining", text(n));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One minute of looper time later the remaining time reads 13:59.
        assertEquals("87% 13:59 remaining", text(shadowOf(notifications).getNotification(234)));

        box.performClick();
        assertFalse(prefs.getBoolean("wakefulnessIndicator", true));
        assertEquals(WakefulnessService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(234));
    }

    @Test
    public void afterTheTwoWeekTrialItAsksForThePurchase() {
        // A timestamp 15 days old is past the two-week trial, so the click starts no service and
        // only shows the purchase toast.
        prefs.edit().putLong("wakefulnessTimestamp", now - 15 * 24 * HOUR).apply();
        box.performClick();
        assertFalse(prefs.getBoolean("wakefulnessIndicator", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());
    }
}
