package app.core.tasks;

import android.content.*;
import android.os.*;

import app.core.model.NapRecord;
import app.core.state.SleepState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core", "com.briteria"})
public class WakefulnessTaskTest {

    static final long HOUR = 3600000L, NOW = 1709640000000L;
    SharedPreferences prefs;

    // runs the task on the given naps (newest first); returns the stored values and the charging flag
    String run(long... startsAndEnds) {
        SleepState state = SleepState.getInstance();
        state.naps.clear();
        for (int i = 0; i < startsAndEnds.length; i += 2) {
            NapRecord nap = new NapRecord();
            nap.startTime = NOW - startsAndEnds[i] * HOUR;
            nap.endTime = startsAndEnds[i + 1] < 0 ? 0 : NOW - startsAndEnds[i + 1] * HOUR;
            state.naps.add(nap);
        }
        new WakefulnessTask(() -> { }).execute(prefs);
        shadowOf(Looper.getMainLooper()).idle();
        return prefs.getLong("accuSleepMillis", -1) / HOUR + " " + prefs.getLong("wakefulnessMillis", -1) / HOUR
                + " " + prefs.getInt("wakefulnessPercent", -1) + " " + state.charging;
    }

    @Test
    public void countsTheLastDaysSleepAndTheTimeAwakeSinceTheLastNap() throws Exception {
        com.briteria.services.WakefulnessServiceTest.freshState();
        SystemClock.setCurrentTimeMillis(NOW);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // a nap 3..1 h ago and one 30..20 h ago, cut at 24 h: 6 h asleep, 12 h - 1 h awake
        assertEquals("6 11 91 false", run(3, 1, 30, 20));
        // a sleep running for 5 h: charging, nothing used yet
        assertEquals("5 10 100 true", run(5, -1));
        // awake longer than the sleep allows: below zero, shown as 0 %
        assertEquals("2 -10 0 false", run(16, 14));
        assertEquals("0 0 0 false", run());
    }
}
