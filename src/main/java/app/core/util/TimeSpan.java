package app.core.util;

import android.util.Pair;

import app.core.model.NapRecord;

import java.util.ArrayList;

public class TimeSpan {

    /**
     * The naps the history list shows (all naps, or a filtered part of them).
     */
    public static ArrayList<NapRecord> records = new ArrayList<>();

    /**
     * toHoursAndMinutes: whole hours and the remaining minutes.
     */
    public static Pair<Integer, Integer> toHoursAndMinutes(long ms) {
        return new Pair<>((int) (ms / 3600000L), (int) (ms / 60000L % 60));
    }

    /**
     * split: whole hours and remaining minutes, both truncated toward zero and signed, so
     * -25 min gives (0, -25) and -3 h 7 min gives (-3, -7).
     */
    public static Pair<Long, Integer> split(long ms) {
        return new Pair<>(ms / 3600000L, (int) (ms / 60000L % 60));
    }

}
