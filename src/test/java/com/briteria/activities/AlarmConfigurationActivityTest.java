/*
 * Exercises the alarm editing screen under Robolectric with a fixed clock, a media provider
 * answering one audio row and the preferences file named sleep, all prepared before each test.
 * Each test opens the screen with a difficulty preference and a new-or-existing flag. Sub-screens
 * it starts for a result run through answer, which builds the started screen, lets a lambda act on
 * it and feeds its result back. Each test then reads the fields and preferences the screen set
 * from those results. The static helpers setUpDevice, answer, pick and ok keep no state of their
 * own.
 */
package com.briteria.activities;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.ListView;

import com.briteria.R;
import com.briteria.dialogs.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.function.Consumer;

import app.core.model.AlarmEntry;
import app.core.state.SleepState;

import static app.core.alarm.AlarmSchedulerTest.arm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core.alarm", "com.briteria"})
public class AlarmConfigurationActivityTest {
    /** The device's media: one audio file. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a row only for audio URIs whose projection includes _data. The two values fill
         * columns in projection order, so the caller must ask for exactly two columns with the
         * title first; MatrixCursor rejects a row whose length differs from its column count.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (projection == null || !uri.getPath().contains("audio") || !Arrays.asList(projection).contains("_data")) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Birds", "/sdcard/birds.mp3"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Now is Wednesday 15 May 2024 10:00 local; the app was installed now and started; no alarms; awake. */
    public static long setUpDevice() {
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MAY, 15, 10, 0, 0);
        // Calendar.set leaves the milliseconds of the current instant in place, so dividing and
        // multiplying by 1000 truncates to whole seconds: a reading ending in 437 ms becomes one
        // ending in 000, giving every test the same now.
        long millis = now.getTimeInMillis() / 1000 * 1000;
        SystemClock.setCurrentTimeMillis(millis);
        // Registers Media under the authority media, so content queries the app makes to that
        // authority reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        // commit writes synchronously, so the install time is stored before SleepState reloads
        // from it on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("sleep", 0).edit().putLong("installTimestamp", millis).commit();
        SleepState.getInstance().loadData(RuntimeEnvironment.getApplication());
        // Assigned after loadData, so the awake state holds whatever was loaded.
        SleepState.getInstance().isSleeping = false;
        return millis;
    }

    /** Opens the screen `from` started for a result, lets the user act on it, hands its result back. */
    public static <T extends Activity> void answer(Activity from, Class<T> type, Consumer<T> user) {
        // Must run after the click that starts the screen: it takes the next intent started for a
        // result from `from` and fails if there is none or its target class is not `type`.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        // The request intent is passed in, so the started screen sees the extras the caller put in
        // it.
        T screen = Robolectric.buildActivity(type, request).setup().get();
        user.accept(screen);
        // receiveResult hands the screen's result code and intent to from's onActivityResult, as
        // returning from that screen would.
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // performItemClick with a null view runs the list's item click listener for that position, as
    // a tap on the row would.
    public static void pick(PlayListImageSoundActivity picker, int position) {
        ((ListView) picker.findViewById(R.id.lvPlaylist)).performItemClick(null, position, 0);
    }

    public static void ok(Activity dialog) {
        dialog.findViewById(R.id.btDialogOk).performClick();
    }

    private long now;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        now = setUpDevice();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sleep", 0);
    }

    // The difficulty preference is written before the screen is built, so it is what the screen
    // reads on creation. An isNew of 1 means a fresh alarm, and 0 means editing the alarm at index
    // 0.
    private AlarmConfigurationActivity open(String mode, int isNew) {
        prefs.edit().putString("alarm_difficulty", mode).commit();
        return Robolectric.buildActivity(AlarmConfigurationActivity.class, new Intent().putExtra("new", isNew).putExtra("alarmIndex", 0)).setup().get();
    }

    @Test
    public void expertModeOnlyInTheTrialFromInstall() {
        AlarmConfigurationActivity aca = open("simple", 1);
        aca.expertRadio.performClick();
        assertEquals(View.VISIBLE, aca.alwaysLayout.getVisibility());
        assertEquals("expert", prefs.getString("alarm_difficulty", ""));

        // Moving the install 15 days back ends the period in which expert is offered. After a
        // reload, a screen opened with expert shows advanced and makes the purchase row visible.
        prefs.edit().putLong("installTimestamp", now - 15 * 86400000L).commit();
        SleepState.getInstance().loadData(aca);
        aca = open("expert", 1);
        assertTrue(aca.advancedRadio.isChecked());
        assertEquals(View.VISIBLE, aca.purchaseLayout.getVisibility());
    }

    @Test
    public void saveRefusedWithoutOutputOrTuneAndCancelAsksFirst() {
        AlarmConfigurationActivity aca = open("advanced", 1);
        // With no output chosen, saving is refused with a not set toast. Turning on the ringtone
        // only moves the refusal to the missing tune, and no alarm is stored in either case.
        aca.saveButton.performClick();
        assertEquals("not set", ShadowToast.getTextOfLatestToast());
        aca.ringtoneSwitchLayout.performClick();
        aca.saveButton.performClick();
        assertEquals("Ringtone tune not set", ShadowToast.getTextOfLatestToast());
        assertTrue(SleepState.getInstance().alarms.isEmpty());

        // Cancel does not finish at once but asks in a dialog. The positive button finishes with
        // RESULT_CANCELED once the looper runs the posted work.
        aca.cancelButton.performClick();
        assertFalse(aca.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(aca).getResultCode());
        assertTrue(aca.isFinishing());
    }

    @Test
    public void editsTheStoredAlarm() {
        // arm returns the entry SleepState holds, so fields set here are what the screen loads,
        // and the saved changes are seen through the same object.
        AlarmEntry stored = arm(RuntimeEnvironment.getApplication(), "Mo", 6, 45);
        stored.ringtoneEnabled = 1;
        stored.difficulty = 2;
        stored.ringtonePath = "Birds:::/sdcard/birds.mp3";
        prefs.edit().putLong("alarmActiveNotificationDismissedAlarmId", stored.id).commit();

        AlarmConfigurationActivity aca = open("simple", 0);
        // The stored difficulty of 2 shows as advanced even though the preference says simple, so
        // the alarm's own setting wins when editing.
        assertTrue(aca.advancedRadio.isChecked());
        assertTrue(aca.timeText.getText().toString().contains("06:45"));
        assertEquals("Birds", aca.ringtoneText.getText().toString());
        aca.alarmLabelLayout.performClick();
        answer(aca, DialogAlarmLabel.class, d -> { d.labelEdit.setText("Gym"); ok(d); });
        aca.saveButton.performClick();

        assertEquals(stored.id, shadowOf(aca).getResultIntent().getLongExtra("alarmId", 0));
        assertEquals(1, SleepState.getInstance().alarms.size());
        assertEquals("Gym", stored.label);
        // From the fixed Wednesday 10:00 to Monday 06:45 is 4 days, 20 hours and 45 minutes, the
        // next matching weekday.
        assertEquals(now + (4 * 24 + 20) * 3600000L + 45 * 60000L, stored.alarmTimestamp); // Monday 06:45
        assertNotNull(shadowOf((NotificationManager) aca.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void simpleModeSavesAnAlarmThatRangEarlyAtTheShownTime() {
        AlarmEntry stored = arm(RuntimeEnvironment.getApplication(), "Mo", 6, 42); // 06:45, 3 minutes early
        stored.ringtoneEnabled = 1;
        // 102 sits 18 steps below 120. Later in this class 18 picker steps make 180000 ms, so one
        // step is 10 seconds and this offset is the 3 minutes early.
        stored.ringtoneOffset = 102;
        stored.ringtonePath = "Birds:::/sdcard/birds.mp3";
        stored.brightlightImage = "Sun:::/sdcard/sun.png";

        AlarmConfigurationActivity aca = open("advanced", 0);
        assertTrue(aca.timeText.getText().toString().contains("06:45"));
        aca.simpleRadio.performClick();
        for (int step = 0; step < 6; step++) aca.nextButton.performClick();
        aca.saveButton.performClick();
        // Simple mode puts the offset back to 120, on time, and moves the alarm to the 06:45 shown
        // instead of the stored 06:42.
        assertEquals(120, stored.ringtoneOffset);
        assertEquals(now + (4 * 24 + 20) * 3600000L + 45 * 60000L, stored.alarmTimestamp); // Monday 06:45
    }

    @Test
    public void eachDialogReturnsWhatTheScreenReads() {
        AlarmConfigurationActivity aca = open("expert", 1);
        aca.repeatLayout.performClick();
        // Days 0 and 4 read as Mo and Fr, and choosing odd weeks appends odd to the pattern.
        answer(aca, DialogAlarmRepeat.class, d -> { d.dayChecks[0].performClick(); d.dayChecks[4].performClick(); d.oddWeeksRadio.setChecked(true); ok(d); });
        assertEquals("Mo, Fr odd", aca.repeatPattern);
        aca.bedtimeNotificationEditLayout.performClick();
        // The bedtime reminder's cycle count goes to the preferences rather than to a field of the
        // screen.
        answer(aca, DialogAlarmTimePicker.class, d -> { d.bedtimeNotificationCheck.setChecked(true); d.fullCyclesPicker.setValue(4); ok(d); });
        assertEquals(1, aca.bedtimeNotificationEnabled);
        assertEquals(4, prefs.getInt("bedtimeNotificationFullCycles", 0));
        aca.timeSettingLayout.performClick();
        answer(aca, DialogAlarmTimePicker.class, d -> { d.timerRadio.performClick(); d.timerHoursPicker.setValue(1); d.timerMinutesPicker.setValue(30); ok(d); });
        assertEquals("1 h : 30 min", aca.timeText.getText().toString());

        aca.ringtoneSwitchLayout.performClick();
        aca.ringtoneTuneLayout.performClick();
        answer(aca, PlayListImageSoundActivity.class, d -> pick(d, 0));
        assertEquals("Birds:::/sdcard/birds.mp3", aca.ringtonePath);
        aca.ringtoneOffsetLayout.performClick(); // 3 minutes early
        // Each step is 10 seconds: 18 steps down give -180000 ms, and 18 steps back up return to
        // zero.
        answer(aca, DialogAlarmFadeInDurationOffsetPulse.class, d -> { d.offsetPicker.setValue(d.offsetPicker.getValue() - 18); ok(d); });
        assertEquals(-180000, aca.timeShiftMillis);
        aca.ringtoneOffsetLayout.performClick(); // back to on time
        answer(aca, DialogAlarmFadeInDurationOffsetPulse.class, d -> { d.offsetPicker.setValue(d.offsetPicker.getValue() + 18); ok(d); });
        assertEquals(0, aca.timeShiftMillis);
        aca.brightlightSwitchLayout.performClick();
        aca.brightlightBrightnessLayout.performClick();
        answer(aca, DialogAlarmVolumeBrightness.class, d -> { d.levelSeekBar.setProgress(70); ok(d); });
        assertEquals(70, aca.brightlightBrightness);

        // the screen reads a vibration basis on into the ringtone's case: the tune must stay
        aca.triggerModeLayout.performClick();
        answer(aca, DialogAlarmBasis.class, d -> { d.basisGlobalCheck.setChecked(false); ok(d); });
        aca.vibrationSwitchLayout.performClick();
        aca.vibrationBasisLayout.performClick();
        // The same dialog class returns the vibration basis. The asserts check that it lands in
        // vibrationBasis while ringtonePath keeps the tune picked earlier.
        answer(aca, DialogAlarmBasis.class, d -> { d.smartRadio.setChecked(true); ok(d); });
        assertEquals("smart", aca.vibrationBasis);
        assertEquals("Birds:::/sdcard/birds.mp3", aca.ringtonePath);
    }

    @Test
    public void appliesTheChosenLanguage() {
        // The locale preference is read when the screen starts, so writing de first makes the
        // screen's first resource locale German.
        prefs.edit().putString("locale", "de").commit();
        assertEquals("de", open("simple", 1).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
