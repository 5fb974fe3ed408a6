/*
 * Checks MainActivity's backup, restore and CSV menu actions against the SleepState singleton.
 * Each test starts from emptied lists, fills in or keeps data, drives the drawer items and their
 * confirmation dialogs, answers the storage permission request by hand, and reads the outcome from
 * the latest toast. dump renders every stored item's public fields, so a round trip can be
 * compared as a single string. confirm presses a dialog's positive button and then runs the main
 * looper, so the confirmed work is done before the next assertion.
 */
package app.core.data.backup;

import static app.core.state.SleepStateTest.activity;
import static app.core.state.SleepStateTest.at;
import static app.core.state.SleepStateTest.dream;
import static app.core.state.SleepStateTest.nap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import app.core.model.AlarmEntry;
import app.core.model.NapRecord;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CsvExporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SleepState state = SleepState.getInstance();

    @Before
    public void emptyState() {
        // SleepState is one instance for the whole process, so its lists are cleared before each
        // test; the round-trip test also calls this midway to empty the store between export and
        // import.
        state.naps.clear();
        state.activities.clear();
        state.dreamReports.clear();
        state.alarms.clear();
    }

    /** Every public field of every stored item, one item a line. */
    private String dump() throws IllegalAccessException {
        StringBuilder sb = new StringBuilder();
        // Lists are read in a fixed order and each item ends with a newline, so two dumps are
        // equal only when every list holds the same items, in the same order, with the same field
        // values.
        for (List<?> list : Arrays.<List<?>>asList(state.naps, state.activities, state.dreamReports, state.alarms)) {
            for (Object item : list) {
                for (Field f : item.getClass().getFields()) {
                    // Static fields are skipped, so only per-item data is compared.
                    if (!Modifier.isStatic(f.getModifiers())) {
                        sb.append(f.getName()).append('=').append(f.get(item)).append(';');
                    }
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click left queued on the main looper before the caller checks
        // toasts or permission requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupThenRestoreIntoEmptiedStoreGivesSameData() throws Exception {
        NapRecord n = nap(7, at(1, 23, 0), at(2, 6, 0), "4", 0, 3, 9);
        // The comment holds quotes, a comma and a newline, and the dream below holds a CRLF;
        // reading these back unchanged is what the round trip checks.
        n.comment = "said \"hi\", then\nslept";
        n.startOffset = 120000;
        state.naps.addAll(Arrays.asList(n, nap(6, at(1, 21, 0), at(1, 22, 0), ""))); // null comment
        state.naps.get(1).dayIndex = 1;
        n.dayIndex = 2;
        state.activities.add(activity(4, "Tea, green"));
        state.dreamReports.add(dream(8, 7, "\"Sea\"", "line one\r\nline, two"));
        state.dreamReports.get(0).activityIds = "4";
        AlarmEntry alarm = new AlarmEntry();
        alarm.id = 9;
        alarm.label = "Wake, \"now\"";
        alarm.repeat = "1,2,3";
        alarm.alarmTime = 7 * 3600000L;
        alarm.alarmTimestamp = 123;
        alarm.vibrationPulse = 400;
        state.alarms.add(alarm);
        state.persist(app);
        String before = dump();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Data was persisted before MainActivity started, so an equal dump shows that startup
        // loading alone changes nothing.
        assertEquals(before, dump());

        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_export, 0);
        confirm();
        // Export asks for storage permission with request code 10; granting it in the shadow and
        // then calling the result callback replays the user allowing it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[] {0});
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());

        emptyState();
        // Persisting and reloading the emptied lists shows that the stored data, not only memory,
        // is empty before import.
        state.persist(app);
        state.loadData(app);
        assertEquals("", dump());

        // Import here goes through the activity's menu handler rather than the drawer, so both
        // routes are exercised.
        shadowOf(activity).clickMenuItem(R.id.action_import);
        confirm();
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        assertEquals(before, dump());
    }

    @Test
    public void refusedStoragePermissionGivesNotSetToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu();
        // CSV export, backup and restore request permission with codes 9, 10 and 11 in that order,
        // hence 9 + i.
        int[] items = {R.id.action_export_csv, R.id.action_export, R.id.action_import};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            // Only backup and restore show a confirmation dialog first; CSV export asks for the
            // permission straight away.
            if (i > 0) {
                confirm();
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(9 + i, request.requestCode);
            ShadowToast.reset();
            // -1 is a denied result, and each refusal must give exactly one "not set" toast.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("not set", ShadowToast.getTextOfLatestToast());
        }
        // After all three refusals, no BriteRia folder has been created on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "BriteRia").exists());
    }

    @Test
    public void restoreWithoutBackupLeavesStoreAsItWas() throws Exception {
        state.activities.add(activity(4, "Tea"));
        state.persist(app);
        // Read permission is granted beforehand, so import runs straight after confirmation with
        // no request to answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String before = dump();

        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu()
                .performIdentifierAction(R.id.action_import, 0);
        confirm();
        // No backup was written in this test, so import reports the read failure and the data
        // stays as it was.
        assertEquals("Backup files could not be read or written", ShadowToast.getTextOfLatestToast());
        assertEquals(before, dump());
    }
}
