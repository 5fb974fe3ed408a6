package app.core.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.core.model.NapRecord;
import app.core.state.SleepState;

import java.util.ArrayList;

/**
 * Computes the wakefulness battery from the naps, stores it in the prefs and calls back on the
 * main thread.
 */
public class WakefulnessTask extends AsyncTask<SharedPreferences, Void, Boolean> {

    public interface WakefulnessListener {
        void onWakefulnessUpdated();
    }

    private final WakefulnessListener listener;
    private ArrayList<NapRecord> naps;
    private boolean sleeping;

    public WakefulnessTask(WakefulnessListener listener) {
        this.listener = listener;
    }

    /**
     * onPreExecute: takes a copy of the naps on the main thread.
     */
    @Override
    protected void onPreExecute() {
        // the service can run without MainActivity having loaded the data
        if (SleepState.getInstance().naps.isEmpty() && listener instanceof Context) {
            SleepState.getInstance().loadData((Context) listener);
        }
        naps = new ArrayList<>(SleepState.getInstance().naps);
        // a running sleep has no end yet
        sleeping = SleepState.getInstance().isSleeping || (!naps.isEmpty() && naps.get(0).endTime == 0);
    }

    @Override
    protected Boolean doInBackground(SharedPreferences... prefs) {
        long now = System.currentTimeMillis();
        long dayStart = now - 86400000L;

        // sleep within the last 24 hours; a running sleep counts up to now
        long accuSleepMillis = 0;
        for (int i = 0; i < naps.size(); i++) {
            NapRecord nap = naps.get(i);
            long end = (i == 0 && sleeping) ? now : nap.endTime;
            long from = Math.max(nap.startTime, dayStart);
            long to = Math.min(end, now);
            if (to > from) {
                accuSleepMillis += to - from;
            }
        }

        // each hour of sleep gives two hours awake
        long awakeMillis = 0;
        if (!naps.isEmpty() && !sleeping) {
            awakeMillis = Math.max(0, now - naps.get(0).endTime);
        }
        long wakefulnessMillis = 2 * accuSleepMillis - awakeMillis;
        int wakefulnessPercent = accuSleepMillis == 0 ? 0
                : (int) Math.min(100, Math.max(0, wakefulnessMillis * 100 / (2 * accuSleepMillis)));

        prefs[0].edit()
                .putLong("accuSleepMillis", accuSleepMillis)
                .putLong("wakefulnessMillis", wakefulnessMillis)
                .putInt("wakefulnessPercent", wakefulnessPercent)
                .apply();

        return sleeping;
    }

    @Override
    protected void onPostExecute(Boolean sleeping) {
        SleepState.getInstance().charging = sleeping;
        listener.onWakefulnessUpdated();
    }

}
