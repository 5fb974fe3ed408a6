/*
 * Runs the sleep tab: the user starts and ends a sleep by hand or turns on auto tracking, where
 * ActigraphService waits and then starts the sleep itself. The tab shows the last sleep's
 * actigraph and details, the day's activities, up to seven recent nights and the sleep debt. All
 * sleep state lives in the SleepState singleton and in the pref file "sleep", whose autoTracking
 * flag decides on resume and after each sleep whether the wait restarts. startSleep puts a new nap
 * at naps index 0; stopSleep and onAutoStop close a nap and both end in finishSleep, which saves,
 * stops the service and resumes auto tracking when the pref is on. Each change ends in
 * updateViews, and the host hears of it through Listener events.
 */
package app.core.fragments;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.core.model.ActivityEntry;
import app.core.model.NapRecord;
import app.core.state.SleepState;
import app.core.util.TimeSpan;
import app.core.views.GraphView;

import com.briteria.R;
import com.briteria.activities.OptionsActivity;
import com.briteria.services.ActigraphService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Sleep tab: starts and ends a sleep, auto tracking, the actigraph of the last sleep,
 * the day's activities, a calendar of the nights and the sleep debt.
 */
public class SleepFragment extends Fragment {

    /**
     * The host activity receives named events such as sleepOnset, sleepStop or selectHistory; the
     * int value is 0 except for selectHistory, which passes the nap index.
     */
    public interface Listener {
        void onFragmentEvent(String action, int value);
    }

    // hidden key value, stays 0
    public static int unlockFactor;

    /**
     * Static, so the popup and animators outlive a single view, and stopTrackingAnimation and
     * showTooltip share them.
     */
    public static PopupWindow tooltipPopup = null;
    public static AnimatorSet tooltipAnimator = null;
    public static ObjectAnimator trackingAnimator = null;
    public static AnimatorSet trackingAnimatorSet = null;
    /**
     * When true, finishSleep also asks the host to show the purchase bar.
     */
    public static boolean showAds = false;

    // span and x-axis labels of the graph
    public static long chartFrom = 0;
    public static long chartTo = 0;
    public static String[] chartLabels = new String[0];

    public Listener listener = null;
    /**
     * Kept from onAttach, so getHostContext still has a context when getActivity() returns null.
     */
    public Activity hostActivity = null;
    /**
     * The "sleep" prefs hold autoTracking, the hide flags of the three rows and
     * lastDurationInSeconds.
     */
    public SharedPreferences prefs = null;

    public FloatingActionButton sleepButton = null;
    public FloatingActionButton stopButton = null;
    public SwitchCompat autoTrackingSwitch = null;
    public ImageButton settingsButton = null;
    public TextView statusText = null;

    public View headerLayout = null;
    public View footerLayout = null;
    public View graphLayout = null;
    public GraphView graphView = null;
    /**
     * Points of the nap shown in the graph; showGraph replaces it with that nap's list, or an
     * empty one.
     */
    public ArrayList<Integer> graphPoints = new ArrayList<Integer>();
    public TextView emptyView = null;
    public LinearLayout detailsLayout = null;

    public TextView activitiesRow = null;
    public View calendarRow = null;
    public LinearLayout calendarDays = null;
    public TextView sleepDebtRow = null;

    /**
     * true while the switch is set from code, so its listener leaves tracking alone
     */
    public boolean switchUpdating = false;

    /**
     * No connection at all (mobile or wifi).
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the device counts as offline.
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active.
        return info == null || !info.isConnected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        hostActivity = getActivity();
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // hostActivity is kept on detach, so getHostContext can still fall back to it.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sleep, container, false);

        sleepButton = rootView.findViewById(R.id.sleepButton);
        stopButton = rootView.findViewById(R.id.sleepStopButton);
        autoTrackingSwitch = rootView.findViewById(R.id.sleepAutoTrackingSwitch);
        settingsButton = rootView.findViewById(R.id.sleepSettingsButton);
        statusText = rootView.findViewById(R.id.sleepStatusText);
        headerLayout = rootView.findViewById(R.id.sleepHeaderLayout);
        footerLayout = rootView.findViewById(R.id.sleepFooterLayout);
        graphLayout = rootView.findViewById(R.id.sleepGraphLayout);
        graphView = rootView.findViewById(R.id.sleepGraphView);
        emptyView = rootView.findViewById(R.id.sleepEmptyView);
        detailsLayout = rootView.findViewById(R.id.sleepDetailsLayout);
        activitiesRow = rootView.findViewById(R.id.sleepActivitiesRow);
        calendarRow = rootView.findViewById(R.id.sleepCalendarRow);
        calendarDays = rootView.findViewById(R.id.sleepCalendarDays);
        sleepDebtRow = rootView.findViewById(R.id.sleepDebtRow);

        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSleepButton();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button ends a running sleep, otherwise it ends the auto tracking wait;
                // updateViews shows it only in these two states.
                if (SleepState.getInstance().isSleeping) {
                    stopSleep(System.currentTimeMillis());
                }
                else {
                    stopAutoTracking();
                }
            }
        });

        autoTrackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setSwitch changes the switch from code and sets this flag, so that change does
                // not start or stop tracking a second time.
                if (switchUpdating) {
                    return;
                }
                if (isChecked) {
                    // Already waiting: the service is not started again.
                    if (!SleepState.getInstance().autoTrackingActive) {
                        startAutoTracking();
                    }
                }
                else if (SleepState.getInstance().autoTrackingActive || prefs.getBoolean("autoTracking", false)) {
                    // Also stops when only the pref is still on, so the pref is cleared and the
                    // next resume does not restart the wait.
                    stopAutoTracking();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), OptionsActivity.class));
            }
        });

        activitiesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the Activities tab returns here and stores the day's activities
                SleepState.getInstance().returnTarget = "day";
                // The host handles the event and opens the Activities tab.
                sendEvent("selectActivities", 0);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        SleepState state = SleepState.getInstance();

        // a stored nap without end is a sleep still running (the app was restarted)
        if (!state.isSleeping && state.naps.size() > 0 && state.naps.get(0).endTime == 0) {
            // Marks the state as sleeping again, restarts the service in sleep mode and sends the
            // same events as startSleep.
            state.isSleeping = true;
            startActigraph(getHostContext(), "sleepTracking");
            sendEvent("sleepOnset", 0);
            sendEvent("setSleepWellTitle", 0);
        }

        // OptionsActivity turns auto tracking on and off through the pref only
        if (prefs.getBoolean("autoTracking", false)) {
            // Starts the wait unless it already runs; autoTrackingStarted forces a restart even
            // while autoTrackingActive is set.
            if (!state.isSleeping && (!state.autoTrackingActive || state.autoTrackingStarted)) {
                startAutoTracking();
            }
        }
        else if (!state.isSleeping) {
            // Pref off: only the flag and the animation are reset; the service is not stopped
            // here.
            state.autoTrackingActive = false;
            stopTrackingAnimation();
        }
        // Cleared on every resume, so the flag only affects the check above once.
        state.autoTrackingStarted = false;

        updateViews();
    }

    public Context getHostContext() {
        // Falls back to the activity kept in onAttach.
        return getActivity() != null ? getActivity() : hostActivity;
    }

    public void sendEvent(String action, int value) {
        if (listener != null) {
            listener.onFragmentEvent(action, value);
        }
    }

    /**
     * Sleep button: ends a running sleep; in auto mode it starts waiting for sleep, or, while
     * waiting, starts the sleep at once; otherwise it starts a sleep.
     */
    public void onSleepButton() {
        SleepState state = SleepState.getInstance();

        // Cases: a running sleep ends now; auto mode that is not yet waiting starts the wait;
        // while the wait runs, or in sleep mode, a sleep starts at once.
        if (state.isSleeping) {
            stopSleep(System.currentTimeMillis());
        }
        else if ("autoTracking".equals(state.trackingMode) && !state.autoTrackingActive) {
            startAutoTracking();
        }
        else {
            startSleep();
        }
    }

    /**
     * Starts a sleep now: a new nap at naps.get(0) and the actigraph in sleep mode.
     */
    public void startSleep() {
        Context context = getHostContext();
        SleepState state = SleepState.getInstance();

        // The auto tracking wait ends first, so only the sleep-mode service runs. The autoTracking
        // pref is left as it is, so finishSleep restarts the wait after this sleep.
        if (state.autoTrackingActive) {
            context.stopService(new Intent(context, ActigraphService.class));
            state.autoTrackingActive = false;
        }
        stopTrackingAnimation();
        state.trackingMode = "sleepTracking";

        long now = System.currentTimeMillis();
        // dayIndex places this nap after the earlier naps of the same date.
        NapRecord nap = newNap(state, now, NapRecord.dateOf(now));

        state.isSleeping = true;
        // Index 0 is the running nap; stopSleep, onAutoStop, onResume and deleteSelected in the
        // history tab all expect it there.
        state.naps.add(0, nap);
        state.persist(context);
        TimeSpan.records = state.filterNaps(0L);

        // While a sleep runs, the stored last duration is 0; finishSleep writes the real value.
        prefs.edit().putLong("lastDurationInSeconds", 0).apply();

        startActigraph(context, "sleepTracking");

        sendEvent("sleepOnset", 0);
        sendEvent("setSleepWellTitle", 0);

        // The controls stay off until finishSleep enables them again.
        setControlsEnabled(false);
        updateViews();
    }

    /**
     * A new nap from startTime on the given sleep date, numbered after the naps of that date.
     */
    private static NapRecord newNap(SleepState state, long startTime, String date) {
        NapRecord nap = new NapRecord();
        nap.id = state.newId();
        nap.startTime = startTime;
        nap.date = date;
        // Example: naps of this date with dayIndex 1 and 3 give 4; no nap on the date gives 1.
        nap.dayIndex = 1;
        for (NapRecord other : state.naps) {
            if (date.equals(other.date)) {
                nap.dayIndex = Math.max(nap.dayIndex, other.dayIndex + 1);
            }
        }
        nap.comment = "";
        // Stores the day's activity ids, the comma list that updateRows turns into names.
        nap.activityIds = state.daytimeActivities != null ? state.daytimeActivities : "";
        return nap;
    }

    /**
     * Ends the running sleep at endTime, keeps it and shows its actigraph.
     */
    public void stopSleep(long endTime) {
        SleepState state = SleepState.getInstance();
        // Without a running sleep, or with no naps, a stop does nothing.
        if (!state.isSleeping || state.naps.size() == 0) {
            return;
        }

        NapRecord nap = state.naps.get(0);
        // An endTime before the start is raised to the start, so the duration is never negative.
        nap.endTime = Math.max(nap.startTime, endTime);
        finishSleep(nap, true);
    }

    /**
     * The actigraph found the wake-up (pref offTracking): the sleep from startTime ends at
     * finishTime; storeValue 0 drops it.
     */
    public void onAutoStop(long startTime, long finishTime, long durationMinuteChange, short storeValue,
                           String date, String source) {
        SleepState state = SleepState.getInstance();

        NapRecord nap;
        // The running nap is used only when its start equals startTime.
        if (state.isSleeping && state.naps.size() > 0 && state.naps.get(0).startTime == startTime) {
            nap = state.naps.get(0);
        }
        else {
            // that sleep is not running here any more: record it as a nap of its own
            nap = newNap(state, startTime, date != null ? date : NapRecord.dateOf(startTime));
            // With storeValue 0 the new nap is never added to the list.
            if (storeValue != 0) {
                state.naps.add(0, nap);
            }
        }
        nap.endTime = Math.max(startTime, finishTime);

        // the minutes recorded after the wake-up were awake
        if (nap.points != null) {
            // durationMinuteChange points are cut from the end. Example: 480 points and a change
            // of 30 keep 450; a change larger than the list keeps none; a negative change removes
            // nothing.
            int keep = (int) Math.max(0, nap.points.size() - durationMinuteChange);
            while (nap.points.size() > keep) {
                nap.points.remove(nap.points.size() - 1);
            }
        }

        if (storeValue == 0) {
            // A nap that is not kept leaves the list, and this includes the running nap when it
            // matched.
            state.naps.remove(nap);
        }

        finishSleep(nap, storeValue != 0);
    }

    public void finishSleep(NapRecord nap, boolean stored) {
        Context context = getHostContext();
        SleepState state = SleepState.getInstance();

        // Saves and reloads the records before TimeSpan.records is rebuilt from them.
        state.isSleeping = false;
        state.persist(context);
        state.loadSleepRecords(context);
        TimeSpan.records = state.filterNaps(0L);

        // Seconds of the stored sleep. Example: 7 h 30 min gives 27000; a dropped sleep gives 0.
        prefs.edit().putLong("lastDurationInSeconds", stored ? (nap.endTime - nap.startTime) / 1000 : 0).apply();

        // The service and its notification are stopped even when the pref restarts auto tracking
        // below, which starts the service again in auto mode.
        context.stopService(new Intent(context, ActigraphService.class));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ActigraphService.NOTIFICATION_ID);

        sendEvent("sleepStop", 0);
        sendEvent("setSleepWellTitle", 0);
        sendEvent("notifyDatasetChanged", 0);
        sendEvent("updateTabsBeforeBar", 0);
        if (showAds) {
            sendEvent("showPurchaseBar", 0);
        }

        setControlsEnabled(true);

        // auto tracking waits for the next sleep
        if (prefs.getBoolean("autoTracking", false)) {
            startAutoTracking();
        }

        updateViews();
    }

    public void startActigraph(Context context, String mode) {
        Intent intent = new Intent(context, ActigraphService.class);
        intent.putExtra("mode", mode);
        // From Android O a service started from the app must be started with
        // startForegroundService, which requires the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Auto tracking: the actigraph waits for a still spell and then starts the sleep.
     */
    public void startAutoTracking() {
        Context context = getHostContext();
        SleepState state = SleepState.getInstance();

        // The pref is set first, so onResume and finishSleep keep auto tracking on later.
        prefs.edit().putBoolean("autoTracking", true).apply();
        state.trackingMode = "autoTracking";

        // a running sleep keeps the actigraph; auto tracking goes on after it
        if (!state.isSleeping) {
            state.autoTrackingActive = true;
            startActigraph(context, "autoTracking");
            startTrackingAnimation();
        }

        setSwitch(true);
        updateViews();
    }

    public void stopAutoTracking() {
        Context context = getHostContext();
        SleepState state = SleepState.getInstance();

        prefs.edit().putBoolean("autoTracking", false).apply();
        state.trackingMode = "sleepTracking";

        // During a sleep the service keeps recording; only the wait is ended.
        if (!state.isSleeping) {
            context.stopService(new Intent(context, ActigraphService.class));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ActigraphService.NOTIFICATION_ID);
        }
        state.autoTrackingActive = false;
        stopTrackingAnimation();

        setSwitch(false);
        updateViews();
    }

    public void setSwitch(boolean checked) {
        // Sets the switch only when it differs, and raises switchUpdating around the change so the
        // switch listener skips it.
        if (autoTrackingSwitch != null && autoTrackingSwitch.isChecked() != checked) {
            switchUpdating = true;
            autoTrackingSwitch.setChecked(checked);
            switchUpdating = false;
        }
    }

    /**
     * The sleep button turns and pulses while auto tracking waits.
     */
    public void startTrackingAnimation() {
        // A running set is not started twice, so repeated updateViews calls keep a single
        // animation.
        if (sleepButton == null || (trackingAnimatorSet != null && trackingAnimatorSet.isRunning())) {
            return;
        }

        // Example: one full turn every 4 s at constant speed, while alpha goes from 1 to 0.6 and
        // back, 2 s each way.
        trackingAnimator = ObjectAnimator.ofFloat(sleepButton, "rotation", 0f, 360f);
        trackingAnimator.setDuration(4000);
        trackingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        trackingAnimator.setInterpolator(new LinearInterpolator());

        ObjectAnimator pulse = ObjectAnimator.ofFloat(sleepButton, "alpha", 1f, 0.6f);
        pulse.setDuration(2000);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);

        trackingAnimatorSet = new AnimatorSet();
        trackingAnimatorSet.playTogether(trackingAnimator, pulse);
        trackingAnimatorSet.start();
    }

    public void stopTrackingAnimation() {
        if (trackingAnimator != null) {
            // Repeat count 0 lets the rotation end after its current cycle even if the set is no
            // longer held.
            trackingAnimator.setRepeatCount(0);
        }
        if (trackingAnimatorSet != null) {
            trackingAnimatorSet.cancel();
            trackingAnimatorSet = null;
        }
        // Cancel leaves the last animated values, so the button is reset to upright and opaque.
        if (sleepButton != null) {
            sleepButton.setRotation(0);
            sleepButton.setAlpha(1f);
        }
    }

    /**
     * Controls that must not change while a sleep is recorded.
     */
    public void setControlsEnabled(boolean enabled) {
        // Null before onCreateView; all these views are set together there.
        if (autoTrackingSwitch == null) {
            return;
        }
        autoTrackingSwitch.setEnabled(enabled);
        settingsButton.setEnabled(enabled);
        activitiesRow.setEnabled(enabled);
        // The calendar day views are rebuilt by updateRows, which also sets their enabled state.
        for (int i = 0; i < calendarDays.getChildCount(); i++) {
            calendarDays.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Status, buttons, graph and the rows from the current state.
     */
    public void updateViews() {
        // Without a view or context nothing is drawn, so this can be called at any point of the
        // lifecycle.
        if (getView() == null || getContext() == null) {
            return;
        }
        SleepState state = SleepState.getInstance();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        if (state.isSleeping && state.naps.size() > 0) {
            statusText.setText(getResources().getString(R.string.sleep_status_sleeping,
                    timeFormat.format(new Date(state.naps.get(0).startTime))));
            sleepButton.setImageResource(R.drawable.sleep_ic_sun);
            stopButton.show();
            setControlsEnabled(false);
        }
        else {
            // Idle shows either the waiting text or the plain one, by autoTrackingActive.
            statusText.setText(getResources().getString(state.autoTrackingActive
                    ? R.string.sleep_status_auto : R.string.sleep_status_idle));
            sleepButton.setImageResource(R.drawable.sleep_ic_moon);
            if (state.autoTrackingActive) {
                stopButton.show();
                startTrackingAnimation();
            }
            else {
                stopButton.hide();
            }
            setControlsEnabled(true);
        }
        // The switch follows the pref, not autoTrackingActive.
        setSwitch(prefs.getBoolean("autoTracking", false));

        // in landscape a running sleep leaves the screen to the graph
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        headerLayout.setVisibility(landscape && state.isSleeping ? View.GONE : View.VISIBLE);
        footerLayout.setVisibility(landscape && state.isSleeping ? View.GONE : View.VISIBLE);

        showGraph();
        updateRows();
    }

    /**
     * The actigraph of the last (or running) sleep.
     */
    public void showGraph() {
        SleepState state = SleepState.getInstance();

        detailsLayout.removeAllViews();
        // With no naps, only the empty view shows and the details stay cleared.
        if (state.naps.size() == 0) {
            graphLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        graphLayout.setVisibility(View.VISIBLE);

        NapRecord nap = state.naps.get(0);

        graphPoints = nap.points != null ? nap.points : new ArrayList<Integer>();
        chartFrom = nap.startTime;
        // A running sleep is charted up to now, so the span grows with each update.
        chartTo = state.isSleeping ? System.currentTimeMillis() : nap.endTime;

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Labels at start, middle and end. Example: 23:00 to 07:00 gives 23:00, 03:00 and 07:00.
        chartLabels = new String[]{timeFormat.format(new Date(chartFrom)),
                timeFormat.format(new Date(chartFrom + (chartTo - chartFrom) / 2)),
                timeFormat.format(new Date(chartTo))};

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        graphView.setAspectRatio(landscape ? 2.2f : 1.6f);
        graphView.plot(graphPoints, chartFrom, chartTo, 0L, -1, chartLabels);

        // details: span, duration and the minutes per stage
        int deep = 0;
        int rem = 0;
        int light = 0;
        for (Integer count : graphPoints) {
            // Each point is a count: 0 is deep, isRem decides rem, any other value is light, so
            // the totals are numbers of points.
            if (count == 0) {
                deep++;
            }
            else if (SleepState.isRem(count)) {
                rem++;
            }
            else {
                light++;
            }
        }
        android.util.Pair<Integer, Integer> duration = TimeSpan.toHoursAndMinutes(chartTo - chartFrom);

        addDetail(getResources().getString(R.string.sleep_detail_span), chartLabels[0], chartLabels[2]);
        addDetail(getResources().getString(R.string.sleep_detail_duration), duration.first, duration.second);
        addDetail(getResources().getString(R.string.sleep_detail_stages), deep, rem, light);
    }

    public void addDetail(String format, Object... args) {
        TextView row = new TextView(getContext());
        // The string resource is a format, filled with the values in the default locale.
        row.setText(String.format(Locale.getDefault(), format, args));
        row.setPadding(0, 4, 0, 4);
        detailsLayout.addView(row);
    }

    /**
     * Activities selector, calendar of the nights and sleep debt; OptionsActivity can hide each.
     */
    public void updateRows() {
        SleepState state = SleepState.getInstance();

        // Each row's hide flag defaults to false, so every row shows until OptionsActivity hides
        // it.
        activitiesRow.setVisibility(prefs.getBoolean("hideActivitiesSelector", false) ? View.GONE : View.VISIBLE);
        calendarRow.setVisibility(prefs.getBoolean("hideCalendar", false) ? View.GONE : View.VISIBLE);
        sleepDebtRow.setVisibility(prefs.getBoolean("hideSleepDebt", false) ? View.GONE : View.VISIBLE);

        // the day's activities by name
        String names = "";
        if (state.daytimeActivities != null && !state.daytimeActivities.isEmpty()) {
            // daytimeActivities holds ids separated by commas; each is compared as text, blanks
            // trimmed, with an activity's id. Example: "3, 7" lists the names of activities 3 and
            // 7 in that order; an id without an activity is skipped.
            for (String id : state.daytimeActivities.split(",")) {
                for (ActivityEntry activity : state.activities) {
                    if (String.valueOf(activity.id).equals(id.trim())) {
                        names += (names.isEmpty() ? "" : ", ") + activity.name;
                    }
                }
            }
        }
        activitiesRow.setText(names.isEmpty() ? getResources().getString(R.string.sleep_activities_none)
                : getResources().getString(R.string.sleep_activities, names));

        // the last 7 nights, newest first; a tap opens the night's last nap in the history
        calendarDays.removeAllViews();
        ArrayList<String> dates = new ArrayList<String>();
        long weekAgo = System.currentTimeMillis() - 7 * 24 * 3600000L;
        long debt = 0;
        // Reads naps from the front and takes one entry per date, up to 7, skipping naps still
        // running or without a positive span.
        for (int i = 0; i < state.naps.size() && dates.size() < 7; i++) {
            NapRecord nap = state.naps.get(i);
            if (nap.endTime <= nap.startTime || dates.contains(nap.date)) {
                continue;
            }
            dates.add(nap.date);

            // slept sums every finished nap of that date, not only the first one found.
            long slept = 0;
            for (NapRecord other : state.naps) {
                if (other.date.equals(nap.date) && other.endTime > other.startTime) {
                    slept += other.endTime - other.startTime;
                }
            }
            // Only nights started in the last 7 days add debt, each by how far it falls short of 8
            // hours. Example: 6 h 30 min adds 1 h 30 min; 9 h adds nothing.
            if (nap.startTime >= weekAgo) {
                debt += Math.max(0, 8 * 3600000L - slept);
            }

            // The loop index is copied into a final for the listener; it is the first nap found
            // for the date.
            final int napIndex = i;
            TextView day = new TextView(getContext());
            day.setGravity(Gravity.CENTER);
            day.setPadding(16, 12, 16, 12);
            // substring(5) drops the first five characters of the date text; hours and minutes
            // come from slept.
            day.setText(getResources().getString(R.string.sleep_night, nap.date.substring(5),
                    (int) (slept / 3600000L), (int) (slept / 60000L % 60)));
            day.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The history tab reads these on its next view: scrolledToNap false makes it
                    // select and scroll to this nap once.
                    SleepState.getInstance().selectedNap = napIndex;
                    SleepState.getInstance().scrolledToNap = false;
                    sendEvent("selectHistory", napIndex);
                }
            });
            // Days cannot be tapped during a sleep, matching setControlsEnabled.
            day.setEnabled(!state.isSleeping);
            calendarDays.addView(day);
        }

        // Example: a debt of 90 minutes passes 1 and 30.
        if (debt > 0) {
            sleepDebtRow.setText(getResources().getString(R.string.sleep_debt,
                    (int) (debt / 3600000L), (int) (debt / 60000L % 60)));
        }
        else {
            sleepDebtRow.setText(getResources().getString(R.string.sleep_debt_none));
        }
    }

    /**
     * First-time tooltip at the sleep button, as the other tabs show theirs.
     */
    public void showTooltip() {
        // Needs a window token, which the button has only once it is attached to a window.
        if (getContext() == null || sleepButton == null || sleepButton.getWindowToken() == null) {
            return;
        }

        TextView tooltipView = new TextView(getContext());
        tooltipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tooltipView.setText(getResources().getString(R.string.sleep_tooltip));
        tooltipView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        tooltipView.setTextColor(Color.WHITE);
        tooltipView.setPadding(16, 12, 16, 12);

        tooltipPopup = new PopupWindow(tooltipView, SleepState.getInstance().screenWidth - sleepButton.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // 24 dp converted to pixels with the density stored in SleepState.
        int padding = (int) (SleepState.getInstance().density * 24f);
        int[] loc = { 0, 0 };

        // measure(0, 0) gives the text's unconstrained size, which the positions below need.
        tooltipView.measure(0, 0);
        // Target x: screen width less the button, the tooltip and the padding.
        loc[0] = SleepState.getInstance().screenWidth - sleepButton.getWidth() - tooltipView.getMeasuredWidth() - padding;
        // Target y centres the tooltip on the button's height near the bottom, raised by 50 dp
        // when the banner shows and by 36 dp when the unlock bar shows.
        loc[1] = SleepState.getInstance().screenHeight - sleepButton.getHeight() / 2 - tooltipView.getMeasuredHeight() / 2 - padding
                - (SleepState.getInstance().bannerVisible ? (int) (SleepState.getInstance().density * 50f) : 0)
                - (SleepState.getInstance().unlockBarVisible ? (int) (SleepState.getInstance().density * 36f) : 0);

        // The popup starts half a tooltip width off the left edge; the animation then moves the
        // text by translationX.
        tooltipPopup.showAtLocation(sleepButton, Gravity.TOP | Gravity.START, -tooltipView.getMeasuredWidth() / 2, loc[1]);

        // Slides in for 1 s, then holds at the same x for 5 s; the end of the set dismisses the
        // popup.
        ObjectAnimator slideInRight = ObjectAnimator.ofFloat(tooltipView, "translationX", -tooltipView.getMeasuredWidth(), loc[0]);
        slideInRight.setDuration(1000);
        slideInRight.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator hold = ObjectAnimator.ofFloat(tooltipView, "translationX", loc[0]);
        hold.setDuration(5000);
        hold.setInterpolator(new AccelerateDecelerateInterpolator());

        tooltipAnimator = new AnimatorSet();
        tooltipAnimator.playSequentially(slideInRight, hold);
        tooltipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dismisses the popup only while it is still showing.
                if (tooltipPopup != null && tooltipPopup.isShowing()) {
                    tooltipPopup.dismiss();
                }
            }
        });
        tooltipAnimator.start();
    }
}
