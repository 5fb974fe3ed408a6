/*
 * A dialog that parses the incoming "repeat" string into check boxes and week radios using
 * substring tests, keeps them consistent through click listeners, and on OK rebuilds the string
 * with buildPattern. The seven day boxes decide the result: countDays drives both updateEnabled
 * and buildPattern, while the one-shot and every-day boxes are kept in step as indicators of zero
 * and seven days. Every listener calls updateEnabled after changing the boxes, so the enabled
 * state always follows the current day count.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.briteria.R;

/**
 * Picks the repeat pattern. In and out: "repeat", in the form AlarmConfigurationActivity's
 * formatRepeat reads: "one shot" (optionally ", auto delete"), "every day", or day tokens
 * "Mo".."Su" joined by ", "; a repeating pattern may end in " odd" or " even" (weeks of the year).
 */
public class DialogAlarmRepeat extends Activity {
    /**
     * Each index matches the same index in dayChecks, Monday first, and this order is the order
     * the tokens are written in buildPattern.
     */
    public static final String[] DAY_TOKENS = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};

    public CheckBox oneShotCheck = null,
            autoDeleteCheck = null,
            everyDayCheck = null;
    public CheckBox[] dayChecks = new CheckBox[7];
    public RadioButton everyWeekRadio = null,
            oddWeeksRadio = null,
            evenWeeksRadio = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_repeat);

        oneShotCheck = findViewById(R.id.cbOneShot);
        autoDeleteCheck = findViewById(R.id.cbAutoDelete);
        everyDayCheck = findViewById(R.id.cbEveryDay);
        dayChecks[0] = findViewById(R.id.cbMonday);
        dayChecks[1] = findViewById(R.id.cbTuesday);
        dayChecks[2] = findViewById(R.id.cbWednesday);
        dayChecks[3] = findViewById(R.id.cbThursday);
        dayChecks[4] = findViewById(R.id.cbFriday);
        dayChecks[5] = findViewById(R.id.cbSaturday);
        dayChecks[6] = findViewById(R.id.cbSunday);
        everyWeekRadio = findViewById(R.id.rbEveryWeek);
        oddWeeksRadio = findViewById(R.id.rbOddWeeks);
        evenWeeksRadio = findViewById(R.id.rbEvenWeeks);

        String repeat = getIntent().getStringExtra("repeat");
        // A missing or empty pattern opens as a plain one shot.
        if (repeat == null || repeat.equals("")) {
            repeat = "one shot";
        }
        oneShotCheck.setChecked(repeat.contains("one shot"));
        autoDeleteCheck.setChecked(repeat.contains("auto delete"));
        everyDayCheck.setChecked(repeat.contains("every day"));
        for (int i = 0; i < 7; i++) {
            // "one shot" clears every day even if day tokens also appear, and "every day" ticks
            // all seven; "Mo, Fr odd" ticks Monday and Friday.
            dayChecks[i].setChecked(!repeat.contains("one shot") && (repeat.contains("every day") || repeat.contains(DAY_TOKENS[i])));
        }
        // "odd" or "even" is matched anywhere in the string; when neither is present, every week
        // is selected.
        oddWeeksRadio.setChecked(repeat.contains("odd"));
        evenWeeksRadio.setChecked(repeat.contains("even"));
        everyWeekRadio.setChecked(!repeat.contains("odd") && !repeat.contains("even"));
        // This runs after the boxes are loaded, so the enabled state matches the input before any
        // click.
        updateEnabled();

        // one shot and the days exclude each other
        oneShotCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking one shot clears every day and all the days. Unchecking it changes no
                // day, so with zero days the result is still a one shot.
                if (oneShotCheck.isChecked()) {
                    everyDayCheck.setChecked(false);
                    for (CheckBox dayCheck : dayChecks) {
                        dayCheck.setChecked(false);
                    }
                }
                updateEnabled();
            }
        });
        everyDayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every day sets or clears all seven days, and one shot is set to its opposite.
                for (CheckBox dayCheck : dayChecks) {
                    dayCheck.setChecked(everyDayCheck.isChecked());
                }
                oneShotCheck.setChecked(!everyDayCheck.isChecked());
                updateEnabled();
            }
        });
        for (CheckBox dayCheck : dayChecks) {
            dayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The count is taken after each single day click. Seven days tick every day
                    // and zero days tick one shot, so unchecking Sunday from every day leaves six
                    // days and clears every day.
                    int days = countDays();
                    everyDayCheck.setChecked(days == 7);
                    oneShotCheck.setChecked(days == 0);
                    updateEnabled();
                }
            });
        }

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
                Intent returnIntent = new Intent();
                returnIntent.putExtra("repeat", buildPattern());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    public final int countDays() {
        int days = 0;
        for (CheckBox dayCheck : dayChecks) {
            if (dayCheck.isChecked()) {
                days++;
            }
        }
        return days;
    }

    /**
     * Auto delete belongs to one shots, the week choice to repeating alarms.
     */
    public final void updateEnabled() {
        // One shot is judged from the day count, not from the one-shot box.
        boolean oneShot = countDays() == 0;
        autoDeleteCheck.setEnabled(oneShot);
        everyWeekRadio.setEnabled(!oneShot);
        oddWeeksRadio.setEnabled(!oneShot);
        evenWeeksRadio.setEnabled(!oneShot);
    }

    /**
     * For example Monday and Friday in odd weeks give "Mo, Fr odd".
     */
    public final String buildPattern() {
        int days = countDays();
        if (days == 0) {
            // Auto delete is read only here, when no day is ticked; a tick left on it while days
            // are set is ignored.
            return autoDeleteCheck.isChecked() ? "one shot, auto delete" : "one shot";
        }
        String pattern;
        if (days == 7) {
            // Seven days become "every day", and the week suffix is still added, e.g. "every day
            // even".
            pattern = "every day";
        } else {
            pattern = "";
            for (int i = 0; i < 7; i++) {
                if (dayChecks[i].isChecked()) {
                    pattern += (pattern.length() == 0 ? "" : ", ") + DAY_TOKENS[i];
                }
            }
        }
        // This is reached only when at least one day is ticked, which is when the week radios are
        // enabled.
        if (oddWeeksRadio.isChecked()) {
            pattern += " odd";
        } else if (evenWeeksRadio.isChecked()) {
            pattern += " even";
        }
        return pattern;
    }
}
