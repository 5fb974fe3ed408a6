package app.core.model;

/**
 * One sleep date, built by SleepState.loadSleepRecords from its naps.
 */
public class SleepRecord {

    /**
     * The sleep date with "_" separators, e.g. "2024_03_01".
     */
    public String dateKey = "";

    /**
     * End of the date's last nap, "yyyy-MM-dd HH:mm:ss".
     */
    public String dateTime = "";

    public long duration;
    public long deepDuration;
    public long remDuration;
    public long lightDuration;
    public int napCount;
    public int cycles;
    public int dreams;

    /**
     * Comma-separated activity ids of the date's naps.
     */
    public String activityIds = "";

    public String getDateKey() {
        return dateKey;
    }

    public String getDateTime() {
        return dateTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getDeepDuration() {
        return deepDuration;
    }

    public long getRemDuration() {
        return remDuration;
    }

    public long getLightDuration() {
        return lightDuration;
    }

    public int getNapCount() {
        return napCount;
    }

    public int getCycles() {
        return cycles;
    }

    public int getDreams() {
        return dreams;
    }

    public String getActivityIds() {
        return activityIds;
    }

}
