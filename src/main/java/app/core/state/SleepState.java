/*
 * A single shared instance holds the app's lists and its screen, tracking and unlock flags.
 * loadData sets the application context, reads two preference values and the stored unlock flag,
 * then reads naps, activities, alarms and dream reports from SQLite and swaps them into the
 * existing list objects. persist deletes every row and reinserts all four lists in list order
 * inside one transaction, so the next load's rowid ordering gives back the same order. Alarm
 * columns come from AlarmEntry's public instance fields by reflection, both when the table is
 * created and on each read and write. newId and noteId share lastId, so new ids stay above every
 * id already loaded.
 */
package app.core.state;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.alarm.AlarmScheduler;
import app.core.model.ActivityEntry;
import app.core.model.AlarmEntry;
import app.core.model.DreamReport;
import app.core.model.NapRecord;
import app.core.model.SleepRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's state in memory. The lists are kept in one SQLite database: loadData reads them all,
 * persist writes them all.
 */
public class SleepState {

    private static SleepState instance;

    /**
     * Created on the first call; every later caller gets this same object and its lists.
     */
    public static SleepState getInstance() {
        if (instance == null) {
            instance = new SleepState();
        }
        return instance;
    }

    // lists (naps newest first, naps.get(0) is the last or current sleep)
    public ArrayList<NapRecord> naps = new ArrayList<>();
    public List<AlarmEntry> alarms = new ArrayList<>();
    public ArrayList<ActivityEntry> activities = new ArrayList<>();
    public ArrayList<DreamReport> dreamReports = new ArrayList<>();
    public ArrayList<SleepRecord> sleepRecords = new ArrayList<>();

    // sleep and tracking
    public boolean isSleeping = false;
    public boolean charging = false;
    public boolean screenOff = false;
    public boolean autoTrackingActive = false;
    public boolean autoTrackingStarted = false;
    public String trackingMode = "sleepTracking";
    public long trackingPromptTime = 0;

    // screens
    public boolean actionModeActive = false;
    public boolean selectionActive = false;
    public boolean scrolledToNap = false;
    public boolean historyReselected = false;
    public boolean statsOutdated = false;
    public int selectedNap = -1;
    public long pendingDreamId = -1L;
    public String returnTarget = "";
    public String daytimeActivities = "";
    public String dreamActivities = "";
    public String savedDreamActivities = "";
    public boolean bannerVisible = false;
    public boolean unlockBarVisible = false;
    public boolean overlayActive = false;
    public int overlayAlpha = 0;
    public boolean brightnessLocked = false;
    public float density = 1f;
    public int screenWidth = 0;
    public int screenHeight = 0;

    // unlock
    public boolean purchased = false;
    public boolean adsRemoved = false;
    public boolean cycleAlarmsUnlocked = false;
    public long installTimestamp = 0;
    public long trialStartMillis = 0;
    public int unlockCode = 0;
    public int checkOffset = 0;
    public int checkSeed = 0;
    public int checkSalt = 0;
    public int checkShift = 0;
    public int checkStep = 0;
    public int checkCorrection = 0;
    public int checkTail = 0;
    public int checkSum = 0;

    // hidden key values, stay 0
    public int checkLow = 0;
    public int checkHigh = 0;
    public int licenseCode = 0;

    /**
     * Null until loadData runs; until then setUnlocked and refreshUnlock cannot reach the
     * preferences.
     */
    private Context appContext;
    /**
     * Highest id returned by newId or seen in loaded rows; newId returns values above it.
     */
    private long lastId = 0;

    /**
     * loadData: reads the prefs-mirrored fields and all lists from the database.
     */
    public void loadData(Context context) {
        // The application context is kept instead of the caller's, because setUnlocked and
        // refreshUnlock use it later.
        appContext = context.getApplicationContext();

        SharedPreferences prefs = appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        installTimestamp = prefs.getLong("installTimestamp", 0);
        daytimeActivities = prefs.getString("daytimeActivities", "");
        // This must follow the appContext assignment, since refreshUnlock returns early while
        // appContext is null.
        refreshUnlock();

        // A new helper is opened on each load; on the first open SQLiteOpenHelper calls onCreate,
        // which builds the tables.
        SQLiteDatabase db = new DbHelper(appContext).getReadableDatabase();

        ArrayList<NapRecord> loadedNaps = new ArrayList<>();
        // Ordering by rowid returns the rows in the order persist inserted them.
        Cursor c = db.rawQuery("SELECT id, startTime, endTime, dayIndex, date, startOffset, comment,"
                + " activityIds, points FROM naps ORDER BY rowid", null);
        while (c.moveToNext()) {
            NapRecord nap = new NapRecord();
            nap.id = c.getLong(0);
            nap.startTime = c.getLong(1);
            nap.endTime = c.getLong(2);
            nap.dayIndex = c.getInt(3);
            nap.date = c.getString(4);
            nap.startOffset = c.getLong(5);
            nap.comment = c.getString(6);
            nap.activityIds = c.getString(7);
            // parsePoints throws NumberFormatException if any comma-separated piece is not an
            // integer.
            nap.points = parsePoints(c.getString(8));
            loadedNaps.add(nap);
            // Raises lastId so that a later newId cannot return an id that is already stored.
            noteId(nap.id);
        }
        c.close();
        // Reorders the loaded naps newest first and renumbers dayIndex, replacing the dayIndex
        // values read from the table.
        sortNaps(loadedNaps);

        ArrayList<ActivityEntry> loadedActivities = new ArrayList<>();
        c = db.rawQuery("SELECT id, name FROM activities ORDER BY rowid", null);
        while (c.moveToNext()) {
            ActivityEntry activity = new ActivityEntry();
            activity.id = c.getLong(0);
            activity.name = c.getString(1);
            loadedActivities.add(activity);
            noteId(activity.id);
        }
        c.close();

        ArrayList<AlarmEntry> loadedAlarms = new ArrayList<>();
        // SELECT * is used because the alarm columns are matched by field name, not by position.
        c = db.rawQuery("SELECT * FROM alarms ORDER BY rowid", null);
        while (c.moveToNext()) {
            AlarmEntry alarm = new AlarmEntry();
            for (Field field : alarmFields()) {
                int column = c.getColumnIndex(field.getName());
                // A field with no matching column, or with a NULL cell, keeps the value AlarmEntry
                // gives it on construction.
                if (column == -1 || c.isNull(column)) continue;
                try {
                    // Any field type other than long or int is read as a string.
                    if (field.getType() == long.class) {
                        field.setLong(alarm, c.getLong(column));
                    } else if (field.getType() == int.class) {
                        field.setInt(alarm, c.getInt(column));
                    } else {
                        field.set(alarm, c.getString(column));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            loadedAlarms.add(alarm);
            noteId(alarm.id);
        }
        c.close();

        ArrayList<DreamReport> loadedReports = readDreamReports(db);
        db.close();

        // the running nap's points are counted in memory only; they stay
        if (isSleeping && !naps.isEmpty() && !loadedNaps.isEmpty() && loadedNaps.get(0).id == naps.get(0).id) {
            loadedNaps.get(0).points = naps.get(0).points;
        }

        // the same list objects stay in use, so views that hold them see the new content
        naps.clear();
        naps.addAll(loadedNaps);
        activities.clear();
        activities.addAll(loadedActivities);
        alarms.clear();
        alarms.addAll(loadedAlarms);
        dreamReports.clear();
        dreamReports.addAll(loadedReports);
    }

    /**
     * persist: writes all lists in one transaction.
     */
    public void persist(Context context) {
        // This runs even when the lists are empty; the deletes still happen, so an empty list
        // clears its table.
        SQLiteDatabase db = new DbHelper(context.getApplicationContext()).getWritableDatabase();
        // If anything throws before setTransactionSuccessful, endTransaction rolls back the
        // deletes as well, and the previous rows stay.
        db.beginTransaction();
        try {
            // The tables are emptied and then refilled, so rowid order matches the current list
            // order, which loadData relies on.
            db.delete("naps", null, null);
            db.delete("activities", null, null);
            db.delete("dream_reports", null, null);
            db.delete("alarms", null, null);

            for (NapRecord nap : naps) {
                ContentValues values = new ContentValues();
                values.put("id", nap.id);
                values.put("startTime", nap.startTime);
                values.put("endTime", nap.endTime);
                values.put("dayIndex", nap.dayIndex);
                values.put("date", nap.date);
                values.put("startOffset", nap.startOffset);
                values.put("comment", nap.comment);
                values.put("activityIds", nap.activityIds);
                // The points are stored as one comma-separated string; for example, an empty list
                // is stored as "" and loads back as an empty list.
                values.put("points", joinPoints(nap.points));
                db.insert("naps", null, values);
            }

            for (ActivityEntry activity : activities) {
                ContentValues values = new ContentValues();
                values.put("id", activity.id);
                values.put("name", activity.name);
                db.insert("activities", null, values);
            }

            for (DreamReport report : dreamReports) {
                ContentValues values = new ContentValues();
                values.put("id", report.id);
                values.put("napId", report.napId);
                values.put("title", report.title);
                values.put("text", report.text);
                values.put("activityIds", report.activityIds);
                db.insert("dream_reports", null, values);
            }

            for (AlarmEntry alarm : alarms) {
                ContentValues values = new ContentValues();
                // This is the same field list onCreate used to build the columns, and each value
                // is put under its field's name.
                for (Field field : alarmFields()) {
                    try {
                        if (field.getType() == long.class) {
                            values.put(field.getName(), field.getLong(alarm));
                        } else if (field.getType() == int.class) {
                            values.put(field.getName(), field.getInt(alarm));
                        } else {
                            values.put(field.getName(), (String) field.get(alarm));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                db.insert("alarms", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * newId: a unique, strictly increasing id for a new nap, alarm, activity or dream.
     */
    public synchronized long newId() {
        // For example, if two calls fall in the same millisecond 1000 while lastId is 1000, the
        // second call gets 1001. The shared lock with noteId keeps both updates of lastId in
        // order.
        long id = System.currentTimeMillis();
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return id;
    }

    /**
     * filterNaps: the naps that started at or after from, newest first (0 gives all).
     */
    public ArrayList<NapRecord> filterNaps(long from) {
        // The result is a new list that holds the same NapRecord objects, in the order of naps,
        // which is newest first.
        ArrayList<NapRecord> result = new ArrayList<>();
        for (NapRecord nap : naps) {
            if (nap.startTime >= from) {
                result.add(nap);
            }
        }
        return result;
    }

    /**
     * setScreenOff: the actigraph reads screenOff while a nap runs.
     */
    public void setScreenOff(boolean off) {
        // This only stores the flag; nothing here notifies readers.
        screenOff = off;
    }

    /**
     * setUnlocked: stores the unlock flag and applies it.
     */
    public void setUnlocked(boolean unlocked) {
        // Before loadData has set appContext, the flag is applied in memory only and is not
        // stored.
        if (appContext != null) {
            appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit()
                    .putBoolean("unlocked", unlocked).apply();
        }
        // The same three flags that refreshUnlock sets from the stored value.
        purchased = unlocked;
        adsRemoved = unlocked;
        cycleAlarmsUnlocked = unlocked;
    }

    /**
     * refreshUnlock: re-reads the stored unlock flag.
     */
    public void refreshUnlock() {
        // Without a context the unlock flags and trialStartMillis keep their current values.
        if (appContext == null) return;
        SharedPreferences prefs = appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        boolean unlocked = prefs.getBoolean("unlocked", false);
        purchased = unlocked;
        adsRemoved = unlocked;
        cycleAlarmsUnlocked = unlocked;
        // the install time is written on the first start, after the first loadData
        trialStartMillis = prefs.getLong("installTimestamp", 0);
    }

    /**
     * setBedtimeNotification: schedules or cancels the general bedtime notification.
     */
    public void setBedtimeNotification(Context context, boolean enabled) {
        // The state object only forwards the call to the scheduler.
        AlarmScheduler.scheduleBedtime(context, enabled);
    }

    /**
     * loadSleepRecords: one record per sleep date, newest first, built from the naps.
     */
    public void loadSleepRecords(Context context) {
        // Locale.US keeps the digits ASCII; the default time zone of the device decides the
        // wall-clock time.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A LinkedHashMap keeps dates in the order they first appear; because naps is newest
        // first, the records come out newest date first.
        Map<String, SleepRecord> records = new LinkedHashMap<>();
        // Latest end seen so far for each date; this decides which end time goes into dateTime.
        Map<String, Long> lastEnds = new HashMap<>();

        for (NapRecord nap : naps) {
            // Naps are grouped by their raw date string, and only dateKey has "." replaced by "_".
            SleepRecord record = records.get(nap.date);
            if (record == null) {
                record = new SleepRecord();
                record.dateKey = nap.date.replace(".", "_");
                records.put(nap.date, record);
            }

            // A negative duration adds nothing to the total.
            record.duration += Math.max(0, nap.getDuration());
            record.napCount++;

            // each point is one minute: 0 deep, 1 to 3 REM; the rest of the sleep is light
            for (Integer point : nap.points) {
                // Null entries are skipped; any count of 4 or more adds only to light time through
                // the subtraction below.
                if (point == null) continue;
                if (point == 0) {
                    record.deepDuration += 60000L;
                } else if (isRem(point)) {
                    record.remDuration += 60000L;
                }
            }
            // This is recomputed after each nap from the running totals and floored at 0. For
            // example, 30 min of sleep with 20 deep and 15 REM minutes gives 0 light, not -5.
            record.lightDuration = Math.max(0, record.duration - record.deepDuration - record.remDuration);

            // Every report is checked for every nap, so the dream count is the number of reports
            // whose napId matches a nap of this date.
            for (DreamReport report : dreamReports) {
                if (report.napId == nap.id) {
                    record.dreams++;
                }
            }

            // Builds a union of ids without duplicates; for example, a record holding "5" and a
            // nap with "3,5" give "5,3".
            if (nap.activityIds != null) {
                for (String activityId : nap.activityIds.split(",")) {
                    // Empty pieces, such as the one from a trailing comma, are skipped.
                    if (activityId.length() > 0
                            && !Arrays.asList(record.activityIds.split(",")).contains(activityId)) {
                        record.activityIds = record.activityIds.length() == 0 ? activityId
                                : record.activityIds + "," + activityId;
                    }
                }
            }

            // a running nap (no end yet) counts with its start
            long end = Math.max(nap.endTime, nap.startTime);
            Long lastEnd = lastEnds.get(nap.date);
            // Keeps the latest end of the date. For example, naps ending at 07:00 and at 15:30
            // give a dateTime at 15:30 on that date, whichever comes first in the list.
            if (lastEnd == null || end > lastEnd) {
                lastEnds.put(nap.date, end);
                record.dateTime = dateTimeFormat.format(end);
            }
        }

        // The same list object is cleared in place, as loadData does with its lists.
        sleepRecords.clear();
        for (SleepRecord record : records.values()) {
            // Counts whole cycles only; the integer division drops any part cycle.
            record.cycles = (int) (record.duration / AlarmScheduler.CYCLE_MILLIS);
            sleepRecords.add(record);
        }
    }

    public ArrayList<SleepRecord> getSleepRecords() {
        return sleepRecords;
    }

    /**
     * loadDreamReports: reads the dream reports from the database.
     */
    public void loadDreamReports(Context context) {
        // readDreamReports also raises lastId through noteId, as it does during loadData.
        SQLiteDatabase db = new DbHelper(context.getApplicationContext()).getReadableDatabase();
        ArrayList<DreamReport> loadedReports = readDreamReports(db);
        db.close();
        // The existing list object is refilled so holders of it see the new reports.
        dreamReports.clear();
        dreamReports.addAll(loadedReports);
    }

    public ArrayList<DreamReport> getDreamReports() {
        return dreamReports;
    }

    public ArrayList<ActivityEntry> getActivities() {
        return activities;
    }

    public ArrayList<NapRecord> getAllNaps() {
        return naps;
    }

    public List<AlarmEntry> getAlarms() {
        return alarms;
    }

    /**
     * sortNaps: newest first, and dayIndex numbers the naps of each date from 1.
     */
    public static void sortNaps(ArrayList<NapRecord> list) {
        // Collections.sort is stable, so naps with equal start times keep their earlier order.
        Collections.sort(list, new Comparator<NapRecord>() {
            @Override
            public int compare(NapRecord a, NapRecord b) {
                return Long.compare(b.startTime, a.startTime);
            }
        });
        Map<String, Integer> counts = new HashMap<>();
        // Walks from the oldest nap to the newest, so the earliest nap of a date gets 1. For
        // example, naps at 01:00, 13:00 and 22:00 on one date get 1, 2 and 3, and the 22:00 nap
        // sits first in the list.
        for (int i = list.size() - 1; i >= 0; i--) {
            NapRecord nap = list.get(i);
            Integer count = counts.get(nap.date);
            nap.dayIndex = count == null ? 1 : count + 1;
            counts.put(nap.date, nap.dayIndex);
        }
    }

    /**
     * alarmFields: AlarmEntry's stored fields (its public instance fields).
     */
    public static ArrayList<Field> alarmFields() {
        ArrayList<Field> fields = new ArrayList<>();
        // getFields returns public fields, inherited ones included, in no fixed order. Reads and
        // writes match columns by name, so the order only affects the column order in the CREATE
        // statement.
        for (Field field : AlarmEntry.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * isRem: a minute with 1 to 3 movements is staged as REM sleep.
     */
    public static boolean isRem(int count) {
        // For example, 0 gives false (deep is handled on its own) and 4 gives false.
        return count >= 1 && count <= 3;
    }

    /**
     * For example, [3, 0, 12] becomes "3,0,12".
     */
    public static String joinPoints(ArrayList<Integer> points) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(points.get(i));
        }
        return sb.toString();
    }

    /**
     * Null or "" gives an empty list; pieces are trimmed, so "3, 0" parses, but an empty piece
     * such as in "3,,0" throws NumberFormatException.
     */
    public static ArrayList<Integer> parsePoints(String text) {
        ArrayList<Integer> points = new ArrayList<>();
        if (text == null || text.length() == 0) return points;
        for (String point : text.split(",")) {
            points.add(Integer.parseInt(point.trim()));
        }
        return points;
    }

    /**
     * Shared by loadData and loadDreamReports; the column indexes follow the order of the SELECT
     * list.
     */
    private ArrayList<DreamReport> readDreamReports(SQLiteDatabase db) {
        ArrayList<DreamReport> reports = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, napId, title, text, activityIds FROM dream_reports"
                + " ORDER BY rowid", null);
        while (c.moveToNext()) {
            DreamReport report = new DreamReport();
            report.id = c.getLong(0);
            report.napId = c.getLong(1);
            report.title = c.getString(2);
            report.text = c.getString(3);
            report.activityIds = c.getString(4);
            reports.add(report);
            noteId(report.id);
        }
        c.close();
        return reports;
    }

    /**
     * This only raises lastId and never lowers it, so loading ids in any order leaves the highest
     * one.
     */
    private synchronized void noteId(long id) {
        if (id > lastId) {
            lastId = id;
        }
    }

    /**
     * DbHelper: one table per list. Rows keep the list order (rowid).
     */
    static class DbHelper extends SQLiteOpenHelper {

        /**
         * The file name and version stay fixed; since onUpgrade does nothing, the tables built by
         * onCreate at the first open are kept as they are.
         */
        DbHelper(Context context) {
            super(context, "sleep.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No primary keys are declared; ids are plain integer columns and rowid alone gives
            // the order.
            db.execSQL("CREATE TABLE naps (id INTEGER, startTime INTEGER, endTime INTEGER,"
                    + " dayIndex INTEGER, date TEXT, startOffset INTEGER, comment TEXT,"
                    + " activityIds TEXT, points TEXT)");
            db.execSQL("CREATE TABLE activities (id INTEGER, name TEXT)");
            db.execSQL("CREATE TABLE dream_reports (id INTEGER, napId INTEGER, title TEXT,"
                    + " text TEXT, activityIds TEXT)");

            // one column per public AlarmEntry field
            StringBuilder sql = new StringBuilder("CREATE TABLE alarms (");
            // String fields become TEXT columns and all other fields become INTEGER columns.
            ArrayList<Field> fields = alarmFields();
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) sql.append(", ");
                sql.append(fields.get(i).getName())
                        .append(fields.get(i).getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
