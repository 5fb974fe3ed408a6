/*
 * Runs ActigraphService's minute rules directly. start builds the service with a mode extra, and
 * minutes feeds acceleration samples and then calls onMinute, so each minute is stepped by hand
 * without sensors or timers. freshState resets SleepState's static instance by reflection so every
 * test starts with a new state. started reads the next activity the service launched, which is how
 * sleep onset and wake-up show.
 */
package com.briteria.services;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import app.core.model.NapRecord;
import app.core.state.SleepState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The actigraph's rules, minute by minute through the service's own steps. */
@RunWith(RobolectricTestRunner.class)
public class ActigraphServiceTest {

    SleepState state;

    @Before
    public void freshState() throws Exception {
        Field instance = SleepState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static instance to null makes getInstance build a new SleepState.
        instance.set(null, null);
        state = SleepState.getInstance();
    }

    static ActigraphService start(String mode) {
        return Robolectric.buildService(ActigraphService.class, new Intent().putExtra("mode", mode))
                .create().startCommand(0, 1).get();
    }

    static void minutes(ActigraphService service, int count, int moves) {
        for (int m = 0; m < count; m++) {
            for (int i = 0; i < moves; i++) {
                // Each group of three samples counts as one movement, so moves is that minute's
                // movement count.
                service.onAcceleration(12f);
                service.onAcceleration(12.5f); // the same movement
                service.onAcceleration(9.8f);
            }
            service.onMinute();
        }
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void sleepOnsetNeedsTwentyStillMinutesInARow() {
        ActigraphService service = start("autoTracking");
        minutes(service, 19, 0);
        // Two movements break the still spell, while one still counts as still, so 1 + 18 still
        // minutes do not start sleep and the next one does.
        minutes(service, 1, 2); // moved: the spell starts again
        minutes(service, 1, 1); // one movement is still still
        minutes(service, 18, 0);
        assertNull(started());
        minutes(service, 1, 0);
        assertTrue(started().getBooleanExtra("autoTrackingHit", false));
    }

    @Test
    public void wakeUpComesOnceAndOnlyAfterTwentyMinutesOfSleep() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sleep", Context.MODE_PRIVATE).edit()
                .putBoolean("offTracking", true).apply();
        NapRecord nap = new NapRecord();
        nap.startTime = 1000000L;
        state.naps.add(nap);
        state.isSleeping = true;
        state.screenOff = true;
        ActigraphService service = start("sleepTracking");
        // Three restless minutes open the nap, then 20 still minutes follow.
        minutes(service, 3, 10); // a restless start is no wake-up
        minutes(service, 20, 0);
        state.screenOff = false; // screen on: awake without a movement
        // With the screen on, three minutes without movement end the sleep.
        minutes(service, 3, 0);
        assertEquals(Integer.valueOf(30), nap.points.get(25));
        Intent wake = started();
        // The finish time is the nap start plus the 3 restless and 20 still minutes, and the
        // change is the 3 awake minutes.
        assertEquals(nap.startTime + 23 * 60000L, wake.getLongExtra("finishTime", 0));
        assertEquals(3, wake.getLongExtra("durationMinuteChange", 0));
        // Movement after the wake-up starts no second one.
        minutes(service, 1, 10);
        assertNull(started());
    }
}
