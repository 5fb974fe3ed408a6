/*
 * A two-tab dialog with one OK button. onCreate reads every value from the intent, with the
 * bedtime values falling back to the "sleep" prefs, and then opens the tab named by "tab". showTab
 * switches between the two layouts, and setTimerMode switches between the clock picker and the
 * timer pickers. OK first writes the full-cycle count and preparation time to the prefs, then
 * returns the values from both tabs whichever tab is visible. Cancel returns RESULT_CANCELED and
 * writes nothing.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.briteria.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Alarm time and bedtime notification, on two tabs (extra "tab": "time" or "notification").
 * In: "timestamp" (UTC wall-clock ms), "timer" (ms, 0 = clock time), "bedtimeNotification" (0/1),
 * "bedtimeNotificationFullCycles", "bedtimeNotificationPrepTime" (minutes).
 * Out: "hourOfDay", "minute", "timer" (ms) and the three bedtime values, which are also kept in
 * the prefs as the defaults for new alarms.
 */
public class DialogAlarmTimePicker extends Activity {
    public Button timeTabButton = null,
            notificationTabButton = null;
    public LinearLayout timeTabLayout = null,
            notificationTabLayout = null,
            timerLayout = null;
    public RadioButton clockRadio = null,
            timerRadio = null;
    public TimePicker timePicker = null;
    public NumberPicker timerHoursPicker = null,
            timerMinutesPicker = null,
            fullCyclesPicker = null,
            prepTimePicker = null;
    public CheckBox bedtimeNotificationCheck = null;
    /**
     * A private prefs file named "sleep"; it supplies the bedtime defaults when the intent lacks
     * them and is written on every OK.
     */
    public SharedPreferences preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_time_picker);
        preferences = getSharedPreferences("sleep", Context.MODE_PRIVATE);

        timeTabButton = findViewById(R.id.btTabTime);
        notificationTabButton = findViewById(R.id.btTabNotification);
        timeTabLayout = findViewById(R.id.llTimeTab);
        notificationTabLayout = findViewById(R.id.llNotificationTab);
        timerLayout = findViewById(R.id.llTimer);
        clockRadio = findViewById(R.id.rbClock);
        timerRadio = findViewById(R.id.rbTimer);
        timePicker = findViewById(R.id.timePicker);
        timerHoursPicker = findViewById(R.id.npTimerHours);
        timerMinutesPicker = findViewById(R.id.npTimerMinutes);
        fullCyclesPicker = findViewById(R.id.npFullCycles);
        prepTimePicker = findViewById(R.id.npPrepTime);
        bedtimeNotificationCheck = findViewById(R.id.cbBedtimeNotification);

        Intent intent = getIntent();

        // the stored time is UTC wall-clock, so its UTC fields are the hour and minute shown
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // If the timestamp is missing, the current time is used instead, and its UTC hour and
        // minute are shown.
        calendar.setTimeInMillis(intent.getLongExtra("timestamp", System.currentTimeMillis()));
        // 12-hour or 24-hour display follows the device setting; getCurrentHour still returns 0-23
        // either way.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        int timer = intent.getIntExtra("timer", 0);
        timerHoursPicker.setMinValue(0);
        timerHoursPicker.setMaxValue(23);
        // The timer is in milliseconds: 5,400,000 ms gives 5,400,000 / 3,600,000 = 1 hour and
        // (5,400,000 / 60,000) % 60 = 30 minutes.
        timerHoursPicker.setValue(timer / (60 * 60 * 1000));
        timerMinutesPicker.setMinValue(0);
        timerMinutesPicker.setMaxValue(59);
        timerMinutesPicker.setValue((timer / (60 * 1000)) % 60);
        // A nonzero timer opens in timer mode; 0 opens in clock mode.
        setTimerMode(timer != 0);
        clockRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTimerMode(false);
            }
        });
        timerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTimerMode(true);
            }
        });

        // The box is checked only when the extra is exactly 1; a missing extra reads as 0, leaving
        // it unchecked.
        bedtimeNotificationCheck.setChecked(intent.getIntExtra("bedtimeNotification", 0) == 1);
        fullCyclesPicker.setMinValue(1);
        fullCyclesPicker.setMaxValue(8);
        // A value from the intent wins; the prefs are read only when the extra is absent, with 5
        // as the final default, and the result is clamped to 1-8.
        fullCyclesPicker.setValue(Math.max(1, Math.min(8, intent.getIntExtra("bedtimeNotificationFullCycles",
                preferences.getInt("bedtimeNotificationFullCycles", 5)))));
        prepTimePicker.setMinValue(0);
        prepTimePicker.setMaxValue(120);
        // Works the same way as the full-cycle value above: preparation time is 0-120 minutes,
        // with 20 as the default.
        prepTimePicker.setValue(Math.max(0, Math.min(120, intent.getIntExtra("bedtimeNotificationPrepTime",
                preferences.getInt("bedtimeNotificationPrepTime", 20)))));

        timeTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab("time");
            }
        });
        notificationTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab("notification");
            }
        });
        // Any tab value other than "notification", including null, opens the time tab.
        showTab("notification".equals(intent.getStringExtra("tab")) ? "notification" : "time");

        findViewById(R.id.btDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int fullCycles = fullCyclesPicker.getValue();
                int prepTime = prepTimePicker.getValue();
                // The values are saved on every OK, even when the bedtime notification is
                // unchecked; apply() writes them in the background.
                preferences.edit()
                        .putInt("bedtimeNotificationFullCycles", fullCycles)
                        .putInt("bedtimeNotificationPrepTime", prepTime)
                        .apply();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("hourOfDay", timePicker.getCurrentHour().intValue());
                returnIntent.putExtra("minute", timePicker.getCurrentMinute().intValue());
                // For example, 1 h 30 min gives (60 + 30) * 60 * 1000 = 5,400,000. Clock mode
                // returns 0, the same value that marks clock time on input. The largest timer, 23
                // h 59 min, is 86,340,000 ms, which fits in an int.
                returnIntent.putExtra("timer", timerRadio.isChecked()
                        ? (timerHoursPicker.getValue() * 60 + timerMinutesPicker.getValue()) * 60 * 1000 : 0);
                returnIntent.putExtra("bedtimeNotification", bedtimeNotificationCheck.isChecked() ? 1 : 0);
                returnIntent.putExtra("bedtimeNotificationFullCycles", fullCycles);
                returnIntent.putExtra("bedtimeNotificationPrepTime", prepTime);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * A timer counts down hours and minutes from saving; a clock time rings at the picked time.
     */
    public final void setTimerMode(boolean timer) {
        // Both radios are set explicitly so exactly one is checked, and only the matching picker
        // stays visible.
        timerRadio.setChecked(timer);
        clockRadio.setChecked(!timer);
        timerLayout.setVisibility(timer ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(timer ? View.GONE : View.VISIBLE);
    }

    /**
     * Any tab other than "time" shows the notification tab. The button of the tab being shown is
     * disabled so it reads as selected, and only the other tab's button can be pressed.
     */
    public final void showTab(String tab) {
        boolean time = tab.equals("time");
        timeTabLayout.setVisibility(time ? View.VISIBLE : View.GONE);
        notificationTabLayout.setVisibility(time ? View.GONE : View.VISIBLE);
        timeTabButton.setEnabled(!time);
        notificationTabButton.setEnabled(time);
    }
}
