/*
 * Lists the alarms of SleepState in a ListView through AlarmAdapter, which reads
 * SleepState.getAlarms() on every call instead of holding a copy, so notifyDataSetChanged is
 * enough to show changes. The add button and a tap on a row start AlarmConfigurationActivity for a
 * result, with "new" set to 1, or to 0 plus the row position as "alarmIndex". When it returns, a
 * purchase request is passed to the host as a Uri, and any other result redraws the list and the
 * empty hint. Each row's switch turns its alarm on or off, reschedules it and persists the state.
 */
package app.core.fragments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briteria.R;
import com.briteria.activities.AlarmConfigurationActivity;
import com.briteria.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import app.core.alarm.AlarmScheduler;
import app.core.model.AlarmEntry;
import app.core.state.SleepState;

/**
 * Alarms tab: the stored alarms (time or timer, label, repeat, on/off). The add button and a
 * tap on an alarm open AlarmConfigurationActivity.
 */
public class AlarmsFragment extends Fragment {

    /**
     * Hands the purchase request of AlarmConfigurationActivity to the host.
     */
    public interface Listener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Static and shared by every instance; AlarmsTooltipListener reads tooltipPopup to dismiss it.
     */
    public static PopupWindow tooltipPopup;
    public static AnimatorSet tooltipAnimator;

    public View addButton;

    /**
     * Lets onActivityResult tell results of AlarmConfigurationActivity apart from other requests.
     */
    private static final int REQUEST_ALARM = 1;

    private Listener listener;
    private ListView alarmList;
    private TextView emptyText;
    private AlarmAdapter alarmAdapter;

    public AlarmsFragment() {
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
        View rootView = inflater.inflate(R.layout.tabs_fragment_alarms, container, false);

        alarmList = rootView.findViewById(R.id.lvTabsAlarms);
        emptyText = rootView.findViewById(R.id.tvTabsAlarmsEmpty);
        addButton = rootView.findViewById(R.id.fabTabsAddAlarm);

        alarmAdapter = new AlarmAdapter();
        alarmList.setAdapter(alarmAdapter);
        alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AlarmConfigurationActivity.class);
                intent.putExtra("new", 0);
                // The row position is also the index into SleepState.getAlarms(), since the
                // adapter maps positions to that list directly.
                intent.putExtra("alarmIndex", position);
                startActivityForResult(intent, REQUEST_ALARM);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmConfigurationActivity.class);
                intent.putExtra("new", 1);
                startActivityForResult(intent, REQUEST_ALARM);
            }
        });

        updateEmptyText();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ALARM) {
            return;
        }
        // the purchase row of AlarmConfigurationActivity
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("purchase", 0) == 1) {
            // Without a host Listener the purchase request is dropped, and the return skips the
            // list redraw.
            if (listener != null) {
                listener.onFragmentInteraction(Uri.parse("briteria://purchase"));
            }
            return;
        }
        // Every other result, including a cancel, redraws; the guard covers a result arriving
        // before onCreateView made the adapter.
        if (alarmAdapter != null) {
            alarmAdapter.notifyDataSetChanged();
            updateEmptyText();
        }
    }

    /**
     * Shows the alarms as SleepState holds them now.
     */
    public void refreshAlarms(MainActivity activity) {
        // Does nothing before onCreateView has built the adapter.
        if (alarmAdapter == null) {
            return;
        }
        alarmAdapter.notifyDataSetChanged();
        updateEmptyText();
    }

    private void updateEmptyText() {
        emptyText.setVisibility(SleepState.getInstance().getAlarms().size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored alarm time includes the earliest output offset (see
     * AlarmConfigurationActivity.updateTimeOffsets); this removes it to show the chosen time.
     */
    private static long chosenTime(AlarmEntry alarm) {
        // Each offset is compared with 120; the lowest difference, if negative, moves the shown
        // time later by 10,000 ms per step. Example: ringtoneOffset 60 with the others at 120 or
        // more gives -60, so 600,000 ms (ten minutes) is added back to alarmTime. If no offset is
        // below 120, the stored time is shown unchanged.
        int minOffset = Collections.min(Arrays.asList(alarm.brightlightOffset - 120,
                alarm.natureSoundOffset - 120, alarm.ringtoneOffset - 120, alarm.vibrationOffset - 120));
        return minOffset < 0 ? alarm.alarmTime - minOffset * 10000L : alarm.alarmTime;
    }

    /**
     * Holds no alarm list of its own; positions, items and ids come straight from
     * SleepState.getAlarms(), with the alarm's id as the item id.
     */
    private class AlarmAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SleepState.getInstance().getAlarms().size();
        }

        @Override
        public Object getItem(int position) {
            return SleepState.getInstance().getAlarms().get(position);
        }

        @Override
        public long getItemId(int position) {
            return SleepState.getInstance().getAlarms().get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled, so every widget below is set again for the alarm at this
            // position.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_row_alarm, parent, false);
            }
            final AlarmEntry alarm = SleepState.getInstance().getAlarms().get(position);
            Context context = parent.getContext();

            TextView timeText = row.findViewById(R.id.tvTabsAlarmTime);
            TextView labelText = row.findViewById(R.id.tvTabsAlarmLabel);
            TextView repeatText = row.findViewById(R.id.tvTabsAlarmRepeat);
            Switch powerSwitch = row.findViewById(R.id.swTabsAlarmPower);

            // a timer alarm shows its run time, otherwise the clock time (stored as UTC wall clock)
            if (alarm.timer != 0) {
                // timer is in milliseconds: 5,400,000 gives 5,400,000 / 3,600,000 = 1 hour and
                // (5,400,000 / 60,000) % 60 = 30 minutes.
                timeText.setText(context.getString(R.string.tabs_alarm_timer, alarm.timer / (60 * 60 * 1000), (alarm.timer / (60 * 1000)) % 60));
            } else {
                SimpleDateFormat timeFormat = DateFormat.is24HourFormat(context)
                        ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                        : new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                // Formatting in UTC shows the stored wall-clock digits unchanged whatever the
                // device's time zone.
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                timeText.setText(timeFormat.format(chosenTime(alarm)));
            }

            labelText.setText(alarm.label != null && alarm.label.length() > 0 ? alarm.label : context.getString(R.string.tabs_alarm_default_label));
            // A null repeat is passed on as an empty string.
            repeatText.setText(AlarmConfigurationActivity.formatRepeat(context, alarm.repeat == null ? "" : alarm.repeat));

            // A recycled row still carries the listener of the alarm it showed before; removing it
            // first keeps setChecked from switching that other alarm.
            powerSwitch.setOnCheckedChangeListener(null);
            powerSwitch.setChecked(alarm.powerState == 1);
            powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The new state is set before AlarmScheduler.setNext so the scheduler sees it,
                    // then the whole SleepState is persisted.
                    alarm.powerState = isChecked ? 1 : 0;
                    AlarmScheduler.setNext(button.getContext(), alarm);
                    SleepState.getInstance().persist(button.getContext());
                }
            });
            return row;
        }
    }
}
