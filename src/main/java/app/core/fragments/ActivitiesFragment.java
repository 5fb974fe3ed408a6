/*
 * Shows the activities held in SleepState.activities as rows built into a LinearLayout and lets
 * the user add new ones. When SleepState.returnTarget is "day" or "dream", each row also gets a
 * checkbox for picking activities. Ticks are kept as a comma-separated id string in SleepState:
 * daytimeActivities for the day, savedDreamActivities for a dream report. Every tick rewrites that
 * string at once. The done button commits the choice, clears returnTarget and asks the host
 * through Listener to switch tabs, while refresh rebuilds everything from SleepState and only
 * works once onCreateView has set the view fields.
 */
package app.core.fragments;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.briteria.R;

import java.util.Arrays;
import java.util.List;

import app.core.model.ActivityEntry;
import app.core.state.SleepState;

/**
 * Activities tab: the user's daytime activities. In selection mode (SleepState.returnTarget
 * "day" or "dream") they can be ticked for the day or for the open dream report.
 */
public class ActivitiesFragment extends Fragment {

    /**
     * Tells the host which tab the selection returns to.
     */
    public interface Listener {
        void onFragmentSelected(String selectionReason);
    }

    /**
     * Static, so shared by every instance; ActivitiesTooltipListener reads tooltipPopup to dismiss
     * it, and addButton is reassigned by each onCreateView, so it points at the newest view's
     * button.
     */
    public static PopupWindow tooltipPopup;
    public static AnimatorSet tooltipAnimator;
    public static View addButton;

    /**
     * Set only when the host context implements Listener and null otherwise, which is why
     * finishSelection checks it before calling.
     */
    private Listener listener;
    private EditText nameEdit;
    private LinearLayout activityList;
    private View selectionLayout;
    private TextView selectionText;
    private TextView emptyText;

    public ActivitiesFragment() {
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
        // Cleared so a selection finished after detach does not call into the old host.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tabs_fragment_activities, container, false);

        nameEdit = rootView.findViewById(R.id.etTabsActivityName);
        activityList = rootView.findViewById(R.id.llTabsActivityList);
        selectionLayout = rootView.findViewById(R.id.llTabsActivitySelection);
        selectionText = rootView.findViewById(R.id.tvTabsActivitySelection);
        emptyText = rootView.findViewById(R.id.tvTabsActivitiesEmpty);
        addButton = rootView.findViewById(R.id.fabTabsAddActivity);
        Button doneButton = rootView.findViewById(R.id.btTabsActivitiesDone);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addActivity();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSelection();
            }
        });

        refresh();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the back button may have ended the selection elsewhere
        if (isVisibleToUser) {
            refresh();
        }
    }

    /**
     * Lets the user tick the activities of the day, or of the dream when the dream journal
     * asked (returnTarget "dream").
     */
    public void startSelection() {
        SleepState state = SleepState.getInstance();
        // A "dream" target set by DreamJournalFragment.selectActivities is kept; anything else,
        // including an empty target, becomes a day selection.
        if (!"dream".equals(state.returnTarget)) {
            state.returnTarget = "day";
        }
        refresh();
    }

    /**
     * Rebuilds the list from SleepState.activities.
     */
    public void refresh() {
        // Before onCreateView the view fields are null, so early calls from startSelection or
        // setUserVisibleHint change nothing on screen.
        if (activityList == null) {
            return;
        }
        String target = SleepState.getInstance().returnTarget;
        // Any other target, such as the "" left by finishSelection, means plain browsing:
        // checkboxes hidden and rows not clickable.
        boolean selecting = "day".equals(target) || "dream".equals(target);
        selectionLayout.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectionText.setText("dream".equals(target) ? R.string.tabs_select_dream : R.string.tabs_select_day);

        // An empty string splits to a single "" entry, which matches no id; "3,7" gives ["3","7"],
        // so only activities 3 and 7 start ticked.
        List<String> ticked = Arrays.asList(getSelectedIds().split(","));
        LayoutInflater inflater = LayoutInflater.from(activityList.getContext());
        activityList.removeAllViews();
        for (final ActivityEntry activity : SleepState.getInstance().activities) {
            View row = inflater.inflate(R.layout.tabs_row_activity, activityList, false);
            final CheckBox check = row.findViewById(R.id.cbTabsActivity);
            TextView nameText = row.findViewById(R.id.tvTabsActivityName);
            nameText.setText(activity.name);
            check.setVisibility(selecting ? View.VISIBLE : View.GONE);
            // The check state is set before the listener is attached, so filling the row does not
            // call setTicked.
            check.setChecked(ticked.contains(String.valueOf(activity.id)));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    setTicked(activity.id, isChecked);
                }
            });
            if (selecting) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling the box fires its checked-change listener, so a tap on the row
                        // updates the id string the same way as a tap on the box.
                        check.toggle();
                    }
                });
            }
            activityList.addView(row);
        }
        emptyText.setVisibility(SleepState.getInstance().activities.size() == 0 ? View.VISIBLE : View.GONE);
    }

    // the ticks go to savedDreamActivities for a dream, else to daytimeActivities
    private String getSelectedIds() {
        SleepState state = SleepState.getInstance();
        String ids = "dream".equals(state.returnTarget) ? state.savedDreamActivities : state.daytimeActivities;
        return ids == null ? "" : ids;
    }

    /**
     * Rebuilds the id string without empty pieces and without any earlier copy of id, then appends
     * id when ticked, so no id appears twice and new ticks go last. Example: "3,7" with id 5
     * ticked gives "3,7,5"; then id 3 unticked gives "7,5". The result goes to the same field
     * getSelectedIds read, chosen by returnTarget.
     */
    private void setTicked(long id, boolean ticked) {
        StringBuilder ids = new StringBuilder();
        for (String current : getSelectedIds().split(",")) {
            if (current.length() > 0 && !current.equals(String.valueOf(id))) {
                ids.append(ids.length() > 0 ? "," : "").append(current);
            }
        }
        if (ticked) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        SleepState state = SleepState.getInstance();
        if ("dream".equals(state.returnTarget)) {
            state.savedDreamActivities = ids.toString();
        } else {
            state.daytimeActivities = ids.toString();
        }
    }

    /**
     * Keeps the ticks and returns to the tab that asked, as the back button does.
     */
    private void finishSelection() {
        SleepState state = SleepState.getInstance();
        if ("dream".equals(state.returnTarget)) {
            // The working copy becomes dreamActivities, which
            // DreamJournalFragment.takeDreamActivities compares with its own ids to take over the
            // new ticks.
            state.dreamActivities = state.savedDreamActivities;
            // returnTarget is cleared before refresh so the rebuilt list drops its checkboxes.
            state.returnTarget = "";
            if (getActivity() instanceof DreamJournalFragment.Listener) {
                ((DreamJournalFragment.Listener) getActivity()).onDreamJournalRefresh();
            }
            refresh();
            if (listener != null) {
                listener.onFragmentSelected("dreamConfiguration");
            }
        } else {
            // The day choice is also written to the "sleep" preferences under "daytimeActivities";
            // apply stores it in the background.
            getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE).edit()
                    .putString("daytimeActivities", state.daytimeActivities).apply();
            state.returnTarget = "";
            refresh();
            if (listener != null) {
                listener.onFragmentSelected("meinSchlaf");
            }
        }
    }

    /**
     * A name that is empty after trimming adds nothing and only shows a hint. Names are not
     * checked for duplicates, and each new entry gets its id from SleepState.newId and is
     * persisted before the field is cleared and the list rebuilt.
     */
    private void addActivity() {
        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            nameEdit.requestFocus();
            Toast.makeText(getContext(), getString(R.string.tabs_activity_enter_name), Toast.LENGTH_SHORT).show();
            return;
        }
        SleepState state = SleepState.getInstance();
        ActivityEntry activity = new ActivityEntry();
        activity.id = state.newId();
        activity.name = name;
        state.activities.add(activity);
        state.persist(getContext());
        nameEdit.setText("");
        refresh();
    }
}
