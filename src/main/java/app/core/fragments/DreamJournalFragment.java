/*
 * Edits one dream report at a time (title, text, the nap picked in a spinner and a comma-separated
 * string of activity ids) and lists the saved reports from SleepState.dreamReports. The open edit
 * lives in fields: currentDream (null until a new report is saved), currentNapId,
 * currentActivityIds and dirty, while loading keeps code-made changes from counting as edits.
 * Picking activities goes through SleepState: selectActivities sets returnTarget to "dream" and
 * asks the host to switch tabs, and takeDreamActivities later adopts whatever dreamActivities
 * holds. save writes the fields into a new or existing DreamReport, persists SleepState and asks
 * the host to refresh.
 */
package app.core.fragments;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.briteria.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.model.ActivityEntry;
import app.core.model.DreamReport;
import app.core.model.NapRecord;
import app.core.state.SleepState;
import app.core.util.NapListAdapter;

/**
 * Dream journal tab: writes a dream report (title, text, activities) for a nap and lists the
 * saved ones. The config button starts a new report.
 */
public class DreamJournalFragment extends Fragment {

    /**
     * Asks the host to refresh this tab.
     */
    public interface Listener {
        void onDreamJournalRefresh();
    }

    /**
     * Static and shared by every instance of the tab.
     */
    public static PopupWindow tooltipPopup;
    public static AnimatorSet tooltipAnimator;

    public View configButton;

    private Listener listener;
    private Spinner napSpinner;
    private EditText titleEdit;
    private EditText textEdit;
    private TextView activitiesText;
    private LinearLayout dreamList;

    // the report being edited (null for a new one) and its unsaved values
    private DreamReport currentDream;
    /**
     * -1 stands for no nap, also used when SleepState.naps is empty.
     */
    private long currentNapId = -1L;
    private String currentActivityIds = "";
    /**
     * Maps spinner positions to nap ids: position i holds the id of the i-th nap, or a single -1
     * when there are no naps.
     */
    private final ArrayList<Long> spinnerNapIds = new ArrayList<>();
    /**
     * Set by text edits, a new nap choice or newly taken activities; cleared by showValues and
     * save, and isSaved reports its inverse.
     */
    private boolean dirty = false;
    /**
     * True while code fills the title, text or spinner, so their callbacks do not set dirty.
     */
    private boolean loading = false;

    public DreamJournalFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tabs_fragment_dream_journal, container, false);

        napSpinner = rootView.findViewById(R.id.spTabsDreamNap);
        titleEdit = rootView.findViewById(R.id.etTabsDreamTitle);
        textEdit = rootView.findViewById(R.id.etTabsDreamText);
        activitiesText = rootView.findViewById(R.id.tvTabsDreamActivities);
        dreamList = rootView.findViewById(R.id.llTabsDreamList);
        configButton = rootView.findViewById(R.id.fabTabsDreamConfig);
        Button activitiesButton = rootView.findViewById(R.id.btTabsDreamActivities);
        Button saveButton = rootView.findViewById(R.id.btTabsDreamSave);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!loading) {
                    dirty = true;
                }
            }
        };
        titleEdit.addTextChangedListener(watcher);
        textEdit.addTextChangedListener(watcher);

        napSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long napId = spinnerNapIds.get(position);
                // Choosing the nap already held is not an edit, which also covers a selection
                // callback that arrives after fillNapSpinner has reset loading.
                if (!loading && napId != currentNapId) {
                    currentNapId = napId;
                    dirty = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a new report for the first nap in SleepState.naps, or for -1 when there
                // is none; the open edit is dropped even if dirty.
                newDream(SleepState.getInstance().naps.size() > 0 ? SleepState.getInstance().naps.get(0).id : -1L);
                titleEdit.requestFocus();
            }
        });

        activitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectActivities();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        SleepState state = SleepState.getInstance();
        // "dreamNapId" is written by onSaveInstanceState only when the view existed, so its
        // presence means an edit was open.
        if (savedInstanceState != null && savedInstanceState.containsKey("dreamNapId")) {
            // the pager recreated this tab: the open edit goes on
            long dreamId = savedInstanceState.getLong("dreamId", -1L);
            currentDream = null;
            // Finds the open report again by id; if it is gone, currentDream stays null and save
            // will add a new report.
            for (DreamReport report : state.dreamReports) {
                if (report.id == dreamId) {
                    currentDream = report;
                }
            }
            currentNapId = savedInstanceState.getLong("dreamNapId");
            currentActivityIds = savedInstanceState.getString("dreamActivityIds", "");
            dirty = savedInstanceState.getBoolean("dreamDirty");
            fillNapSpinner();
            showActivities();
            fillDreamList();
            // Runs after currentActivityIds is restored, so ticks made in the Activities tab
            // meanwhile are taken over and mark the edit dirty.
            takeDreamActivities();
            // the restored texts must not count as edits
            loading = true;
        } else {
            newDream(state.naps.size() > 0 ? state.naps.get(0).id : -1L);
        }
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The EditTexts have restored their texts by now, which ends the loading window opened in
        // onCreateView.
        loading = false;
        // a dream asked for before the view existed
        if (SleepState.getInstance().pendingDreamId != -1L) {
            // openDream clears pendingDreamId, so the request is served once.
            openDream(SleepState.getInstance().pendingDreamId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before onCreateView, and the next view then starts a new report.
        if (titleEdit != null) {
            outState.putLong("dreamId", currentDream == null ? -1L : currentDream.id);
            outState.putLong("dreamNapId", currentNapId);
            outState.putString("dreamActivityIds", currentActivityIds);
            outState.putBoolean("dreamDirty", dirty);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // back from the Activities tab: takes over the ticked activities
        if (isVisibleToUser) {
            takeDreamActivities();
        }
    }

    /**
     * false while the open report has unsaved changes.
     */
    public boolean isSaved() {
        return !dirty;
    }

    /**
     * Opens a dream report by its id, or the report of a nap by the nap's id (a new one if
     * it has none).
     */
    public void openDream(long id) {
        if (titleEdit == null) {
            // shown once the view exists
            return;
        }
        SleepState state = SleepState.getInstance();
        // Clears a pending request, since this call serves it.
        state.pendingDreamId = -1L;
        // Looks for a report with this id first, then for a report of the nap with this id. If
        // neither exists, the id is taken as a nap id for a new report, and fillNapSpinner
        // replaces it with the first shown nap if no nap has that id.
        for (DreamReport report : state.dreamReports) {
            if (report.id == id) {
                showDream(report);
                return;
            }
        }
        for (DreamReport report : state.dreamReports) {
            if (report.napId == id) {
                showDream(report);
                return;
            }
        }
        newDream(id);
    }

    /**
     * Reloads the nap choice, the activities and the saved reports; the open edit stays.
     */
    public void refresh() {
        // Does nothing before onCreateView.
        if (titleEdit == null) {
            return;
        }
        fillNapSpinner();
        takeDreamActivities();
        fillDreamList();
    }

    private void newDream(long napId) {
        currentDream = null;
        currentNapId = napId;
        currentActivityIds = "";
        showValues("", "");
    }

    private void showDream(DreamReport report) {
        currentDream = report;
        currentNapId = report.napId;
        currentActivityIds = report.activityIds == null ? "" : report.activityIds;
        showValues(report.title, report.text);
    }

    private void showValues(String title, String text) {
        // loading wraps setText so the watcher ignores these texts, and dirty is cleared
        // afterwards. Writing currentActivityIds to SleepState.dreamActivities makes
        // takeDreamActivities see no change, so ticks left there from another report are not taken
        // over.
        loading = true;
        titleEdit.setText(title);
        textEdit.setText(text);
        loading = false;
        dirty = false;
        SleepState.getInstance().dreamActivities = currentActivityIds;
        fillNapSpinner();
        showActivities();
        fillDreamList();
    }

    private void takeDreamActivities() {
        String ids = SleepState.getInstance().dreamActivities;
        // Nothing happens before the view exists, when dreamActivities is null, or when it equals
        // the ids already held.
        if (activitiesText == null || ids == null || ids.equals(currentActivityIds)) {
            return;
        }
        currentActivityIds = ids;
        dirty = true;
        showActivities();
    }

    private void fillNapSpinner() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        List<String> labels = new ArrayList<>();
        spinnerNapIds.clear();
        int selection = 0;
        for (NapRecord nap : SleepState.getInstance().naps) {
            // selection is the index this nap is about to get: for naps 10, 20, 30 and
            // currentNapId 20 it is 1. If no nap matches, it stays 0.
            if (nap.id == currentNapId) {
                selection = spinnerNapIds.size();
            }
            spinnerNapIds.add(nap.id);
            labels.add(format.format(nap.startTime));
        }
        // With no naps the spinner still gets one placeholder entry, mapped to -1 so the position
        // lookup in the spinner listener works.
        if (spinnerNapIds.size() == 0) {
            spinnerNapIds.add(-1L);
            labels.add(getString(R.string.tabs_dream_no_sleep));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loading = true;
        napSpinner.setAdapter(adapter);
        napSpinner.setSelection(selection);
        loading = false;
        // an unknown nap (e.g. deleted) falls back to the shown one
        if (!spinnerNapIds.contains(currentNapId)) {
            // Example: naps 10 and 20 with currentNapId 99 select position 0, so currentNapId
            // becomes 10; with no naps it becomes -1. Afterwards currentNapId is always one of
            // spinnerNapIds.
            currentNapId = spinnerNapIds.get(selection);
        }
    }

    private void showActivities() {
        // An empty id string splits to a single "" that matches no activity, giving the
        // no-activities text. Names follow the order of SleepState.activities, and ids of
        // activities no longer there are skipped.
        List<String> ids = Arrays.asList(currentActivityIds.split(","));
        StringBuilder names = new StringBuilder();
        for (ActivityEntry activity : SleepState.getInstance().activities) {
            if (ids.contains(String.valueOf(activity.id))) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(activity.name);
            }
        }
        activitiesText.setText(names.length() > 0 ? names.toString() : getString(R.string.tabs_dream_no_activities));
    }

    private void fillDreamList() {
        dreamList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(dreamList.getContext());
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        ArrayList<DreamReport> reports = SleepState.getInstance().dreamReports;
        // newest first
        for (int i = reports.size() - 1; i >= 0; i--) {
            final DreamReport report = reports.get(i);
            View row = inflater.inflate(R.layout.tabs_row_dream, dreamList, false);
            TextView titleText = row.findViewById(R.id.tvTabsDreamRowTitle);
            TextView dateText = row.findViewById(R.id.tvTabsDreamRowDate);
            titleText.setText(report.title != null && report.title.length() > 0 ? report.title : getString(R.string.tabs_dream_untitled));
            dateText.setText("");
            // The date is that of the report's nap, or blank if the nap is no longer in
            // SleepState.naps.
            for (NapRecord nap : SleepState.getInstance().naps) {
                if (nap.id == report.napId) {
                    dateText.setText(format.format(nap.startTime));
                }
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening another report replaces the open edit without checking dirty.
                    openDream(report.id);
                }
            });
            dreamList.addView(row);
        }
    }

    private void selectActivities() {
        SleepState state = SleepState.getInstance();
        state.returnTarget = "dream";
        // savedDreamActivities is the working copy the Activities tab ticks. dreamActivities gets
        // the same value, so takeDreamActivities sees no change until
        // ActivitiesFragment.finishSelection copies the working copy over.
        state.savedDreamActivities = currentActivityIds;
        state.dreamActivities = currentActivityIds;
        // Only a host implementing NapListAdapter.Listener is asked to switch, while returnTarget
        // is set either way.
        if (getActivity() instanceof NapListAdapter.Listener) {
            ((NapListAdapter.Listener) getActivity()).onFragmentAction("selectActivities", 0);
        }
    }

    private void save() {
        String title = titleEdit.getText().toString().trim();
        String text = textEdit.getText().toString().trim();
        // A report with neither title nor text is not stored.
        if (title.length() == 0 && text.length() == 0) {
            Toast.makeText(getContext(), getString(R.string.tabs_dream_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        SleepState state = SleepState.getInstance();
        // A new report gets its id and is added to dreamReports before its fields are filled, so a
        // second save updates it instead of adding another.
        if (currentDream == null) {
            currentDream = new DreamReport();
            currentDream.id = state.newId();
            state.dreamReports.add(currentDream);
        }
        currentDream.napId = currentNapId;
        currentDream.title = title;
        currentDream.text = text;
        currentDream.activityIds = currentActivityIds;
        state.persist(getContext());
        // Marks SleepState's stats as outdated, since the reports changed.
        state.statsOutdated = true;
        dirty = false;
        Toast.makeText(getContext(), getString(R.string.tabs_dream_saved), Toast.LENGTH_SHORT).show();
        // With a host the refresh is left to it; without one the tab reloads its spinner,
        // activities and list itself.
        if (listener != null) {
            listener.onDreamJournalRefresh();
        } else {
            refresh();
        }
    }
}
