/*
 * Robolectric tests that drive MainActivity's tabs (sleep 0, history 2, dream journal 3, stats 4,
 * activities 5) and check their views, the shared SleepState singleton and the "sleep"
 * SharedPreferences. Each test gets a new singleton from freshState, seeds naps or activities,
 * then calls start, which persists them and only then builds the activity and selects a tab. After
 * every click, long press or tab change the paused main looper is advanced with idle, so posted
 * work runs before the assertions. Several checks read static fragment fields such as
 * NapHistoryFragment.recyclerView and the tooltip popups.
 */
package app.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.briteria.R;
import com.briteria.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import app.core.model.ActivityEntry;
import app.core.model.DreamReport;
import app.core.model.NapRecord;
import app.core.state.SleepState;
import app.core.util.TimeSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, dream journal, statistics and activities tabs, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentsTest {

    /**
     * The singleton built in freshState; tests fill its lists before start so that persist stores
     * them.
     */
    private SleepState state;
    private MainActivity activity;
    private ViewPager pager;
    private SharedPreferences prefs;

    /**
     * Runs before each test and is also called in the middle of the deletion test, so that the
     * next getInstance builds a new object that has to load from storage.
     */
    @Before
    public void freshState() throws Exception {
        // The field is static, so set(null, null) clears it without an instance; getInstance then
        // creates a new SleepState.
        Field instance = SleepState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // TimeSpan.records is a static list that outlives a test, so each test gets an empty one.
        TimeSpan.records = new ArrayList<>();
        state = SleepState.getInstance();
    }

    /** A finished nap from 2024-03-day hour:minute, one movement count per minute. */
    private static NapRecord nap(long id, int day, int hour, int minute, int minutes, int... points) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so start times fall on whole minutes; the month
        // is zero-based, hence Calendar.MARCH.
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        NapRecord nap = new NapRecord();
        nap.id = id;
        nap.startTime = c.getTimeInMillis();
        // The long literal keeps the product in long arithmetic, e.g. 450 minutes gives 27,000,000
        // ms.
        nap.endTime = nap.startTime + minutes * 60000L;
        // The date comes from the start, so a nap from 22:15 on the 2nd that ends on the 3rd is
        // dated the 2nd.
        nap.date = NapRecord.dateOf(nap.startTime);
        for (int point : points) {
            nap.points.add(point);
        }
        return nap;
    }

    /**
     * Array ints default to 0, so the first deep entries stay 0, the next rem entries become 3 and
     * the rest become 4; points(100, 50, 300) gives 450 entries: 0..99 zero, 100..149 three,
     * 150..449 four.
     */
    private static int[] points(int deep, int rem, int light) {
        int[] points = new int[deep + rem + light];
        Arrays.fill(points, deep, deep + rem, 3);
        Arrays.fill(points, deep + rem, points.length, 4);
        return points;
    }

    /**
     * Adds straight to the singleton, so the entry must be added before start persists the state.
     */
    private void addActivity(long id, String name) {
        ActivityEntry activity = new ActivityEntry();
        activity.id = id;
        activity.name = name;
        state.activities.add(activity);
    }

    /** Stores the naps as the app does, starts MainActivity and selects the tab on the TabLayout. */
    private void start(int tab, NapRecord... naps) {
        // Naps are added and sorted with the app's own sortNaps, then persisted before the
        // activity is built.
        state.naps.addAll(Arrays.asList(naps));
        SleepState.sortNaps(state.naps);
        state.persist(org.robolectric.RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, resume and making it visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.viewpager);
        // The same "sleep" preferences file that holds the tooltip, stats and activity flags the
        // tests check.
        prefs = activity.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        selectTab(tab);
    }

    /**
     * Selecting through the TabLayout rather than the pager follows the user's path; idle lets the
     * page change and its callbacks run.
     */
    private void selectTab(int tab) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        idle();
    }

    /**
     * Advances the paused looper clock by 20 ms, running posted tasks and those delayed by less.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Needs the fragment's view to be created, which holds only for tabs already laid out by the
     * pager.
     */
    private static void click(androidx.fragment.app.Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    private void press(View view, boolean longPress) {
        if (longPress) view.performLongClick(); else view.performClick();
        idle();
    }

    /**
     * Tests add at most one activity, so the first child of the list is the row under test.
     */
    private View activityRow() {
        return ((LinearLayout) activity.activitiesFragment.getView().findViewById(R.id.llTabsActivityList)).getChildAt(0);
    }

    // the Sleep tab's activities row asks for the day's activities; the first one is ticked
    private void tickFirstActivityForTheDay() {
        // Jumps without smooth scrolling so the sleep tab is current at once.
        pager.setCurrentItem(0, false);
        idle();
        click(activity.sleepFragment, R.id.sleepActivitiesRow);
        // The activities row on the sleep tab moves the pager to the activities tab.
        assertEquals(5, pager.getCurrentItem());
        // In this selection mode the checkbox shows, unlike after a plain add, where it is GONE.
        assertEquals(View.VISIBLE, activityRow().findViewById(R.id.cbTabsActivity).getVisibility());
        press(activityRow(), false);
    }

    @Test
    public void historyListsNapsNewestFirstAndBackLeavesSelection() {
        // 22:15 plus 500 minutes ends at 06:35 the next day; 500 minutes reads "8 h 20 min".
        NapRecord last = nap(2, 2, 22, 15, 500);
        last.comment = "restless";
        // The older nap is passed first; sorting puts nap 2 at position 0.
        start(2, nap(1, 1, 23, 0, 450), last);
        RecyclerView list = NapHistoryFragment.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2024.03.02", text(row, R.id.tvTabsNapDate));
        assertEquals("10:15 PM – 06:35 AM", text(row, R.id.tvTabsNapTime));
        assertEquals("8 h 20 min", text(row, R.id.tvTabsNapDuration));
        assertEquals("restless", text(row, R.id.tvTabsNapComment));
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("2024.03.01", text(second, R.id.tvTabsNapDate));
        // A nap without a comment hides the comment view.
        assertEquals(View.GONE, second.findViewById(R.id.tvTabsNapComment).getVisibility());

        // a long press selects; the back button leaves the selection
        press(row, true);
        View bar = activity.napHistoryFragment.selectionBar;
        assertTrue(state.actionModeActive);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btTabsDeleteNaps).getVisibility());
        // With a selection active, back clears it instead of finishing the activity.
        activity.onBackPressed();
        idle();
        assertFalse(state.actionModeActive);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(0, NapHistoryFragment.napAdapter.getSelectedIds().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNightTappedInTheCalendarIsShownSelectedInTheHistoryUntilBack() {
        // Fourteen one-hour naps, two per day for the 1st to the 7th: even i at 13:00, odd i at
        // 22:00, ids 1 to 14.
        NapRecord[] naps = new NapRecord[14];
        for (int i = 0; i < naps.length; i++) {
            naps[i] = nap(i + 1, 1 + i / 2, i % 2 == 0 ? 13 : 22, 0, 60);
        }
        start(0, naps);
        activity.sleepFragment.calendarDays.getChildAt(6).performClick(); // 2024.03.01, its last nap 12th in the list
        idle();
        assertEquals(2, pager.getCurrentItem());
        // Newest first, nap id n sits at position 14 - n, so id 2 is at 12; a holder there means
        // the list was scrolled to it.
        assertTrue(NapHistoryFragment.recyclerView.findViewHolderForAdapterPosition(12) != null);
        assertEquals(new HashSet<>(Arrays.asList(2L)), NapHistoryFragment.napAdapter.getSelectedIds());

        activity.onBackPressed();
        // No idle is needed: the selected nap is reset to -1 during the back press itself.
        assertEquals(-1, state.selectedNap);
        assertEquals(0, NapHistoryFragment.napAdapter.getSelectedIds().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historyDeletesTheSelectedNapsAndOffersACommentForOneOnly() throws Exception {
        start(2, nap(1, 1, 23, 0, 450), nap(2, 2, 22, 0, 480));
        RecyclerView list = NapHistoryFragment.recyclerView;
        View bar = activity.napHistoryFragment.selectionBar;
        // The long press starts selection with nap 2 at position 0; the short press on position 1
        // adds nap 1.
        press(list.findViewHolderForAdapterPosition(0).itemView, true);
        press(list.findViewHolderForAdapterPosition(1).itemView, false);
        assertEquals("2 selected", text(bar, R.id.tvTabsSelectionCount));
        assertEquals(View.GONE, bar.findViewById(R.id.btTabsCommentNap).getVisibility());
        // A second short press removes nap 1, leaving one selection, which is when the comment
        // button shows.
        press(list.findViewHolderForAdapterPosition(1).itemView, false);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btTabsCommentNap).getVisibility());
        // Delete asks for confirmation; the positive button removes the selected nap 2, leaving
        // one row.
        bar.findViewById(R.id.btTabsDeleteNaps).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(state.actionModeActive);
        // A new singleton loaded from storage shows the deletion was persisted, not just removed
        // from the list.
        freshState();
        SleepState.getInstance().loadData(activity);
        assertEquals(1L, SleepState.getInstance().naps.get(0).id);
        assertEquals(1, SleepState.getInstance().naps.size());
    }

    @Test
    public void dreamJournalWritesKeepsAndReopensADream() {
        // The journal opens on the dream tab with two nights; the report is expected to attach to
        // the newest, nap 2.
        start(3, nap(1, 1, 23, 0, 450), nap(2, 2, 22, 15, 500));
        DreamJournalFragment fragment = activity.dreamJournalFragment;
        // a new user gets the tooltip once; its listener ends it with the animation
        assertTrue(prefs.getBoolean("tooltipDreamConfigurationShown", false));
        assertEquals(activity.getString(R.string.str_tooltip_open_dream_journal),
                ((TextView) DreamJournalFragment.tooltipPopup.getContentView()).getText().toString());
        // After the looper ran, the tooltip has been dismissed but its text is still readable.
        assertFalse(DreamJournalFragment.tooltipPopup.isShowing());

        View root = fragment.getView();
        ((TextView) root.findViewById(R.id.etTabsDreamTitle)).setText("Flying");
        ((TextView) root.findViewById(R.id.etTabsDreamText)).setText("over the sea");
        // Typed text alone leaves the report unsaved, which is what makes back ask for
        // confirmation.
        assertFalse(fragment.isSaved());
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Confirmation required", shadowOf(dialog).getTitle().toString());
        // The negative button keeps the activity and the typed text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        click(fragment, R.id.btTabsDreamSave);
        assertTrue(fragment.isSaved());
        LinearLayout list = root.findViewById(R.id.llTabsDreamList);
        assertEquals(1, list.getChildCount());
        assertEquals("Flying", text(list.getChildAt(0), R.id.tvTabsDreamRowTitle));
        // The row shows the date of nap 2, the newest nap.
        assertEquals("2024.03.02", text(list.getChildAt(0), R.id.tvTabsDreamRowDate));
        // Reloading the reports reads what the save wrote to storage.
        state.loadDreamReports(activity);
        DreamReport stored = state.dreamReports.get(0);
        assertEquals("over the sea", stored.text);
        assertEquals(2L, stored.napId);

        // a new report empties the form; MainActivity opens the pending one when the tab is selected
        fragment.configButton.performClick();
        assertEquals("", text(root, R.id.etTabsDreamTitle));
        // The pending id is set directly; leaving for tab 4 and coming back makes tab 3 a new
        // selection, since reselecting the current tab would not change the page.
        state.pendingDreamId = stored.id;
        selectTab(4);
        selectTab(3);
        assertEquals("Flying", text(root, R.id.etTabsDreamTitle));
        assertTrue(fragment.isSaved());
    }

    @Test
    public void dreamActivitiesComeBackWithTheBackButton() {
        // Id 10 is what the saved report must list in activityIds.
        addActivity(10, "Running");
        start(3, nap(1, 1, 23, 0, 450));
        ((TextView) activity.dreamJournalFragment.getView().findViewById(R.id.etTabsDreamTitle)).setText("Chased");
        // The button jumps to the activities tab and records "dream" as the place to return to.
        click(activity.dreamJournalFragment, R.id.btTabsDreamActivities);
        assertEquals(5, pager.getCurrentItem());
        assertEquals("dream", state.returnTarget);
        assertEquals("Tick the activities of this dream", text(activity.activitiesFragment.getView(), R.id.tvTabsActivitySelection));
        press(activityRow(), false);
        activity.onBackPressed();
        idle();

        // Back returns to the journal with the typed title kept and the ticked name shown, still
        // unsaved.
        assertEquals(3, pager.getCurrentItem());
        DreamJournalFragment fragment = activity.dreamJournalFragment;
        assertEquals("Running", text(fragment.getView(), R.id.tvTabsDreamActivities));
        assertEquals("Chased", text(fragment.getView(), R.id.etTabsDreamTitle));
        assertFalse(fragment.isSaved());
        click(fragment, R.id.btTabsDreamSave);
        state.loadDreamReports(activity);
        // Activity ids are stored as text, here the single id "10".
        assertEquals("10", state.dreamReports.get(0).activityIds);
    }

    @Test
    public void aDreamsActivitiesStartWithoutTheDaysTicks() {
        addActivity(10, "Running");
        start(3);
        // Ticks are made for the day first, then Done is pressed, to show they do not carry over
        // to a dream.
        tickFirstActivityForTheDay();
        click(activity.activitiesFragment, R.id.btTabsActivitiesDone);
        selectTab(3);
        click(activity.dreamJournalFragment, R.id.btTabsDreamActivities);
        assertFalse(((CheckBox) activityRow().findViewById(R.id.cbTabsActivity)).isChecked());
        // The dream's activity list starts empty even though the day has the same activity ticked.
        assertEquals("", state.savedDreamActivities);
    }

    @Test
    public void statsShowFiguresOfTheNights() {
        // night 1: 450 min (100 deep, 50 REM, 300 light), 5 cycles;
        // night 2: 180 min deep after midnight and 90 min light before noon, one sleep date, 3 cycles
        start(4, nap(1, 1, 23, 0, 450, points(100, 50, 300)),
                nap(2, 3, 1, 0, 180, points(180, 0, 0)), nap(3, 3, 11, 0, 90, points(0, 0, 90)));
        View root = activity.statsFragment.getView();
        // The nap on the 1st and the two on the 3rd make two nights, as the test comment says.
        assertEquals("2", text(root, R.id.tvTabsStatsNights));
        // Averages over two nights: (450 + 270) / 2 = 360 minutes, "6 h 00 min".
        assertEquals("6 h 00 min", text(root, R.id.tvTabsStatsDuration));
        // Deep (100 + 180) / 2 = 140 minutes, REM 50 / 2 = 25, light (300 + 90) / 2 = 195 minutes.
        assertEquals("2 h 20 min", text(root, R.id.tvTabsStatsDeep));
        assertEquals("0 h 25 min", text(root, R.id.tvTabsStatsRem));
        assertEquals("3 h 15 min", text(root, R.id.tvTabsStatsLight));
        // Cycles (5 + 3) / 2 = 4.0 per night and 8 in total.
        assertEquals("4.0", text(root, R.id.tvTabsStatsCycles));
        assertEquals("8", text(root, R.id.tvTabsStatsTotalCycles));
        assertEquals(2L, prefs.getLong("nights", 0));

        // a changed record marks the figures outdated; opening the tab from the drawer refreshes them
        state.naps.add(0, nap(4, 4, 23, 0, 90));
        state.statsOutdated = true;
        // Leaving the stats tab first means the drawer action really changes the page, which is
        // when the outdated figures are rebuilt.
        selectTab(3);
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.tab_stats, 0);
        idle();
        assertEquals("3", text(root, R.id.tvTabsStatsNights));
        assertFalse(state.statsOutdated);
    }

    @Test
    public void statsWithoutNightsShowTheEmptyTextAndCheckUnlockReadsTheStoredFlag() {
        // With no naps, the empty text replaces the figures.
        start(4);
        View root = activity.statsFragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvTabsStatsEmpty).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.llTabsStatsFigures).getVisibility());
        assertFalse(state.purchased);
        // commit writes synchronously, so checkUnlock reads the flag at once and sets all three
        // unlock fields.
        prefs.edit().putBoolean("unlocked", true).commit();
        StatsFragment.checkUnlock();
        assertTrue(state.purchased && state.adsRemoved && state.cycleAlarmsUnlocked);
    }

    @Test
    public void activitiesAddsOneAndTheBackButtonKeepsTheDaysTicks() {
        start(5);
        assertTrue(prefs.getBoolean("tooltipActivitiesShown", false));
        assertEquals(activity.getString(R.string.str_tooltip_new_activity),
                ((TextView) ActivitiesFragment.tooltipPopup.getContentView()).getText().toString());
        assertFalse(ActivitiesFragment.tooltipPopup.isShowing());

        // An empty name only shows a toast; nothing is added.
        ActivitiesFragment.addButton.performClick();
        assertEquals("Enter a name for the activity first", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.activitiesFragment.getView().findViewById(R.id.etTabsActivityName)).setText(" Running ");
        ActivitiesFragment.addButton.performClick();
        assertEquals("Running", text(activityRow(), R.id.tvTabsActivityName));
        assertEquals(View.GONE, activityRow().findViewById(R.id.cbTabsActivity).getVisibility());
        long id = state.activities.get(0).id;
        // Reloading from storage confirms the new activity was persisted.
        state.loadData(activity);
        assertEquals("Running", state.activities.get(0).name);

        tickFirstActivityForTheDay();
        activity.onBackPressed();
        idle();
        // Back from the day's selection returns to the sleep tab, stores the ticked id and clears
        // the return target.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(String.valueOf(id), prefs.getString("daytimeActivities", ""));
        assertEquals("", state.returnTarget);
    }

    @Test
    public void activitiesDoneReturnsThroughOnFragmentSelected() {
        addActivity(10, "Running");
        start(3);
        // Opened from the dream journal, the done button returns to tab 3 showing the ticked name.
        click(activity.dreamJournalFragment, R.id.btTabsDreamActivities);
        press(activityRow(), false);
        click(activity.activitiesFragment, R.id.btTabsActivitiesDone);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Running", text(activity.dreamJournalFragment.getView(), R.id.tvTabsDreamActivities));

        // Opened from the sleep tab, done returns to tab 0 and stores the day's ids with a nonzero
        // update time.
        tickFirstActivityForTheDay();
        click(activity.activitiesFragment, R.id.btTabsActivitiesDone);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("10", prefs.getString("daytimeActivities", ""));
        assertTrue(prefs.getLong("lastDaytimeActivitiesUpdated", 0) > 0);
    }
}
