/*
 * Saves SleepState's naps, activities, dream reports and alarms as four CSV files and reads them
 * back. exportData turns each list into rows of text, header first, and writeFile quotes and
 * writes them. readFile parses a file back into Row objects, which importData reads by column
 * name. Alarm columns are not fixed: SleepState.alarmFields() supplies them by reflection in both
 * directions. Import builds new lists from all four files, then swaps them into SleepState,
 * re-arms the alarms and persists, in that order.
 */
package app.core.data.backup;

import android.os.Environment;
import android.widget.Toast;

import app.core.alarm.AlarmScheduler;
import app.core.model.ActivityEntry;
import app.core.model.AlarmEntry;
import app.core.model.DreamReport;
import app.core.model.NapRecord;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up every SleepState list as CSV files in the external storage folder "BriteRia" and
 * restores them. A null text is written as an empty field, an empty text as "".
 */
public class CsvExporter {

    private static CsvExporter instance;

    /**
     * One shared instance, created on the first call.
     */
    public static CsvExporter getInstance() {
        if (instance == null) {
            instance = new CsvExporter();
        }
        return instance;
    }

    /**
     * These header names are the keys importData reads by, so the column order inside a file does
     * not matter. Renaming a column makes older files read it as null, or 0 through Row.getLong.
     */
    private static final String[] NAP_COLUMNS = {"id", "startTime", "endTime", "dayIndex", "date",
            "startOffset", "comment", "activityIds", "points"};
    private static final String[] ACTIVITY_COLUMNS = {"id", "name"};
    private static final String[] DREAM_COLUMNS = {"id", "napId", "title", "text", "activityIds"};

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), "BriteRia");
    }

    /**
     * exportData: writes naps, activities, dream reports and alarms.
     */
    public void exportData(MainActivity activity) {
        SleepState state = SleepState.getInstance();
        try {
            File folder = folder();
            // Creates the folder when missing; if it still cannot be written, the FileOutputStream
            // throws an IOException and the failure toast shows.
            folder.mkdirs();

            List<String[]> rows = new ArrayList<>();
            rows.add(NAP_COLUMNS);
            for (NapRecord nap : state.naps) {
                // Numbers go out through String.valueOf, and the points list goes out as the
                // single text from SleepState.joinPoints, which parsePoints turns back into a list
                // on import.
                rows.add(new String[]{String.valueOf(nap.id), String.valueOf(nap.startTime),
                        String.valueOf(nap.endTime), String.valueOf(nap.dayIndex), nap.date,
                        String.valueOf(nap.startOffset), nap.comment, nap.activityIds,
                        SleepState.joinPoints(nap.points)});
            }
            writeFile(new File(folder, "Naps.csv"), rows);

            rows = new ArrayList<>();
            rows.add(ACTIVITY_COLUMNS);
            for (ActivityEntry entry : state.activities) {
                rows.add(new String[]{String.valueOf(entry.id), entry.name});
            }
            writeFile(new File(folder, "Activities.csv"), rows);

            rows = new ArrayList<>();
            rows.add(DREAM_COLUMNS);
            for (DreamReport report : state.dreamReports) {
                rows.add(new String[]{String.valueOf(report.id), String.valueOf(report.napId),
                        report.title, report.text, report.activityIds});
            }
            writeFile(new File(folder, "DreamReports.csv"), rows);

            // one column per public AlarmEntry field
            ArrayList<Field> fields = SleepState.alarmFields();
            rows = new ArrayList<>();
            // The header holds the field names, so each column can be matched back to its field on
            // import wherever it stands.
            String[] header = new String[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                header[i] = fields.get(i).getName();
            }
            rows.add(header);
            for (AlarmEntry alarm : state.alarms) {
                String[] row = new String[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    // Field.get boxes a primitive value, which is then written as text; a null
                    // field becomes null and so an empty, unquoted cell.
                    Object value = fields.get(i).get(alarm);
                    row[i] = value == null ? null : String.valueOf(value);
                }
                rows.add(row);
            }
            writeFile(new File(folder, "Alarms.csv"), rows);

            Toast.makeText(activity.getBaseContext(),
                    activity.getResources().getString(R.string.str_export_successful),
                    Toast.LENGTH_LONG).show();
        } catch (IOException | IllegalAccessException e) {
            e.printStackTrace();
            Toast.makeText(activity.getBaseContext(),
                    activity.getResources().getString(R.string.data_backup_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * importData: reads the files back into SleepState's lists and stores them. Nothing changes
     * unless every file reads.
     */
    public void importData(MainActivity activity) {
        SleepState state = SleepState.getInstance();
        try {
            File folder = folder();

            // Everything is parsed into local lists first, so a parse failure in any file reaches
            // the catch before SleepState is touched.
            ArrayList<NapRecord> naps = new ArrayList<>();
            for (Row row : readFile(new File(folder, "Naps.csv"))) {
                NapRecord nap = new NapRecord();
                nap.id = row.getLong("id");
                nap.startTime = row.getLong("startTime");
                nap.endTime = row.getLong("endTime");
                nap.dayIndex = (int) row.getLong("dayIndex");
                nap.date = row.get("date");
                nap.startOffset = row.getLong("startOffset");
                nap.comment = row.get("comment");
                nap.activityIds = row.get("activityIds");
                nap.points = SleepState.parsePoints(row.get("points"));
                naps.add(nap);
            }
            // The naps are put in SleepState.sortNaps order whatever order the file lists them in.
            SleepState.sortNaps(naps);

            ArrayList<ActivityEntry> activities = new ArrayList<>();
            for (Row row : readFile(new File(folder, "Activities.csv"))) {
                ActivityEntry entry = new ActivityEntry();
                entry.id = row.getLong("id");
                entry.name = row.get("name");
                activities.add(entry);
            }

            ArrayList<DreamReport> reports = new ArrayList<>();
            for (Row row : readFile(new File(folder, "DreamReports.csv"))) {
                DreamReport report = new DreamReport();
                report.id = row.getLong("id");
                report.napId = row.getLong("napId");
                report.title = row.get("title");
                report.text = row.get("text");
                report.activityIds = row.get("activityIds");
                reports.add(report);
            }

            ArrayList<AlarmEntry> alarms = new ArrayList<>();
            for (Row row : readFile(new File(folder, "Alarms.csv"))) {
                AlarmEntry alarm = new AlarmEntry();
                for (Field field : SleepState.alarmFields()) {
                    // A column the file lacks leaves that field at AlarmEntry's default value.
                    if (!row.has(field.getName())) continue;
                    if (field.getType() == long.class) {
                        field.setLong(alarm, row.getLong(field.getName()));
                    } else if (field.getType() == int.class) {
                        // Read as a long and narrowed, so a number outside the int range wraps
                        // rather than failing.
                        field.setInt(alarm, (int) row.getLong(field.getName()));
                    } else {
                        // Fields of any type other than long or int receive the cell text as it
                        // is, null included.
                        field.set(alarm, row.get(field.getName()));
                    }
                }
                alarms.add(alarm);
            }

            // clear then addAll keeps SleepState's own list objects, and replaces only their
            // contents.
            state.naps.clear();
            state.naps.addAll(naps);
            state.activities.clear();
            state.activities.addAll(activities);
            state.dreamReports.clear();
            state.dreamReports.addAll(reports);
            state.alarms.clear();
            state.alarms.addAll(alarms);

            // arms the restored alarms that are switched on (and sets their next instant)
            for (AlarmEntry alarm : alarms) {
                // Runs after the lists are swapped because setNext looks through SleepState's
                // alarm list to pick the next alarm for notification 1 and the bedtime
                // notification. For clock alarms it also recomputes alarmTimestamp from the repeat
                // pattern, and for alarms with powerState 0 it cancels their OS alarms.
                AlarmScheduler.setNext(activity, alarm);
            }
            // Comes after the re-arming, so it sees the alarmTimestamp values setNext has just
            // set.
            state.persist(activity);

            Toast.makeText(activity.getBaseContext(),
                    activity.getResources().getString(R.string.data_import_successful),
                    Toast.LENGTH_LONG).show();
        } catch (IOException | IllegalAccessException | RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(activity.getBaseContext(),
                    activity.getResources().getString(R.string.data_backup_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * writeFile: one line per row; a field with a comma, quote or line break is quoted, with its
     * quotes doubled.
     */
    private void writeFile(File file, List<String[]> rows) throws IOException {
        // Written as UTF-8, which is the charset readFile decodes with. The finally block closes
        // the stream even when a write throws.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) writer.write(',');
                    writer.write(quote(row[i]));
                }
                // readFile drops every '\r' outside quotes, so these CRLF line ends read back as
                // plain line breaks.
                writer.write("\r\n");
            }
        } finally {
            writer.close();
        }
    }

    private String quote(String value) {
        // null and empty text must stay apart: null is written as nothing, while "" is written as
        // two quotes. For example, He said "hi" is written as "He said ""hi""".
        if (value == null) return "";
        if (value.isEmpty() || value.contains(",") || value.contains("\"")
                || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * readFile: the rows after the header line. An unquoted empty field reads as null.
     */
    private List<Row> readFile(File file) throws IOException {
        // The whole file is read into memory before parsing, because a quoted field can span
        // several lines.
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }

        List<List<String>> lines = new ArrayList<>();
        List<String> line = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean wasQuoted = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A quote opens a quoted field only as the first character of a field. A quote later
            // in a field is kept as an ordinary character. Text after the closing quote is
            // appended as well, so "ab"c reads as abc.
            if (c == '"' && field.length() == 0 && !wasQuoted) {
                // a quoted field runs to the next single quote; "" inside is one quote
                wasQuoted = true;
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '"') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                            field.append('"');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    field.append(text.charAt(i));
                    i++;
                }
                continue;
            }
            if (c == ',') {
                // A cell is null only if it was neither quoted nor had characters. For example,
                // a,,b gives a, null, b, while a,"",b gives a, the empty text, b.
                line.add(wasQuoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                wasQuoted = false;
            } else if (c == '\n') {
                // a blank line is skipped
                if (wasQuoted || field.length() > 0 || !line.isEmpty()) {
                    line.add(wasQuoted || field.length() > 0 ? field.toString() : null);
                    lines.add(line);
                }
                line = new ArrayList<>();
                field.setLength(0);
                wasQuoted = false;
            } else if (c != '\r') {
                field.append(c);
            }
            i++;
        }
        // Keeps the last line when the file does not end with a line break.
        if (wasQuoted || field.length() > 0 || !line.isEmpty()) {
            line.add(wasQuoted || field.length() > 0 ? field.toString() : null);
            lines.add(line);
        }

        List<Row> rows = new ArrayList<>();
        for (int j = 1; j < lines.size(); j++) {
            rows.add(new Row(lines.get(0), lines.get(j)));
        }
        return rows;
    }

    /**
     * Row: one CSV line read by its header's column names.
     */
    private static class Row {

        private final List<String> header;
        private final List<String> values;

        Row(List<String> header, List<String> values) {
            this.header = header;
            this.values = values;
        }

        boolean has(String column) {
            // indexOf gives the first match, so with duplicate column names the later copies are
            // never read.
            return header.indexOf(column) != -1;
        }

        String get(String column) {
            int index = header.indexOf(column);
            // Cells missing at the end of a short line read as null.
            return index == -1 || index >= values.size() ? null : values.get(index);
        }

        long getLong(String column) {
            String value = get(column);
            // Both a null cell and a missing column give 0, while text that is not a number throws
            // NumberFormatException.
            return value == null ? 0 : Long.parseLong(value);
        }
    }

}
