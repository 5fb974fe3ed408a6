package app.core.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NapRecord {

    public long id;
    public long startTime;
    public long endTime;

    /**
     * 1-based index of the nap within its sleep date.
     */
    public int dayIndex = 1;

    /**
     * Sleep date "yyyy.MM.dd": the start shifted back by 12 hours.
     */
    public String date = "";

    public long startOffset;
    public String comment;

    /**
     * Comma-separated activity ids of the day when the nap was recorded.
     */
    public String activityIds = "";

    /**
     * One movement count per minute.
     */
    public ArrayList<Integer> points = new ArrayList<>();

    /**
     * dateOf
     */
    public static String dateOf(long startTime) {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(startTime - 43200000L);
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public long getStart() {
        return startTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public String getComment() {
        return comment;
    }

}
