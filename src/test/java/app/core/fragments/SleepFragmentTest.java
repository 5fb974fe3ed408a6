/*
 * Tests the Sleep tab of MainActivity: starting and ending a sleep by hand or through auto
 * tracking, the actigraph minutes that ActigraphService records, the drawer header times,
 * tooltips, the tab's rows, and what OptionsActivity toggles. Each test resets the SleepState
 * singleton and the fragment's static animator and tooltip, fixes SystemClock at NOW and moves
 * time only through idle, which advances the main looper clock. start builds a MainActivity, and
 * options changes settings through a real OptionsActivity between pause and resume. actigraph
 * builds the service the app last asked for, and minute feeds that service one minute of
 * accelerometer events.
 */
package app.core.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.briteria.R;
import com.briteria.activities.MainActivity;
import com.briteria.activities.OptionsActivity;
import com.briteria.services.ActigraphService;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.core.model.NapRecord;
import app.core.state.SleepState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Sleep tab as MainActivity hosts it; the app runs on the host's clock, from 2024-03-10 22:00 UTC. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core", "com.briteria"})
public class SleepFragmentTest {

    // Every test's clock starts here; the main looper advances it only through idle.
    static final long NOW = 1710108000000L;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("sleep", Context.MODE_PRIVATE);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SleepState state;

    @Before
    public void freshApp() throws Exception {
        SystemClock.setCurrentTimeMillis(NOW);
        // Nulling the private instance field makes getInstance build a fresh SleepState, so
        // nothing held in memory carries over between tests.
        Field instance = SleepState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        state = SleepState.getInstance();
        // These statics outlive activities; a value left by an earlier test would otherwise be
        // seen by this test's null and not-null checks on them.
        MainActivity.instance = null;
        SleepFragment.trackingAnimatorSet = null;
        SleepFragment.tooltipPopup = null;
    }

    static void idle(long ms) {
        // Runs every task due within ms and moves SystemClock forward by the same span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    SleepFragment start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // idle(0) runs what setup left queued without moving the clock.
        idle(0);
        // Activities started during setup are dropped, so later getNextStartedActivity calls see
        // only what the test caused.
        shadowOf(app).clearNextStartedActivities();
        // Each call builds a new MainActivity, so a second call creates the main screen again
        // while a sleep may be running.
        return activity.sleepFragment;
    }

    /** Opens OptionsActivity over MainActivity, ticks the boxes and goes back. */
    void options(int... boxes) {
        // MainActivity is paused first and resumed after, so it picks up the new settings on
        // resume, as when the user returns from options.
        controller.pause();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        for (int box : boxes) {
            // Each click toggles a checkbox, so listing a box twice would undo it.
            options.findViewById(box).performClick();
        }
        options.finish();
        controller.resume();
        idle(10);
    }

    void toggleAutoTrackingInDrawer() {
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu()
                .performIdentifierAction(R.id.action_toggle_autotracking, 0);
        idle(10);
    }

    /** The ActigraphService the app asked for, running on the host's accelerometer. */
    ActigraphService actigraph(String mode) {
        // Takes the next service start from the shadow's queue; each start is read once, so
        // calling this consumes it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ActigraphService.class.getName(), intent.getComponent().getClassName());
        assertEquals(mode, intent.getStringExtra("mode"));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added only when missing, so a second call in the same test reuses
        // it.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // create followed by startCommand runs the service for that intent, and the instance is
        // returned to be driven directly.
        return Robolectric.buildService(ActigraphService.class, intent).create().startCommand(0, 1).get();
    }

    /** One minute on the host, the phone moved `moves` times. */
    void minute(int moves) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Each move is a pair of events, y at 4 then at 0 with z at gravity; minute(3) sends six
        // events, and the tests then expect a point of 3 for that minute.
        for (int i = 0; i < 2 * moves; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{0f, i % 2 == 0 ? 4f : 0f, 9.81f}).setTimestamp(i).build());
        }
        // Advancing 60 s closes the minute on the host clock.
        idle(60000);
    }

    void assertActigraphStopped() {
        // Reads the next stop from the shadow's queue, so each expected stop is checked once.
        assertEquals(ActigraphService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sleepButtonRecordsASleepAndShowsItsActigraph() {
        SleepFragment fragment = start();
        fragment.sleepButton.performClick();
        assertTrue(state.isSleeping);
        assertEquals("Sleep well", activity.getTitle().toString());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // heard since sleepOnset
        // Starting a sleep asks for the service in sleepTracking mode.
        actigraph("sleepTracking");
        // A minute with 3 moves and then a still one give the points 3 and 0.
        minute(3);
        minute(0);

        fragment.sleepButton.performClick();
        assertFalse(state.isSleeping);
        assertActigraphStopped();
        long end = state.naps.get(0).endTime;
        assertEquals(View.VISIBLE, fragment.graphLayout.getVisibility());
        assertEquals(Arrays.asList(3, 0), fragment.graphView.points);
        // Reloading from storage shows that the points and end time were saved, not only kept in
        // memory.
        state.loadData(app);
        assertEquals(Arrays.asList(3, 0), state.naps.get(0).points);
        assertEquals(end, state.naps.get(0).endTime);
    }

    @Test
    public void aNightKeepsItsMovementWhenTheMainScreenIsCreatedAgain() {
        start().sleepButton.performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        actigraph("sleepTracking");
        minute(3);
        SleepFragment reopened = start(); // from the launcher, during the sleep
        minute(0);
        reopened.sleepButton.performClick();
        // The minute before the second start and the minute after it both reach the same nap.
        assertEquals(Arrays.asList(3, 0), reopened.graphView.points);
    }

    @Test
    public void drawerHeaderShowsTimeAsleepAndAwake() {
        SleepFragment fragment = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.left_drawer);
        TextView title = nav.getHeaderView(0).findViewById(R.id.tvAwake);
        TextView time = nav.getHeaderView(0).findViewById(R.id.tvAwakeTime);

        fragment.sleepButton.performClick();
        // 61 minutes asleep reads as 1 hour 1 minute in the header.
        idle(61 * 60000);
        drawer.openDrawer(nav, false);
        assertEquals("Sleep", title.getText().toString());
        assertEquals("1 hour 1 minute", time.getText().toString());
        drawer.closeDrawer(nav, false);

        fragment.sleepButton.performClick();
        // Awake time counts from the end of the sleep, so 125 minutes gives 2 hours 5 minutes.
        idle(125 * 60000);
        drawer.openDrawer(nav, false);
        assertEquals("Awake", title.getText().toString());
        assertEquals("2 hours 5 minutes", time.getText().toString());
    }

    @Test
    public void drawerItemTurnsAutoTrackingOnAndOff() {
        start();
        toggleAutoTrackingInDrawer();
        assertTrue(prefs.getBoolean("autoTracking", false));
        assertNotNull(SleepFragment.trackingAnimatorSet); // the host ends it at once
        // Auto tracking runs the service in autoTracking mode in the foreground, with notification
        // id 1337.
        assertEquals(1337, shadowOf(actigraph("autoTracking")).getLastForegroundNotificationId());

        toggleAutoTrackingInDrawer();
        assertFalse(prefs.getBoolean("autoTracking", true));
        assertActigraphStopped();
        // Turning auto tracking off stops the service and clears the static animator.
        assertNull(SleepFragment.trackingAnimatorSet);
    }

    @Test
    public void optionsTurningAutoTrackingOffStopsTheButtonTurning() {
        start();
        options(R.id.cbAutoTracking);
        ActigraphService service = actigraph("autoTracking");
        assertNotNull(SleepFragment.trackingAnimatorSet);
        controller.pause();
        // A second OptionsActivity, left unfinished, unticks the box while MainActivity is paused.
        Robolectric.buildActivity(OptionsActivity.class).setup().get().findViewById(R.id.cbAutoTracking).performClick();
        assertActigraphStopped();
        // The host only records the stop, so onDestroy is called by hand before MainActivity
        // resumes.
        service.onDestroy();
        controller.resume();
        // After resume, the button's turning animation is gone.
        assertNull(SleepFragment.trackingAnimatorSet);
    }

    @Test
    public void optionsTurnAutoTrackingOnWithPromptAndStillSpellStartsSleep() {
        start();
        options(R.id.cbAutoTracking);
        assertEquals("Sleep tracking", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Turning auto tracking on shows a prompt and records its time, within a second of NOW.
        assertEquals(NOW, state.trackingPromptTime, 1000);
        ActigraphService service = actigraph("autoTracking");

        // After twenty minute ticks with no sensor events, the service has started MainActivity
        // with a hit intent.
        for (int i = 0; i < 20; i++) {
            service.onMinute();
        }
        Intent hit = shadowOf(app).getNextStartedActivity();
        assertTrue(hit.getBooleanExtra("autoTrackingHit", false));
        assertEquals(0, hit.getIntExtra("tab", -1));
        // The hit intent is delivered as a new intent to the paused activity, as a real launch
        // would deliver it.
        controller.pause().newIntent(hit).resume();
        idle(10);
        assertTrue(state.isSleeping);
        assertEquals(1, state.naps.size());
        // The autoTracking service is stopped and a sleepTracking one is asked for in its place.
        assertActigraphStopped();
        actigraph("sleepTracking");
    }

    @Test
    public void settingsButtonOpensOptionsAndTabShowsItsTooltip() {
        start().settingsButton.performClick();
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        idle(10);
        PopupWindow shown = shadowOf(app).getLatestPopupWindow(); // the host ends its slide at once
        assertNotNull(shown);
        // The popup shown is the same static one the fragment keeps.
        assertSame(SleepFragment.tooltipPopup, shown);
        assertEquals(app.getString(R.string.sleep_tooltip), ((TextView) shown.getContentView()).getText().toString());
    }

    @Test
    public void rowsLeadToActivitiesAndHistoryShowDebtAndOptionsHideThem() {
        for (int night = 1; night <= 2; night++) { // 6 h and 7 h
            NapRecord nap = new NapRecord();
            nap.id = night;
            // Night n starts n days before NOW and lasts 5 + n hours.
            nap.startTime = NOW - night * 86400000L;
            nap.endTime = nap.startTime + (5 + night) * 3600000L;
            nap.date = NapRecord.dateOf(nap.startTime);
            state.naps.add(nap);
        }
        // The nights are persisted before start so that the new activity loads them.
        state.persist(app);
        SleepFragment fragment = start();
        assertEquals("Sleep debt (last 7 nights): 3 h 00 min", fragment.sleepDebtRow.getText().toString());
        // The second day cell leads to page 2, and the activities row to page 5, of the view
        // pager.
        fragment.calendarDays.getChildAt(1).performClick();
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(0).select();
        idle(10);
        activity.sleepFragment.activitiesRow.performClick();
        assertEquals(5, MainActivity.viewPager.getCurrentItem());

        tabs.getTabAt(0).select();
        options(R.id.cbHideActivities, R.id.cbHideCalendar, R.id.cbHideSleepDebt);
        // The fragment is read again from the activity, so the checks hit the one now hosted.
        fragment = activity.sleepFragment;
        for (View row : new View[]{fragment.activitiesRow, fragment.calendarRow, fragment.sleepDebtRow}) {
            assertEquals(View.GONE, row.getVisibility());
        }
    }

    @Test
    public void offTrackingEndsSleepWhenMovementResumesAndSleepAudioRecords() {
        // Permissions are granted beforehand, so recording starts without a request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SleepFragment fragment = start();
        options(R.id.cbOffTracking, R.id.cbNoiseRecording);
        fragment.sleepButton.performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ActigraphService service = actigraph("sleepTracking");
        NapRecord nap = state.naps.get(0);
        // The recording file sits in a BriteRia folder and is named after the nap's date.
        assertTrue(service.audioPath.endsWith("/BriteRia/" + nap.date + "_1.3gp"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(service.recorder).getState());

        // Twenty still minutes pass with no sensor events, then two minutes of 12 moves each.
        idle(20 * 60000);
        minute(12);
        minute(12);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // up: a minute with the screen on is awake
        minute(0);
        // 23 minutes pass in all; the nap ends at minute 20, and the intent's durationMinuteChange
        // of 3 matches the minutes after that point.
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertTrue(stop.getBooleanExtra("autoStoppingHit", false));
        assertEquals(3, stop.getLongExtra("durationMinuteChange", 0));
        controller.pause().newIntent(stop).resume();
        idle(10);
        assertFalse(state.isSleeping);
        assertEquals(nap.startTime + 20 * 60000, state.naps.get(0).endTime);
        // There is one point per minute up to the new end, making 20.
        assertEquals(20, state.naps.get(0).points.size());
        assertActigraphStopped();
    }

    @Test
    public void screenOnAfterAMinuteOfSleepSetsTheNightBrightness() {
        TimeZone zone = TimeZone.getDefault();
        // Calendar reads the real clock: a zone where it is now noon
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifting the default zone by 12 minus the UTC hour makes local time noon; at 09 UTC, for
        // example, the zone becomes GMT+3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - hour)));
        try {
            // Brightness handling is switched on in preferences before the activity starts.
            prefs.edit().putBoolean("userActivatedBrightness", true).apply();
            SleepFragment fragment = start();
            state.overlayActive = true;
            fragment.sleepButton.performClick();
            actigraph("sleepTracking");
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle(500);
            assertTrue(state.overlayActive); // not before a minute of sleep
            minute(0);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle(500);
            // After a minute of sleep, screen-on turns the overlay off and writes a system
            // brightness of 5.
            assertFalse(state.overlayActive);
            assertEquals(5, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        } finally {
            // The default zone is restored even when an assertion fails, so later tests run in the
            // real zone.
            TimeZone.setDefault(zone);
        }
    }
}
