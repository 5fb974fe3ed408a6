/*
 * The rows read TimeSpan.records by position on every bind, so code that changes that static list
 * must also notify this adapter. Selected rows are tracked by nap id in selectedIds, so a
 * selection follows its nap rather than a row index. Clicks and long presses pass the current
 * adapter position to the fragment's onNapPressed. toggleSelection either lets the host context
 * redraw through Listener or notifies the adapter itself.
 */
package app.core.util;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briteria.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import app.core.fragments.NapHistoryFragment;
import app.core.model.NapRecord;

/**
 * The history list: one row per nap of TimeSpan.records (newest first) with its date,
 * start–end, duration and comment. Rows picked in selection mode are kept by nap id.
 */
public class NapListAdapter extends RecyclerView.Adapter<NapListAdapter.NapViewHolder> {

    /**
     * Row actions for the host (MainActivity).
     */
    public interface Listener {
        /**
         * toggleSelection sends "refreshNapHistoryAdapter" with the toggled position.
         */
        void onFragmentAction(String action, int value);
    }

    private final Context context;
    private final NapHistoryFragment fragment;
    /**
     * This holds ids, not positions; getSelectedIds returns this same live set.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();
    /**
     * Chosen once in the constructor, so a change to the device's 12/24-hour setting takes effect
     * only in a newly built adapter.
     */
    private final SimpleDateFormat timeFormat;

    public NapListAdapter(Context context, NapHistoryFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        // follows the device's 12/24-hour setting
        if (DateFormat.is24HourFormat(context)) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            // "hh" gives 01 to 12 and "aa" adds the AM/PM marker.
            timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        }
    }

    public static class NapViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView timeText;
        public TextView durationText;
        public TextView commentText;

        public NapViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tvTabsNapDate);
            timeText = itemView.findViewById(R.id.tvTabsNapTime);
            durationText = itemView.findViewById(R.id.tvTabsNapDuration);
            commentText = itemView.findViewById(R.id.tvTabsNapComment);
        }
    }

    @Override
    public NapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_row_nap, parent, false);
        return new NapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NapViewHolder holder, int position) {
        // The position indexes TimeSpan.records directly, which is the same list getItemCount
        // counts.
        NapRecord nap = TimeSpan.records.get(position);

        holder.dateText.setText(nap.date);
        // a running nap has no end yet
        if (nap.endTime > nap.startTime) {
            holder.timeText.setText(String.format("%s – %s", timeFormat.format(nap.startTime), timeFormat.format(nap.endTime)));
            // For example, a duration of 5400000 ms becomes (1, 30).
            Pair<Integer, Integer> duration = TimeSpan.toHoursAndMinutes(nap.getDuration());
            holder.durationText.setText(context.getString(R.string.tabs_nap_duration, duration.first, duration.second));
        } else {
            holder.timeText.setText(String.format("%s – %s", timeFormat.format(nap.startTime), context.getString(R.string.tabs_nap_running)));
            holder.durationText.setText("");
        }

        if (nap.comment != null && nap.comment.length() > 0) {
            holder.commentText.setText(nap.comment);
            holder.commentText.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so the comment must be hidden here or it would keep a previous
            // nap's text.
            holder.commentText.setVisibility(View.GONE);
        }

        // The background is set on every bind for the same reason; the highlight uses alpha 64 out
        // of 255.
        holder.itemView.setBackgroundColor(selectedIds.contains(nap.id) ? Color.argb(64, 0, 150, 255) : Color.TRANSPARENT);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so it stays correct after items move;
                // NO_POSITION, given while the row is not bound to a position, is ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    fragment.onNapPressed(pos, false);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    fragment.onNapPressed(pos, true);
                }
                // Returning true consumes the long press, so the plain click listener does not
                // fire as well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return TimeSpan.records == null ? 0 : TimeSpan.records.size();
    }

    /**
     * Selects or deselects the nap at this position and lets the host redraw the list.
     */
    public void toggleSelection(int position) {
        // Set.remove returns false when the id was not present, and in that case the id is added,
        // so each call flips the state.
        long id = TimeSpan.records.get(position).id;
        if (!selectedIds.remove(id)) {
            selectedIds.add(id);
        }
        // A host that implements Listener redraws the list; otherwise the adapter refreshes every
        // row itself.
        if (context instanceof Listener) {
            ((Listener) context).onFragmentAction("refreshNapHistoryAdapter", position);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * This clears every selection and rebinds every row so that all highlights disappear.
     */
    public void clearSelections() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public HashSet<Long> getSelectedIds() {
        return selectedIds;
    }
}
