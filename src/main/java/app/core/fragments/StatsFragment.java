/*
 * Shows per-night averages over every stored sleep record. onCreateView inflates the layout, binds
 * the views and calls refresh. refresh reloads the records through the SleepState singleton, sums
 * their durations and cycles, and divides by the record count, or shows the empty text when there
 * are none. Each refresh also stores the count under "nights" in the "sleep" prefs and clears
 * SleepState.statsOutdated.
 */
package app.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briteria.R;

import java.util.ArrayList;
import java.util.Locale;

import app.core.model.SleepRecord;
import app.core.state.SleepState;
import app.core.util.TimeSpan;

/**
 * Statistics tab: figures over all nights (sleep records) recorded so far.
 */
public class StatsFragment extends Fragment {

    /**
     * Bound in onCreateView and null before it; refresh treats a null nightsText as meaning there
     * is no view yet.
     */
    private TextView nightsText;
    private TextView durationText;
    private TextView deepText;
    private TextView remText;
    private TextView lightText;
    private TextView cyclesText;
    private TextView totalCyclesText;
    /**
     * Exactly one of emptyText and figuresLayout is visible after each refresh.
     */
    private TextView emptyText;
    private View figuresLayout;

    public StatsFragment() {
    }

    /**
     * Re-reads the stored unlock flag into SleepState.
     */
    public static void checkUnlock() {
        SleepState.getInstance().refreshUnlock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.tabs_fragment_stats, container, false);

        nightsText = rootView.findViewById(R.id.tvTabsStatsNights);
        durationText = rootView.findViewById(R.id.tvTabsStatsDuration);
        deepText = rootView.findViewById(R.id.tvTabsStatsDeep);
        remText = rootView.findViewById(R.id.tvTabsStatsRem);
        lightText = rootView.findViewById(R.id.tvTabsStatsLight);
        cyclesText = rootView.findViewById(R.id.tvTabsStatsCycles);
        totalCyclesText = rootView.findViewById(R.id.tvTabsStatsTotalCycles);
        emptyText = rootView.findViewById(R.id.tvTabsStatsEmpty);
        figuresLayout = rootView.findViewById(R.id.llTabsStatsFigures);

        // Called only after all views are bound, since refresh returns early while nightsText is
        // null.
        refresh();
        return rootView;
    }

    /**
     * Rebuilds the sleep records from the naps and shows their figures.
     */
    public void refresh() {
        // Also skips when the fragment is detached, because both the record load and the prefs
        // write need a context.
        if (nightsText == null || getContext() == null) {
            return;
        }
        SleepState state = SleepState.getInstance();
        state.loadSleepRecords(getContext());
        ArrayList<SleepRecord> records = state.getSleepRecords();

        int nights = records.size();
        long duration = 0;
        long deep = 0;
        long rem = 0;
        long light = 0;
        int cycles = 0;
        for (SleepRecord record : records) {
            duration += record.getDuration();
            deep += record.getDeepDuration();
            rem += record.getRemDuration();
            light += record.getLightDuration();
            cycles += record.getCycles();
        }

        // The zero check guards every division below.
        if (nights == 0) {
            emptyText.setVisibility(View.VISIBLE);
            figuresLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            figuresLayout.setVisibility(View.VISIBLE);
            nightsText.setText(String.valueOf(nights));
            // Averages use integer division and drop the remainder: 3 nights totalling 90,000,001
            // ms give 30,000,000 ms.
            durationText.setText(formatDuration(duration / nights));
            deepText.setText(formatDuration(deep / nights));
            remText.setText(formatDuration(rem / nights));
            lightText.setText(formatDuration(light / nights));
            // Float division keeps the fraction, so 7 cycles over 2 nights show 3.5; the default
            // locale picks the decimal separator.
            cyclesText.setText(String.format(Locale.getDefault(), "%.1f", (float) cycles / nights));
            totalCyclesText.setText(String.valueOf(cycles));
        }

        // the night count that MainActivity reads from the prefs
        getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE).edit().putLong("nights", nights).apply();
        // The pref above is written even with zero nights, so it then stores 0.
        state.statsOutdated = false;
    }

    /**
     * Splits ms into hours and minutes through TimeSpan and fills them, in that order, into a
     * string resource; getString needs the fragment attached.
     */
    private String formatDuration(long ms) {
        Pair<Integer, Integer> hoursAndMinutes = TimeSpan.toHoursAndMinutes(ms);
        return getString(R.string.tabs_nap_duration, hoursAndMinutes.first, hoursAndMinutes.second);
    }
}
