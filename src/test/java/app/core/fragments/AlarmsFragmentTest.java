/*
 * Drives the alarms tab of MainActivity from start to finish. An alarm is added through the
 * configuration wizard, then the test checks the stored AlarmEntry, its list row, its OS alarm,
 * notification 1 and the edit intent that a row tap starts. openAlarmsTab builds a fresh
 * MainActivity and selects tab 1. The wizard's sub-screens are worked through the answer, ok and
 * pick helpers from AlarmConfigurationActivityTest.
 */
package app.core.fragments;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.briteria.R;
import com.briteria.activities.*;
import com.briteria.dialogs.DialogAlarmTimePicker;
import com.google.android.material.tabs.TabLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;

import app.core.model.AlarmEntry;
import app.core.state.SleepState;

import static app.core.alarm.AlarmSchedulerTest.osAlarm;
import static com.briteria.activities.AlarmConfigurationActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core.alarm", "com.briteria"})
public class AlarmsFragmentTest {
    private MainActivity main;

    private void openAlarmsTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activities started during setup are cleared, so the queue holds only what the test's
        // clicks start; the edit-intent check later reads from it.
        shadowOf(main).clearNextStartedActivities();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // Idling runs the looper so the alarms fragment is shown before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addThroughTheSimpleWizardListsAndArmsTheAlarmTapEditsIt() {
        long now = setUpDevice();
        openAlarmsTab();
        main.alarmsFragment.addButton.performClick();
        answer(main, AlarmConfigurationActivity.class, aca -> {
            aca.nextButton.performClick();
            // Going back from the second page must return to the label page.
            aca.backButton.performClick();
            assertEquals(View.VISIBLE, aca.alarmLabelLayout.getVisibility());
            aca.nextButton.performClick();
            aca.nextButton.performClick();
            aca.timeSettingLayout.performClick();
            answer(aca, DialogAlarmTimePicker.class, d -> { d.timePicker.setCurrentHour(6); d.timePicker.setCurrentMinute(30); ok(d); });
            aca.nextButton.performClick();
            aca.nextButton.performClick();
            aca.nextButton.performClick(); // no tune yet: it stays
            assertEquals("Ringtone tune not set", ShadowToast.getTextOfLatestToast());
            aca.ringtoneTuneLayout.performClick();
            answer(aca, PlayListImageSoundActivity.class, d -> pick(d, 0));
            aca.nextButton.performClick();
            aca.nextButton.performClick();
            aca.brightlightScreenLayout.performClick();
            answer(aca, PlayListImageSoundActivity.class, d -> pick(d, 0)); // a bundled background
            aca.saveButton.performClick();
        });

        AlarmEntry alarm = SleepState.getInstance().alarms.get(0);
        // Picking entry 0 on the background screen stores a name and asset path pair for a bundled
        // image.
        assertEquals("beach:::///android_asset/beach.jpg", alarm.brightlightImage);
        ListView list = main.alarmsFragment.getView().findViewById(R.id.lvTabsAlarms);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tvTabsAlarmTime)).getText().toString().contains("06:30"));
        // The wizard's repeat was left as it was, so the row reads One shot.
        assertEquals("One shot", ((TextView) row.findViewById(R.id.tvTabsAlarmRepeat)).getText().toString());
        assertTrue(((CompoundButton) row.findViewById(R.id.swTabsAlarmPower)).isChecked());
        // the OS alarm rings tomorrow 06:30; notification 1 shows it
        assertEquals(now + Duration.ofHours(20).plusMinutes(30).toMillis(), osAlarm(main, "com.briteria.action.ALARM", alarm.id).triggerAtTime);
        // The notification's tap intent opens tab 1 with this alarm's id.
        Intent tap = shadowOf(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(1, tap.getIntExtra("tab", 0));
        assertEquals(alarm.id, tap.getLongExtra("alarmId", 0));

        // Tapping the row opens the alarm for editing: new is 0, and alarmIndex is its position in
        // the list.
        list.performItemClick(row, 0, alarm.id);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(0, edit.getIntExtra("new", -1));
        assertEquals(0, edit.getIntExtra("alarmIndex", -1));
    }

    @Test
    public void tooltipEndsByItselfAndThePurchaseRowLaunchesThePurchase() {
        long now = setUpDevice();
        // An install 15 days old and 5 launches are stored before the tab opens; the test then
        // expects the new-alarm tooltip to have been shown and marked in preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("sleep", 0).edit().putLong("installTimestamp", now - Duration.ofDays(15).toMillis()).putInt("launchTimes", 5).commit();
        // The popup is static, so one left over from an earlier test is cleared first.
        AlarmsFragment.tooltipPopup = null;
        openAlarmsTab(); // the looper runs the tooltip's slide in and out
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("sleep", 0).getBoolean("tooltipAlarmClocksNewAlarmShown", false));
        // The flag is saved and the popup has already closed by the time setup returns.
        assertFalse(AlarmsFragment.tooltipPopup.isShowing());

        // Gathers every response code the billing listener receives.
        List<Integer> billingCodes = new ArrayList<>();
        ((b.a.a.a.c) main.billingClientBase).c.b_4.a = (code, purchases) -> billingCodes.add(code);
        main.alarmsFragment.addButton.performClick();
        // The purchase row is clicked with expert mode chosen, and the wizard is left without
        // saving.
        answer(main, AlarmConfigurationActivity.class, aca -> { aca.expertRadio.performClick(); aca.purchaseLayout.performClick(); });
        assertEquals(Arrays.asList(-1), billingCodes); // the billing client answers "unavailable" here
        // Nothing was saved, so no alarm is stored.
        assertTrue(SleepState.getInstance().alarms.isEmpty());
    }
}
