/*
 * Robolectric tests of SleepState's storage and derived data: lists of the shared singleton are
 * filled, persisted to the Application and then read back through loadData, getAllNaps, filterNaps
 * and loadSleepRecords, or exported as a CSV table from MainActivity's drawer. Static helpers
 * build naps, activities and dream reports at local times in March 2024. The singleton is not
 * replaced, so the @Before clears its four lists to give each test an empty state.
 */
package app.core.state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import app.core.model.ActivityEntry;
import app.core.model.DreamReport;
import app.core.model.NapRecord;
import app.core.model.SleepRecord;

import com.briteria.R;
import com.briteria.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepStateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same object in every test, which is why emptyState clears it.
     */
    private final SleepState state = SleepState.getInstance();

    /** Local time on the given day of March 2024. */
    public static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds so times fall on whole minutes.
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * The boxed points are copied into an ArrayList so the list stays modifiable.
     */
    public static NapRecord nap(long id, long start, long end, String activityIds, Integer... points) {
        NapRecord n = new NapRecord();
        n.id = id;
        n.startTime = start;
        n.endTime = end;
        n.date = NapRecord.dateOf(start);
        n.activityIds = activityIds;
        n.points = new ArrayList<>(Arrays.asList(points));
        return n;
    }

    public static ActivityEntry activity(long id, String name) {
        ActivityEntry a = new ActivityEntry();
        a.id = id;
        a.name = name;
        return a;
    }

    public static DreamReport dream(long id, long napId, String title, String text) {
        DreamReport d = new DreamReport();
        d.id = id;
        d.napId = napId;
        d.title = title;
        d.text = text;
        return d;
    }

    @Before
    public void emptyState() {
        state.naps.clear();
        state.activities.clear();
        state.dreamReports.clear();
        state.alarms.clear();
    }

    @Test
    public void sleepTableHasRowForStoredSleep() throws Exception {
        // 23:00 on the 1st to 06:30 on the 2nd is 7 h 30 min; activity id "5" maps to "Yoga" in
        // the table.
        NapRecord n = nap(10, at(1, 23, 0), at(2, 6, 30), "5", 0, 0, 2, 5);
        n.comment = "late, tired";
        state.naps.add(n);
        state.activities.addAll(Arrays.asList(activity(5, "Yoga"), activity(6, "Run")));
        state.dreamReports.add(dream(11, 10, "Flying", "over the sea"));
        state.persist(app);
        // The export writes to external storage, so the permission is granted before the activity
        // is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        File folder = new File(Environment.getExternalStorageDirectory(), "BriteRia");
        folder.createNewFile(); // a file where the folder goes: the table can't be written
        drawer.getMenu().performIdentifierAction(R.id.action_export_csv, 0);
        assertEquals(activity.getString(R.string.data_backup_failed), ShadowToast.getTextOfLatestToast());
        // With the blocking file gone, the second export creates the folder and the table.
        folder.delete();
        drawer.getMenu().performIdentifierAction(R.id.action_export_csv, 0);

        File table = new File(folder, "SleepTable.csv");
        // 7h30 = 27000 s; REM 60 s, deep 120 s, light = 27000 - 120 - 60 = 26820 s
        assertEquals("Date,Activities,Duration,Duration(sec),Naps,Times,Comments,Cycles,Dreams,"
                        + "REM,REM(sec),Light,Light(sec),Deep,Deep(sec),Dream Reports\n"
                        + "3/1/2024,Yoga,7 hours 30 minutes,27000,1,23:00 - 06:30,\"late, tired\",5,1,"
                        + "0 hours 1 minute,60,7 hours 27 minutes,26820,0 hours 2 minutes,120,"
                        + "\"Flying\n over the sea\"\n",
                new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8));
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storesNapsNewestFirstFiltersThemAndBuildsOneRecordPerDate() {
        // Night and early share a sleep date; evening starts a new one. They are added out of
        // order to test sorting.
        NapRecord night = nap(1, at(1, 23, 0), at(2, 2, 0), "5", 0, 1, 7);
        NapRecord early = nap(2, at(2, 3, 0), at(2, 6, 0), "5,6", 0);
        NapRecord evening = nap(3, at(2, 22, 0), at(2, 23, 30), "");
        state.naps.addAll(Arrays.asList(night, evening, early));
        state.dreamReports.addAll(Arrays.asList(dream(4, 2, "a", "b"), dream(5, 1, "c", "d")));
        state.persist(app);
        // Clearing and reloading proves the naps come from storage.
        state.naps.clear();
        state.loadData(app);

        List<String> idAndDayIndex = new ArrayList<>();
        for (NapRecord n : state.getAllNaps()) {
            idAndDayIndex.add(n.id + "/" + n.dayIndex);
        }
        // Newest first by start; early is the second nap of night's date, so its dayIndex is 2.
        assertEquals(Arrays.asList("3/1", "2/2", "1/1"), idAndDayIndex);

        assertEquals(3, state.filterNaps(0).size());
        // The bound is inclusive: early starts exactly at 03:00 and is kept, night is dropped.
        List<NapRecord> fromEarly = state.filterNaps(at(2, 3, 0));
        assertEquals(2, fromEarly.size());
        assertEquals(3, fromEarly.get(0).id);
        assertEquals(2, fromEarly.get(1).id);

        state.loadSleepRecords(app);
        List<SleepRecord> records = state.getSleepRecords();
        // Two records: the 2nd holds evening only, the 1st holds night and early.
        assertEquals(2, records.size());
        assertEquals("2024_03_02", records.get(0).getDateKey());
        assertEquals(1, records.get(0).getCycles());
        SleepRecord first = records.get(1);
        assertEquals("2024_03_01", first.getDateKey());
        // The record's time is the end of its last nap, 06:00 on the 2nd.
        assertEquals("2024-03-02 06:00:00", first.getDateTime());
        assertEquals(2, first.getNapCount());
        // Only time asleep counts: 3 h + 3 h = 6 h, not the 7 h from 23:00 to 06:00.
        assertEquals(6 * 3600000L, first.getDuration());
        assertEquals(4, first.getCycles());
        // Dream 4 belongs to nap 2 and dream 5 to nap 1, both on this date.
        assertEquals(2, first.getDreams());
        assertEquals("5,6", first.getActivityIds());
        assertEquals(120000L, first.getDeepDuration());
        assertEquals(60000L, first.getRemDuration());
        // Light is the rest: 6 h minus deep 120,000 ms and REM 60,000 ms.
        assertEquals(6 * 3600000L - 180000L, first.getLightDuration());
    }
}
