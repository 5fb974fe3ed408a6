/*
 * A dialog that edits one integer chosen by the "type" extra, through one of three layouts: a
 * single seconds picker for vibration pulse or pause, a labelled offset wheel for "offset", or
 * minutes and seconds pickers for "duration" and for fade-in, which also serves any missing or
 * unknown type. onCreate sets up the pickers from "time". OK returns getTime(), which reads the
 * pickers back through a second switch on the same type, so the two switches must stay in step.
 * Cancel returns RESULT_CANCELED with no data.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.briteria.R;

import java.util.Locale;

/**
 * Sets one time value of an output, by extra "type". In and out: "time".
 * "vibration_pulse", "vibration_pause": seconds (1-60). "fade_in": seconds, picked as minutes and
 * seconds. "duration": seconds, 0 = not limited (a stored 9999 also opens as not limited).
 * "offset": 10-second steps around 120 (120 = no shift, 102 = 3 min early), within 15 minutes.
 */
public class DialogAlarmFadeInDurationOffsetPulse extends Activity {
    /** Offsets go 90 steps of 10 s (15 min) either way from 120. */
    public static final int OFFSET_RANGE = 90;

    /**
     * Never null after onCreate: a missing extra becomes "", which both switches need because a
     * switch on a null String throws NullPointerException.
     */
    public String type = "";
    public NumberPicker minutesPicker = null,
            secondsPicker = null,
            offsetPicker = null;
    public LinearLayout minutesSecondsLayout = null;
    public TextView minutesLabel = null;
    public CheckBox notLimitedCheck = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_fade_in_duration_offset_pulse);

        TextView titleText = findViewById(R.id.tvTimeDialogTitle);
        minutesSecondsLayout = findViewById(R.id.llMinutesSeconds);
        minutesPicker = findViewById(R.id.npMinutes);
        secondsPicker = findViewById(R.id.npSeconds);
        minutesLabel = findViewById(R.id.tvMinutesLabel);
        offsetPicker = findViewById(R.id.npOffset);
        notLimitedCheck = findViewById(R.id.cbNotLimited);

        type = getIntent().getStringExtra("type") == null ? "" : getIntent().getStringExtra("type");
        int time = getIntent().getIntExtra("time", 0);

        // These defaults are set before the switch, so each case changes only what differs from
        // them.
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(60);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        offsetPicker.setVisibility(View.GONE);
        notLimitedCheck.setVisibility(View.GONE);

        switch (type) {
            case "vibration_pulse":
            case "vibration_pause":
                titleText.setText(type.equals("vibration_pulse") ? R.string.alarm_title_vibration_pulse : R.string.alarm_title_vibration_pause);
                minutesPicker.setVisibility(View.GONE);
                minutesLabel.setVisibility(View.GONE);
                // The range is set before the value; the value is then clamped by hand to 1-60, so
                // time 0 opens as 1 and time 90 opens as 60.
                secondsPicker.setMinValue(1);
                secondsPicker.setMaxValue(60);
                secondsPicker.setValue(Math.max(1, Math.min(60, time)));
                break;
            case "offset":
                titleText.setText(R.string.alarm_title_offset);
                minutesSecondsLayout.setVisibility(View.GONE);
                offsetPicker.setVisibility(View.VISIBLE);
                // shown as signed minutes:seconds, from -15:00 to +15:00
                String[] labels = new String[2 * OFFSET_RANGE + 1];
                for (int i = 0; i < labels.length; i++) {
                    // Index i stands for (i - 90) * 10 seconds: index 0 shows "-15:00", index 90
                    // shows "+0:00" (zero takes the plus sign), and index 180 shows "+15:00".
                    int seconds = (i - OFFSET_RANGE) * 10;
                    labels[i] = String.format(Locale.getDefault(), "%s%d:%02d", seconds < 0 ? "-" : "+", Math.abs(seconds) / 60, Math.abs(seconds) % 60);
                }
                offsetPicker.setMinValue(0);
                offsetPicker.setMaxValue(labels.length - 1);
                offsetPicker.setDisplayedValues(labels);
                // Without this, scrolling past +15:00 would wrap around to -15:00.
                offsetPicker.setWrapSelectorWheel(false);
                // A stored value v maps to index v - 120 + 90, with 0 read as 120 (no shift). For
                // example, 102 gives index 72, labelled "-3:00"; values below 30 or above 210
                // clamp to the ends.
                offsetPicker.setValue(Math.max(0, Math.min(labels.length - 1, (time == 0 ? 120 : time) - 120 + OFFSET_RANGE)));
                break;
            case "duration":
                titleText.setText(R.string.alarm_title_duration);
                notLimitedCheck.setVisibility(View.VISIBLE);
                // Both 0 and 9999 tick not limited, and 9999 loads the pickers as 0:00;
                // updateEnabled then disables them.
                notLimitedCheck.setChecked(time == 0 || time == 9999);
                setMinutesSeconds(time == 9999 ? 0 : time);
                updateEnabled();
                // Clicking only toggles whether the pickers are enabled; their values stay, so
                // unchecking brings back the last time shown.
                notLimitedCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateEnabled();
                    }
                });
                break;
            default:
                titleText.setText(R.string.alarm_title_fade_in);
                setMinutesSeconds(time);
                break;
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
                returnIntent.putExtra("time", getTime());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Minutes are capped at 60 while seconds take the remainder of the full value: 125 gives 2:05,
     * but 4000 gives 60:40. A negative value gives 0:00.
     */
    public final void setMinutesSeconds(int seconds) {
        minutesPicker.setValue(Math.max(0, Math.min(60, seconds / 60)));
        secondsPicker.setValue(Math.max(0, seconds % 60));
    }

    /**
     * Only the duration case calls this; in the other layouts the box is hidden and unchecked.
     */
    public final void updateEnabled() {
        minutesPicker.setEnabled(!notLimitedCheck.isChecked());
        secondsPicker.setEnabled(!notLimitedCheck.isChecked());
    }

    /**
     * The picked value in the unit of the type.
     */
    public final int getTime() {
        switch (type) {
            case "vibration_pulse":
            case "vibration_pause":
                // Already limited to 1-60 by the picker's range.
                return secondsPicker.getValue();
            case "offset":
                // This is the inverse of the mapping used when the dialog opens: index 72 returns
                // 102, and index 90 returns 120.
                return offsetPicker.getValue() - OFFSET_RANGE + 120;
            case "duration":
                if (notLimitedCheck.isChecked()) {
                    // Ignores the pickers, so a stored 9999 comes back as 0.
                    return 0;
                }
                return minutesPicker.getValue() * 60 + secondsPicker.getValue();
            default:
                // The largest result is 60 * 60 + 59 = 3659 seconds.
                return minutesPicker.getValue() * 60 + secondsPicker.getValue();
        }
    }
}
