/*
 * Shows the naps in TimeSpan.records through NapListAdapter and runs a selection mode over them,
 * where rows picked by long press can be deleted or, when exactly one is picked, given a comment.
 * Selection state is shared through the SleepState singleton (actionModeActive, selectedNap,
 * scrolledToNap, selectionActive) and through the static recyclerView and napAdapter. The adapter
 * calls back into onNapPressed, and the Sleep tab can preselect a night before this view is built.
 * Leaving selection mode goes through requestBack, which hands the step to the host Listener when
 * one is attached and naps exist, or else resets everything here through leaveSelection. Deleting
 * naps and editing a comment change SleepState.naps, save it and redraw the list.
 */
package app.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briteria.R;

import java.util.ArrayList;
import java.util.HashSet;

import app.core.model.NapRecord;
import app.core.state.SleepState;
import app.core.util.NapListAdapter;
import app.core.util.TimeSpan;

/**
 * History tab: the recorded naps, newest first. A long press starts selection mode, where
 * the selection bar offers delete (menu item 1) and, for one nap, its comment (menu item 2).
 */
public class NapHistoryFragment extends Fragment {

    /**
     * Back requests of the history tab (leaving selection mode).
     */
    public interface Listener {
        void onBackRequested();
    }

    /**
     * Static, so code outside the fragment can reach the list and adapter of the current view;
     * each onCreateView replaces both.
     */
    public static RecyclerView recyclerView;
    public static NapListAdapter napAdapter;

    public View selectionBar;

    private Listener listener;
    private TextView emptyText;
    private TextView selectionCountText;
    private Button deleteButton;
    private Button commentButton;
    /**
     * Item count at the last redraw; -1 makes the first refresh(false) redraw, since no item count
     * equals it.
     */
    private int shownCount = -1;

    public NapHistoryFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is optional: without a Listener, requestBack falls back to leaveSelection.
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
        View rootView = inflater.inflate(R.layout.tabs_fragment_nap_history, container, false);

        recyclerView = rootView.findViewById(R.id.rvTabsNaps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reads TimeSpan.records, so the records are filled before the adapter is
        // built.
        TimeSpan.records = SleepState.getInstance().filterNaps(0L);
        napAdapter = new NapListAdapter(getContext(), this);
        recyclerView.setAdapter(napAdapter);

        emptyText = rootView.findViewById(R.id.tvTabsNapsEmpty);
        selectionBar = rootView.findViewById(R.id.llTabsSelectionBar);
        selectionCountText = rootView.findViewById(R.id.tvTabsSelectionCount);
        deleteButton = rootView.findViewById(R.id.btTabsDeleteNaps);
        commentButton = rootView.findViewById(R.id.btTabsCommentNap);
        Button closeButton = rootView.findViewById(R.id.btTabsCloseSelection);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editComment();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBack();
            }
        });

        // a fresh view starts outside selection mode, once on the night chosen in the Sleep tab
        SleepState state = SleepState.getInstance();
        state.actionModeActive = false;
        // scrolledToNap true means the preselected night was already shown, so a later view drops
        // it. Otherwise a calendar tap in the Sleep tab has set selectedNap and cleared
        // scrolledToNap, and that index is selected and scrolled to as a list position.
        if (state.scrolledToNap) {
            state.selectedNap = -1;
        }
        else if (state.selectedNap != -1) {
            state.scrolledToNap = true;
            // actionModeActive stays false here, so this row is highlighted without selection
            // mode, and onNapPressed ignores plain taps until a long press.
            napAdapter.toggleSelection(state.selectedNap);
            recyclerView.scrollToPosition(state.selectedNap);
        }
        // Both selection buttons stay hidden until a long press, because updateSelectionBar only
        // changes them while actionModeActive is set.
        selectionBar.setVisibility(View.INVISIBLE);
        setMenuItemVisible(false, 1);
        setMenuItemVisible(false, 2);

        refresh(true);
        return rootView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Shows TimeSpan.records. With reload false, the list is redrawn only when its size changed.
     */
    public void refresh(boolean reload) {
        // Before onCreateView has run, these are null and nothing is drawn.
        if (recyclerView == null || napAdapter == null || emptyText == null) {
            return;
        }
        int count = napAdapter.getItemCount();
        // Example: shownCount is 5 and the adapter now reports 6 after a nap was added, so
        // refresh(false) redraws; with 5 again it only updates the empty text and the bar.
        if (reload || count != shownCount) {
            napAdapter.notifyDataSetChanged();
            shownCount = count;
        }
        emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        updateSelectionBar();
    }

    /**
     * Menu item 1 deletes the selected naps, item 2 edits the comment of a single one.
     */
    public void setMenuItemVisible(boolean visible, int item) {
        View button = item == 1 ? deleteButton : commentButton;
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The index in SleepState.naps of the nap at this list position (0 if there is none).
     */
    public static int findNapIndex(int position) {
        ArrayList<NapRecord> naps = SleepState.getInstance().naps;
        // Positions follow TimeSpan.records, which comes from filterNaps, so the nap is matched by
        // id and not by position in naps.
        if (TimeSpan.records != null && position >= 0 && position < TimeSpan.records.size()) {
            long id = TimeSpan.records.get(position).id;
            for (int i = 0; i < naps.size(); i++) {
                if (naps.get(i).id == id) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Called by the adapter for a tap or long press on a row.
     */
    public void onNapPressed(int position, boolean longPress) {
        SleepState state = SleepState.getInstance();
        // Outside selection mode a plain tap does nothing. The first long press enters the mode,
        // clears the Sleep tab's preselection and shows the bar before the row is toggled.
        if (!state.actionModeActive) {
            if (!longPress) {
                return;
            }
            state.actionModeActive = true;
            state.selectedNap = -1;
            selectionBar.setVisibility(View.VISIBLE);
        }
        // Once in the mode, taps and long presses alike toggle the row.
        napAdapter.toggleSelection(position);

        // deselecting the last nap leaves selection mode
        if (napAdapter.getSelectedIds().size() == 0) {
            requestBack();
            return;
        }
        updateSelectionBar();
    }

    private void updateSelectionBar() {
        if (!SleepState.getInstance().actionModeActive || selectionBar == null) {
            return;
        }
        int count = napAdapter.getSelectedIds().size();
        selectionCountText.setText(getString(R.string.tabs_selected_count, count));
        // Example: two selected naps show delete only; one selected nap shows delete and comment.
        setMenuItemVisible(count > 0, 1);
        setMenuItemVisible(count == 1, 2);
    }

    private void requestBack() {
        // With naps present, the host decides how back leaves selection mode. With no naps, or no
        // host, the fragment resets itself.
        if (listener != null && SleepState.getInstance().naps.size() > 0) {
            listener.onBackRequested();
        } else {
            leaveSelection();
        }
    }

    private void leaveSelection() {
        SleepState state = SleepState.getInstance();
        selectionBar.setVisibility(View.INVISIBLE);
        napAdapter.clearSelections();
        setMenuItemVisible(false, 1);
        setMenuItemVisible(false, 2);
        state.actionModeActive = false;
        state.selectedNap = -1;
        state.selectionActive = false;
        // Rebuilds the records from naps so that deletions show, then redraws with reload true.
        TimeSpan.records = state.filterNaps(0L);
        refresh(true);
    }

    private void confirmDelete() {
        // Naps are deleted only on OK; cancel keeps the selection as it is.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.tabs_delete_naps_title))
                .setMessage(getString(R.string.tabs_delete_naps_message))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                    }
                }).create().show();
    }

    private void deleteSelected() {
        SleepState state = SleepState.getInstance();
        HashSet<Long> ids = napAdapter.getSelectedIds();
        // Walks backwards, so removing index i does not shift the entries still to be checked.
        for (int i = state.naps.size() - 1; i >= 0; i--) {
            // the running nap stays
            if (ids.contains(state.naps.get(i).id) && !(i == 0 && state.isSleeping)) {
                // While isSleeping, index 0 holds the running nap, because startSleep inserts new
                // naps at the front.
                state.naps.remove(i);
            }
        }
        // The list is sorted and saved before leaveSelection rebuilds TimeSpan.records from it.
        SleepState.sortNaps(state.naps);
        state.persist(getContext());
        state.statsOutdated = true;
        leaveSelection();
    }

    private void editComment() {
        HashSet<Long> ids = napAdapter.getSelectedIds();
        // The comment button is shown only for one selection; this check returns early for any
        // other count.
        if (ids.size() != 1) {
            return;
        }
        long id = ids.iterator().next();
        NapRecord found = null;
        // The loop keeps the last nap with the id; if none matches, no dialog opens.
        for (NapRecord nap : SleepState.getInstance().naps) {
            if (nap.id == id) {
                found = nap;
            }
        }
        if (found == null) {
            return;
        }
        final NapRecord nap = found;
        final EditText commentEdit = new EditText(getActivity());
        commentEdit.setText(nap.comment == null ? "" : nap.comment);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.tabs_comment))
                .setView(commentEdit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed and written into the shared nap, then all naps are
                        // saved and the rows redrawn.
                        nap.comment = commentEdit.getText().toString().trim();
                        SleepState.getInstance().persist(getContext());
                        napAdapter.notifyDataSetChanged();
                    }
                }).create().show();
    }
}
