/*
 * Edits one alarm and the settings of its four outputs (bright light, nature sound, vibration and
 * ringtone), then passes the result to the alarm scheduler. onCreate binds the views and fills the
 * public fields, either from the stored alarm at the given index or from defaults. It then wires
 * row clicks that open picker activities under numbered request codes, and onActivityResult writes
 * each returned value into the matching field and label. Three difficulty modes (1 expert, 2
 * advanced, 3 simple) change which rows are visible and what saveAlarm forces before saving. The
 * static helpers turnOffFeatures and saveAlarm work on the activity's fields directly, so they can
 * only run once onCreate has bound the views.
 */
package com.briteria.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.core.alarm.AlarmScheduler;
import app.core.locale.LocaleHelper;
import app.core.state.SleepState;
import app.core.util.AppConstants;
import app.core.util.AppUtils;

import com.briteria.R;
import com.briteria.dialogs.DialogAlarmBasis;
import com.briteria.dialogs.DialogAlarmFadeInDurationOffsetPulse;
import com.briteria.dialogs.DialogAlarmLabel;
import com.briteria.dialogs.DialogAlarmRepeat;
import com.briteria.dialogs.DialogAlarmTimePicker;
import com.briteria.dialogs.DialogAlarmVolumeBrightness;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the alarm being edited in public fields rather than in a model object, so the click
 * listeners and the static helpers read and write the same values. Switch states, their on/off
 * texts and the int flags are kept in step by hand in every listener that changes one of them.
 */
public class AlarmConfigurationActivity extends Activity {
    /**
     * Formats alarmTimeMillis for display. onCreate chooses a 24-hour or 12-hour pattern and sets
     * the formatter's zone to UTC, so a time of day stored as UTC prints unchanged.
     */
    public SimpleDateFormat timeFormat = null;
    /**
     * The three difficulty radios. Each handler sets difficulty to 1, 2 or 3 and unchecks the
     * other two radios by hand.
     */
    public RadioButton expertRadio = null,
            advancedRadio = null,
            simpleRadio = null;
    /**
     * Set to true just before a programmatic radio click on the edit path, so that click leaves
     * the stored "alarm_difficulty" preference as it is. Whichever radio handler sees the flag
     * resets it to false, so only one click is affected.
     */
    public Boolean skipPreferenceSave = false;
    public LinearLayout sleepCycleLayout = null,
            powerOnLayout = null,
            alwaysLayout = null,
            bedtimeNotificationEditLayout = null,
            bedtimeNotificationSettingLayout = null;
    /**
     * Each of these mirrors an int flag below (powerState, alwaysState,
     * bedtimeNotificationEnabled). The row listeners change the switch, the flag and the text
     * together.
     */
    public SwitchCompat powerSwitch = null,
            alwaysSwitch = null,
            bedtimeNotificationSwitch = null;
    /**
     * Read by saveAlarm in the non-expert modes. When it is checked, every output gets the "cycle"
     * basis at save time.
     */
    public SwitchCompat sleepCycleSwitch = null;
    /**
     * Rows of the main form and of the bright light section. Apart from the switch and purchase
     * rows, clicking a row opens a picker with its own request code.
     */
    public LinearLayout purchaseLayout = null,
            timeSettingLayout = null,
            alarmLabelLayout = null,
            repeatLayout = null,
            brightlightSwitchLayout = null,
            brightlightScreenLayout = null,
            brightlightBrightnessLayout = null,
            brightlightFadeInLayout = null,
            brightlightDurationLayout = null,
            brightlightOffsetLayout = null,
            brightlightBasisLayout = null;
    /**
     * The output switches are changed only through their switch rows, so the enabled flags and
     * detail rows follow. turnOffFeatures and the save button rely on this by calling performClick
     * on the rows.
     */
    public SwitchCompat brightlightSwitch = null;
    public LinearLayout natureSoundSwitchLayout = null,
            natureSoundSelectionLayout = null,
            natureSoundVolumeLayout = null,
            natureSoundFadeInLayout = null,
            natureSoundDurationLayout = null,
            natureSoundOffsetLayout = null,
            natureSoundBasisLayout = null;
    public SwitchCompat natureSoundSwitch = null;
    public LinearLayout vibrationSwitchLayout = null,
            vibrationSchemeLayout = null,
            vibrationIntensityLayout = null,
            vibrationFadeInLayout = null,
            vibrationDurationLayout = null,
            vibrationOffsetLayout = null,
            vibrationBasisLayout = null;
    public SwitchCompat vibrationSwitch = null;
    public LinearLayout ringtoneSwitchLayout = null,
            ringtoneTuneLayout = null,
            ringtoneVolumeLayout = null,
            ringtoneFadeInLayout = null,
            ringtoneDurationLayout = null,
            ringtoneOffsetLayout = null,
            ringtoneBasisLayout = null;
    public SwitchCompat ringtoneSwitch = null;
    /**
     * Single basis row shared by all outputs. updateBasisVisibility shows it only in expert mode
     * while the basis is global, and its picker result comes back as request 56.
     */
    public LinearLayout triggerModeLayout = null;
    public TextView triggerModeText = null;
    public Button cancelButton = null,
            saveButton = null,
            nextButton = null,
            backButton = null;
    /**
     * The "sleep" shared preferences. They hold the remembered difficulty, the bedtime
     * notification defaults and the id of a dismissed active-alarm notification.
     */
    public SharedPreferences preferences = null;
    /**
     * Alarm name. New alarms start with the localized "not set" string, which saveAlarm replaces
     * with an empty label.
     */
    public String alarmLabel = "";
    /**
     * Chosen time of day as UTC milliseconds from toUtcMillis, held without the output time shift.
     * saveAlarm adds timeShiftMillis back and subtracts the device zone offset.
     */
    public long alarmTimeMillis = 0;
    /**
     * Countdown in milliseconds returned by the time picker. A value of 0 means a clock time is
     * used, and any other value makes the time label show hours and minutes instead.
     */
    public int timerMillis = 0;
    /**
     * 1 expert, 2 advanced, 3 simple, as set by the radio handlers. saveAlarm forces a shared
     * basis for any value but 1, and fixed output values for 3.
     */
    public int difficulty = 3;
    /**
     * Repeat rule read by formatRepeat. "one shot", "every day", day tokens such as "Mo", and
     * "odd" or "even" are all matched as substrings.
     */
    public String repeatPattern = "";
    /**
     * currentHour and currentMinute are filled only for a new alarm and are passed on to the
     * scheduler. The bedtime fields hold the full cycle count and the preparation time shown in
     * the bedtime notification text.
     */
    public int currentHour = 0,
            currentMinute = 0,
            bedtimeFullCycles = 4,
            bedtimePrepTime = 20;
    /**
     * 0/1 flags. When basisGlobal is 1, one trigger basis is shared by all outputs; when it is 0,
     * each enabled output shows its own basis row.
     */
    public int powerState = 1,
            alwaysState = 1,
            basisGlobal = 1,
            bedtimeNotificationEnabled = 0;
    /**
     * Each output has the same set of fields: an enabled flag, a selection, a level, fade-in,
     * duration, offset and a basis with tolerance, sensitivity and cycles.
     */
    public int brightlightEnabled = 0;
    /**
     * Stored as "title:::path", and only the part before the first ":::" is shown.
     */
    public String brightlightImage = "";
    /**
     * Fade-in and duration are in seconds, and a duration of 0 is shown as not limited. Offsets
     * count 10-second steps around 120, so 120 means no offset.
     */
    public int brightlightBrightness = 100,
            brightlightFadeIn = 0,
            brightlightDuration = 0,
            brightlightOffset = 0;
    /**
     * One of "exact", "smart", "cycle" or "rem", the keys setBasisText knows. The other outputs'
     * basis fields use the same keys.
     */
    public String brightlightBasis = "exact";
    /**
     * Tolerance and sensitivity come from the basis picker, which defaults to 30 and 50 when an
     * extra is absent.
     */
    public int brightlightTolerance = 0,
            brightlightSensitivity = 0;
    /**
     * Opaque cycle selection from the basis picker. In sleep-cycle mode saveAlarm sets it to
     * "Last, ".
     */
    public String brightlightCycles = "";
    public int natureSoundEnabled = 0;
    /**
     * Same "title:::path" form as the bright light image. A new alarm starts with the localized
     * "not set" text here, which the save check treats as missing.
     */
    public String natureSoundPath = "";
    public int natureSoundVolume = 85,
            natureSoundFadeIn = 0,
            natureSoundDuration = 0,
            natureSoundOffset = 0;
    public String natureSoundBasis = "exact";
    public int natureSoundTolerance = 0,
            natureSoundSensitivity = 0;
    public String natureSoundCycles = "";
    public int vibrationEnabled = 0;
    /**
     * Vibration pulse and pause lengths in seconds, each shown with a seconds suffix.
     */
    public int vibrationPulse = 1,
            vibrationPause = 1,
            vibrationFadeIn = 0,
            vibrationDuration = 0,
            vibrationOffset = 0;
    public String vibrationBasis = "exact";
    public int vibrationTolerance = 0,
            vibrationSensitivity = 0;
    public String vibrationCycles = "";
    /**
     * The ringtone path must be set before the ringtone volume dialog can open, before simple mode
     * can move past the tune step, and before saving with the ringtone on.
     */
    public int ringtoneEnabled = 0;
    public String ringtonePath = "";
    public int ringtoneVolume = 85,
            ringtoneFadeIn = 0,
            ringtoneDuration = 0,
            ringtoneOffset = 0;
    public String ringtoneBasis = "exact";
    public int ringtoneTolerance = 0,
            ringtoneSensitivity = 0;
    public String ringtoneCycles = "";
    /**
     * 1 when creating an alarm, 0 when editing the alarm at alarmIndex in SleepState's list. It is
     * read from the "new" extra.
     */
    public int isNewAlarm = 0;
    public int alarmIndex = 0;
    /**
     * Label views for the fields above. Their texts are rebuilt whenever a field changes, since
     * nothing binds them automatically.
     */
    public TextView timeText = null,
            timeTitleText = null,
            labelText = null,
            repeatText = null,
            brightlightFadeInText = null,
            natureSoundFadeInText = null,
            vibrationFadeInText = null,
            ringtoneFadeInText = null,
            brightlightDurationText = null,
            natureSoundDurationText = null,
            vibrationDurationText = null,
            ringtoneDurationText = null,
            brightlightOffsetText = null,
            natureSoundOffsetText = null,
            vibrationOffsetText = null,
            ringtoneOffsetText = null,
            brightlightBasisText = null,
            natureSoundBasisText = null,
            vibrationBasisText = null,
            ringtoneBasisText = null,
            ringtoneText = null,
            ringtoneVolumeText = null,
            vibrationText = null,
            vibrationIntensityText = null,
            natureSoundText = null,
            natureSoundVolumeText = null,
            brightlightText = null,
            brightlightBrightnessText = null,
            powerSwitchText = null,
            alwaysSwitchText = null,
            sleepCycleSwitchText = null,
            bedtimeNotificationSwitchText = null,
            brightlightSwitchText = null,
            natureSoundSwitchText = null,
            vibrationSwitchText = null,
            ringtoneSwitchText = null;
    /**
     * Milliseconds by which the alarm is moved earlier because some output starts before it.
     * updateTimeOffsets sets it, and it is 0 or negative.
     */
    public int timeShiftMillis = 0;

    /**
     * Builds a timestamp on today's UTC date at the given hour and minute, read as UTC, with
     * seconds and milliseconds zeroed. Because timeFormat also uses UTC, toUtcMillis(7, 30) prints
     * back as "07:30" in any device zone. The real instant is worked out only in saveAlarm.
     */
    public static long toUtcMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The zone is set before the fields, so HOUR_OF_DAY and MINUTE are taken as UTC values,
        // not local ones.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Applies the app locale right after the base context is attached, so resources this activity
     * loads later use that locale.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // set locale
        LocaleHelper.applyLocale(this);
    }

    /**
     * Receives the result of every picker started from this screen. Results other than RESULT_OK
     * are ignored, so a cancelled picker leaves fields and labels as they were. Most cases check
     * that the expected extra exists before overwriting a field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request codes: 1 label, 2 time, 3 repeat, 4 bedtime notification, 56 shared basis.
            // In the two-digit codes the tens digit picks the output (1 bright light, 2 nature
            // sound, 3 vibration, 4 ringtone). The units digit picks the setting: 1 selection, 2
            // volume or brightness, 3 fade-in, 4 duration, 5 offset, 6 basis. For vibration, 1 and
            // 2 are pulse and pause instead.
            switch (requestCode) {
                case 1:
                    // The label comes back under "label" and is shown as returned, including an
                    // empty string.
                    if (data.getExtras().containsKey("label")) {
                        alarmLabel = data.getStringExtra("label");
                        labelText.setText(alarmLabel);
                    }
                    break;
                case 2:
                    if (data.getExtras().containsKey("minute")) {
                        int minute = data.getIntExtra("minute", 0);
                        int hourOfDay = data.getIntExtra("hourOfDay", 0);
                        // The picker returns an hour and minute, which are stored as UTC time of
                        // day. For example, 6:45 becomes today's 06:45 UTC, and timeFormat shows
                        // it back as 06:45.
                        alarmTimeMillis = toUtcMillis(hourOfDay, minute);
                        timerMillis = data.getIntExtra("timer", 0);
                        // A timer of 0 means a clock time was picked. Otherwise 5,400,000 ms shows
                        // as "1 h : 30 min": 5,400,000 / 3,600,000 gives 1 hour, and 90 minutes
                        // mod 60 gives 30.
                        if (timerMillis == 0) {
                            timeText.setText(timeFormat.format(alarmTimeMillis));
                        } else {
                            timeText.setText(String.format(Locale.getDefault(), "%d h : %d min", timerMillis / (60 * 60 * 1000), (timerMillis / (60 * 1000)) % 60));
                        }
                    }
                    break;
                case 3:
                    if (data.getExtras().containsKey("repeat")) {
                        repeatPattern = data.getStringExtra("repeat");
                        // formatRepeat turns the raw rule into localized text, for example "every
                        // day" or a list of day abbreviations.
                        repeatText.setText(formatRepeat(getBaseContext(), repeatPattern));
                    }
                    break;
                case 4:
                    // The three bedtime fields are replaced only when the picker returned bedtime
                    // data. Absent keys fall back to 1, 5 and 20.
                    if (data.getExtras().containsKey("bedtimeNotification")) {
                        bedtimeNotificationEnabled = data.getIntExtra("bedtimeNotification", 1);
                        bedtimeFullCycles = data.getIntExtra("bedtimeNotificationFullCycles", 5);
                        bedtimePrepTime = data.getIntExtra("bedtimeNotificationPrepTime", 20);

                        if ((bedtimeNotificationEnabled == 1 && !bedtimeNotificationSwitch.isChecked()) ||
                                (bedtimeNotificationEnabled == 0 && bedtimeNotificationSwitch.isChecked())) {
                            // performClick on the switch itself flips it to match the returned
                            // flag. The field is already set above, and the text below is rebuilt
                            // whether or not this branch ran.
                            bedtimeNotificationSwitch.performClick();
                        }
                    }
                    // update text
                    bedtimeNotificationSwitchText.setText(bedtimeNotificationEnabled == 1 ? String.format(Locale.getDefault(), "%s (%d %s + %d %s)",
                            getBaseContext().getResources().getString(R.string.switch_state_on),
                            bedtimeFullCycles,
                            getBaseContext().getResources().getString(R.string.str_full_sleep_cycles),
                            bedtimePrepTime,
                            getBaseContext().getResources().getString(R.string.str_full_prep_time)) :
                            getBaseContext().getResources().getString(R.string.switch_state_off));

                    break;
                // Image choice for bright light. Both "title" and "path" must be present, and they
                // are joined with ":::" so the title can be split off for display later.
                case 11:
                    if (data.getExtras().containsKey("title") && data.getExtras().containsKey("path")) {
                        String title = data.getStringExtra("title");
                        brightlightImage = title + ":::" + data.getStringExtra("path");
                        brightlightText.setText(title);
                    }
                    break;
                case 12:
                    if (data.getExtras().containsKey("brightness")) {
                        brightlightBrightness = data.getIntExtra("brightness", 100);
                        brightlightBrightnessText.setText(String.format(Locale.getDefault(), "%d%%", brightlightBrightness));
                    }
                    break;
                case 13:
                    if (data.getExtras().containsKey("time")) {
                        brightlightFadeIn = data.getIntExtra("time", 0);
                        // Fade-in values are seconds: 150 splits into 2 min and 30 sec.
                        // splitDuration is called twice here, once for each part.
                        brightlightFadeInText.setText(String.format(Locale.getDefault(), "%d min : %d sec", splitDuration(brightlightFadeIn, "not_offset").first, splitDuration(brightlightFadeIn, "not_offset").second));
                    }
                    break;
                case 14:
                    if (data.getExtras().containsKey("time")) {
                        brightlightDuration = data.getIntExtra("time", 0);
                        // A duration of 0 shows as "not limited". Any other value is split into
                        // minutes and seconds.
                        brightlightDurationText.setText(brightlightDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitDuration(brightlightDuration, "not_offset").first, splitDuration(brightlightDuration, "not_offset").second));
                    }
                    break;
                case 15:
                    if (data.getExtras().containsKey("time")) {
                        brightlightOffset = data.getIntExtra("time", 0);
                        // Offsets are 10-second steps centred on 120. Values below 120 get a "-"
                        // prefix plus the magnitude from splitDuration, so 108 shows as "-2 min :
                        // 0 sec" and 126 as "+1 min : 0 sec".
                        brightlightOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", brightlightOffset < 120 ? "-" : brightlightOffset == 0 ? "" : "+", splitDuration(brightlightOffset, "offset").first, splitDuration(brightlightOffset, "offset").second));

                        // Changing an offset can change which output starts earliest, so the alarm
                        // time shift is recomputed immediately.
                        updateTimeOffsets();
                    }
                    break;
                case 16:
                    // Basis result for bright light. With basis_global 1, applyBasis copies the
                    // returned basis, tolerance, sensitivity and cycles to every output. With 0,
                    // only this output's fields change. Missing tolerance and sensitivity default
                    // to 30 and 50.
                    if (data.getExtras().containsKey("basis")) {
                        brightlightBasis = data.getStringExtra("basis");
                        brightlightTolerance = data.getIntExtra("tolerance", 30);
                        brightlightSensitivity = data.getIntExtra("sensitivity", 50);
                        brightlightCycles = data.getStringExtra("cycles");
                        // basisGlobal is overwritten by whatever the dialog returns, so any
                        // per-output basis picker can switch the whole alarm between shared and
                        // per-output mode.
                        basisGlobal = data.getIntExtra("basis_global", 1);

                        if (basisGlobal == 1) {
                            applyBasis(brightlightBasis, brightlightTolerance, brightlightSensitivity, brightlightCycles);
                        }
                        // This output's basis label is refreshed in both modes. In shared mode
                        // applyBasis has already set all four.
                        setBasisText(brightlightBasisText, brightlightBasis);

                        // change text for next ring time label
                        if ((basisGlobal == 1 && (!brightlightBasis.equals("exact") ||
                                !natureSoundBasis.equals("exact") ||
                                !ringtoneBasis.equals("exact") ||
                                !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() &&
                                !natureSoundSwitch.isChecked() &&
                                !ringtoneSwitch.isChecked() &&
                                !vibrationSwitch.isChecked())) ||
                                (brightlightSwitch.isChecked() && !brightlightBasis.equals("exact")) ||
                                (ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact")) ||
                                (natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact")) ||
                                (vibrationSwitch.isChecked() && !vibrationBasis.equals("exact"))) {
                            // The latest ring time is shown because at least one basis that
                            // decides the ring moment is not "exact". The same test appears in
                            // onCreate, where it is explained in full.
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                        } else {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                        }
                    }
                    // no break: continues into the next case
                case 21:
                    // Nature sound choice. The "path" extra wins over "sound" when both are
                    // present, and the value is stored as "title:::path" with the title shown.
                    if (data.getExtras().containsKey("sound") || data.getExtras().containsKey("path")) {
                        String path = data.getExtras().containsKey("path") ? data.getStringExtra("path") : data.getStringExtra("sound");
                        natureSoundPath = data.getStringExtra("title") + ":::" + path;
                        natureSoundText.setText(data.getStringExtra("title"));
                    }
                    break;
                case 22:
                    if (data.getExtras().containsKey("volume")) {
                        natureSoundVolume = data.getIntExtra("volume", 100);
                        natureSoundVolumeText.setText(String.format(Locale.getDefault(), "%d%%", natureSoundVolume));
                    }
                    break;
                case 23:
                    if (data.getExtras().containsKey("time")) {
                        natureSoundFadeIn = data.getIntExtra("time", 0);
                        // Same seconds split as the other fade-ins. Here the text is fixed rather
                        // than built from the localized abbreviations used in onCreate.
                        natureSoundFadeInText.setText(String.format(Locale.getDefault(), "%d min %d sec", splitDuration(natureSoundFadeIn, "not_offset").first, splitDuration(natureSoundFadeIn, "not_offset").second));
                    }
                    break;
                case 24:
                    if (data.getExtras().containsKey("time")) {
                        natureSoundDuration = data.getIntExtra("time", 0);
                        natureSoundDurationText.setText(natureSoundDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitDuration(natureSoundDuration, "not_offset").first, splitDuration(natureSoundDuration, "not_offset").second));
                    }
                    break;
                case 25:
                    if (data.getExtras().containsKey("time")) {
                        natureSoundOffset = data.getIntExtra("time", 0);
                        // Same offset encoding and sign rule as for bright light. The shift is
                        // recomputed right after.
                        natureSoundOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", natureSoundOffset < 120 ? "-" : natureSoundOffset == 0 ? "" : "+", splitDuration(natureSoundOffset, "offset").first, splitDuration(natureSoundOffset, "offset").second));

                        updateTimeOffsets();
                    }
                    break;
                case 26:
                    if (data.getExtras().containsKey("basis")) {
                        natureSoundBasis = data.getStringExtra("basis");
                        natureSoundTolerance = data.getIntExtra("tolerance", 30);
                        natureSoundSensitivity = data.getIntExtra("sensitivity", 50);
                        natureSoundCycles = data.getStringExtra("cycles");
                        basisGlobal = data.getIntExtra("basis_global", 1);

                        if (basisGlobal == 1) {
                            // The nature sound's returned values become the shared values for all
                            // four outputs.
                            applyBasis(natureSoundBasis, natureSoundTolerance, natureSoundSensitivity, natureSoundCycles);
                        }
                        setBasisText(natureSoundBasisText, natureSoundBasis);

                        // change text for next ring time label
                        if ((basisGlobal == 1 && (!brightlightBasis.equals("exact") ||
                                !natureSoundBasis.equals("exact") ||
                                !ringtoneBasis.equals("exact") ||
                                !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() &&
                                !natureSoundSwitch.isChecked() &&
                                !ringtoneSwitch.isChecked() &&
                                !vibrationSwitch.isChecked())) ||
                                (brightlightSwitch.isChecked() && !brightlightBasis.equals("exact")) ||
                                (ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact")) ||
                                (natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact")) ||
                                (vibrationSwitch.isChecked() && !vibrationBasis.equals("exact"))) {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                        } else {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                        }
                    }
                    // no break: continues into the next case
                case 31:
                    if (data.getExtras().containsKey("time")) {
                        // Vibration pulse arrives under the "time" key as whole seconds and is
                        // shown with a "sec" suffix.
                        vibrationPulse = data.getIntExtra("time", 0);
                        vibrationText.setText(String.format(Locale.getDefault(), "%d sec", vibrationPulse));
                    }
                    break;
                case 32:
                    if (data.getExtras().containsKey("time")) {
                        vibrationPause = data.getIntExtra("time", 0);
                        // Vibration pause also arrives under "time", and it is shown in the
                        // intensity row's text view.
                        vibrationIntensityText.setText(String.format(Locale.getDefault(), "%d sec", vibrationPause));
                    }
                    break;
                case 33:
                    if (data.getExtras().containsKey("time")) {
                        vibrationFadeIn = data.getIntExtra("time", 0);
                        vibrationFadeInText.setText(String.format(Locale.getDefault(), "%d min %d sec", splitDuration(vibrationFadeIn, "not_offset").first, splitDuration(vibrationFadeIn, "not_offset").second));
                    }
                    break;
                case 34:
                    if (data.getExtras().containsKey("time")) {
                        vibrationDuration = data.getIntExtra("time", 0);
                        vibrationDurationText.setText(vibrationDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitDuration(vibrationDuration, "not_offset").first, splitDuration(vibrationDuration, "not_offset").second));
                    }
                    break;
                case 35:
                    if (data.getExtras().containsKey("time")) {
                        vibrationOffset = data.getIntExtra("time", 0);
                        vibrationOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", vibrationOffset < 120 ? "-" : vibrationOffset == 0 ? "" : "+", splitDuration(vibrationOffset, "offset").first, splitDuration(vibrationOffset, "offset").second));

                        updateTimeOffsets();
                    }
                    break;
                case 36:
                    if (data.getExtras().containsKey("basis")) {
                        vibrationBasis = data.getStringExtra("basis");
                        vibrationTolerance = data.getIntExtra("tolerance", 30);
                        vibrationSensitivity = data.getIntExtra("sensitivity", 50);
                        vibrationCycles = data.getStringExtra("cycles");
                        basisGlobal = data.getIntExtra("basis_global", 1);

                        if (basisGlobal == 1) {
                            applyBasis(vibrationBasis, vibrationTolerance, vibrationSensitivity, vibrationCycles);
                        }
                        setBasisText(vibrationBasisText, vibrationBasis);

                        // change text for next ring time label
                        if ((basisGlobal == 1 && (!brightlightBasis.equals("exact") ||
                                !natureSoundBasis.equals("exact") ||
                                !ringtoneBasis.equals("exact") ||
                                !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() &&
                                !natureSoundSwitch.isChecked() &&
                                !ringtoneSwitch.isChecked() &&
                                !vibrationSwitch.isChecked())) ||
                                (brightlightSwitch.isChecked() && !brightlightBasis.equals("exact")) ||
                                (ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact")) ||
                                (natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact")) ||
                                (vibrationSwitch.isChecked() && !vibrationBasis.equals("exact"))) {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                        } else {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                        }
                    }
                    // no break: continues into the next case
                case 41:
                    if (data.getExtras().containsKey("sound") || data.getExtras().containsKey("path")) {
                        String title = data.getStringExtra("title");
                        // Same precedence as for nature sound: "path" is used when present,
                        // "sound" otherwise. The ringtone title is displayed.
                        String path = data.getExtras().containsKey("path") ? data.getStringExtra("path") : data.getStringExtra("sound");
                        ringtonePath = title + ":::" + path;
                        ringtoneText.setText(title);
                    }
                    break;
                case 42:
                    if (data.getExtras().containsKey("volume")) {
                        ringtoneVolume = data.getIntExtra("volume", 100);
                        ringtoneVolumeText.setText(String.format(Locale.getDefault(), "%d%%", ringtoneVolume));
                    }
                    break;
                case 43:
                    if (data.getExtras().containsKey("time")) {
                        ringtoneFadeIn = data.getIntExtra("time", 0);
                        ringtoneFadeInText.setText(String.format(Locale.getDefault(), "%d min : %d sec", splitDuration(ringtoneFadeIn, "not_offset").first, splitDuration(ringtoneFadeIn, "not_offset").second));
                    }
                    break;
                case 44:
                    if (data.getExtras().containsKey("time")) {
                        ringtoneDuration = data.getIntExtra("time", 0);
                        ringtoneDurationText.setText(ringtoneDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitDuration(ringtoneDuration, "not_offset").first, splitDuration(ringtoneDuration, "not_offset").second));
                    }
                    break;
                case 45:
                    if (data.getExtras().containsKey("time")) {
                        // Ringtone offset, same 10-second scale around 120, followed by a shift
                        // recompute.
                        ringtoneOffset = data.getIntExtra("time", 0);
                        ringtoneOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", ringtoneOffset < 120 ? "-" : ringtoneOffset == 0 ? "" : "+", splitDuration(ringtoneOffset, "offset").first, splitDuration(ringtoneOffset, "offset").second));

                        updateTimeOffsets();
                    }
                    break;
                case 46:
                    if (data.getExtras().containsKey("basis")) {
                        ringtoneBasis = data.getStringExtra("basis");
                        ringtoneTolerance = data.getIntExtra("tolerance", 30);
                        ringtoneSensitivity = data.getIntExtra("sensitivity", 50);
                        ringtoneCycles = data.getStringExtra("cycles");
                        basisGlobal = data.getIntExtra("basis_global", 1);

                        if (basisGlobal == 1) {
                            applyBasis(ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles);
                        }
                        setBasisText(ringtoneBasisText, ringtoneBasis);

                        // change text for next ring time label
                        if ((basisGlobal == 1 && (!brightlightBasis.equals("exact") ||
                                !natureSoundBasis.equals("exact") ||
                                !ringtoneBasis.equals("exact") ||
                                !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() &&
                                !natureSoundSwitch.isChecked() &&
                                !ringtoneSwitch.isChecked() &&
                                !vibrationSwitch.isChecked())) ||
                                (brightlightSwitch.isChecked() && !brightlightBasis.equals("exact")) ||
                                (ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact")) ||
                                (natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact")) ||
                                (vibrationSwitch.isChecked() && !vibrationBasis.equals("exact"))) {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                        } else {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                        }
                    }
                    break;
                // Result of the shared trigger-mode row. Unlike codes 16, 26, 36 and 46, the basis
                // here is copied to all outputs whatever basis_global says.
                case 56:
                    if (data.getExtras().containsKey("basis")) {
                        ringtoneBasis = data.getStringExtra("basis");
                        ringtoneTolerance = data.getIntExtra("tolerance", 30);
                        ringtoneSensitivity = data.getIntExtra("sensitivity", 50);
                        ringtoneCycles = data.getStringExtra("cycles");
                        basisGlobal = data.getIntExtra("basis_global", 1);

                        // applyBasis ends by showing the shared-basis layout.
                        applyBasis(ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles);
                        // When the dialog returned basis_global 0, this second call undoes the
                        // shared layout and shows the basis rows of the enabled outputs.
                        if (basisGlobal == 0) {
                            updateBasisVisibility(0);
                        }
                        setBasisText(ringtoneBasisText, ringtoneBasis);

                        // change text for next ring time label
                        if ((basisGlobal == 1 && (!brightlightBasis.equals("exact") ||
                                !natureSoundBasis.equals("exact") ||
                                !ringtoneBasis.equals("exact") ||
                                !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() &&
                                !natureSoundSwitch.isChecked() &&
                                !ringtoneSwitch.isChecked() &&
                                !vibrationSwitch.isChecked())) ||
                                (brightlightSwitch.isChecked() && !brightlightBasis.equals("exact")) ||
                                (ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact")) ||
                                (natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact")) ||
                                (vibrationSwitch.isChecked() && !vibrationBasis.equals("exact"))) {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                        } else {
                            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Builds the screen in a fixed order. It binds views and installs the mode and navigation
     * listeners first, then fills fields from the stored alarm or from defaults, sets every label,
     * and installs the picker-launching listeners last. In both branches a difficulty radio is
     * clicked programmatically, so that radio's handler, including turnOffFeatures, runs during
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_configuration);

        // Private "sleep" preferences, shared with the rest of the app by name.
        preferences = getBaseContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);

        alwaysLayout = findViewById(R.id.LinearLayoutAlways);

        expertRadio = findViewById(R.id.rbExpert);
        simpleRadio = findViewById(R.id.rbSimple);
        advancedRadio = findViewById(R.id.rbAdvanced);
        sleepCycleLayout = findViewById(R.id.LinearLayoutSleepCycleAlarmClock);
        // Toggles the sleep-cycle switch and its text. The time title then shows the latest ring
        // time when the switch is on and the exact ring time when it is off. saveAlarm reads only
        // the switch.
        sleepCycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sleepCycleSwitch.isChecked()) {
                    sleepCycleSwitch.setChecked(true);
                    sleepCycleSwitchText.setText(R.string.switch_state_on);
                } else {
                    sleepCycleSwitch.setChecked(false);
                    sleepCycleSwitchText.setText(R.string.switch_state_off);
                }
                if (sleepCycleSwitch.isChecked()) {
                    timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                } else {
                    timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                }
            }
        });
        triggerModeLayout = findViewById(R.id.llTriggerMode);
        triggerModeText = findViewById(R.id.tvTriggerMode);
        purchaseLayout = findViewById(R.id.llPurchase);
        // The purchase row returns RESULT_OK with "purchase" set to 1 and closes the screen. No
        // alarm is saved on this path.
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purchase", 1);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        bedtimeNotificationEditLayout = findViewById(R.id.LinearLayoutBedtimeNotificationEdit);
        bedtimeNotificationSettingLayout = findViewById(R.id.LinearLayoutBedtimeNotificationSetting);
        brightlightSwitchLayout = findViewById(R.id.LinearLayoutBrightlightSwitch);
        brightlightScreenLayout = findViewById(R.id.LinearLayoutBrightlightScreen);
        brightlightBrightnessLayout = findViewById(R.id.LinearLayoutBrightlightBrightness);
        brightlightFadeInLayout = findViewById(R.id.LinearLayoutBrightlightFadeIn);
        brightlightDurationLayout = findViewById(R.id.LinearLayoutBrightlightDuration);
        brightlightOffsetLayout = findViewById(R.id.LinearLayoutBrightlightOffset);
        brightlightBasisLayout = findViewById(R.id.LinearLayoutBrightlightBasis);
        brightlightSwitch = findViewById(R.id.swBrightlight);
        natureSoundSwitchLayout = findViewById(R.id.LinearLayoutNatureSoundSwitch);
        natureSoundSelectionLayout = findViewById(R.id.LinearLayoutNatureSoundSelection);
        natureSoundVolumeLayout = findViewById(R.id.LinearLayoutNatureSoundVolume);
        natureSoundFadeInLayout = findViewById(R.id.LinearLayoutNatureSoundFadeIn);
        natureSoundDurationLayout = findViewById(R.id.LinearLayoutNatureSoundDuration);
        natureSoundOffsetLayout = findViewById(R.id.LinearLayoutNatureSoundOffset);
        natureSoundBasisLayout = findViewById(R.id.LinearLayoutNatureSoundBasis);
        natureSoundSwitch = findViewById(R.id.swNatureSound);
        vibrationSwitchLayout = findViewById(R.id.LinearLayoutVibrationSwitch);
        vibrationSchemeLayout = findViewById(R.id.LinearLayoutVibrationScheme);
        vibrationIntensityLayout = findViewById(R.id.LinearLayoutVibrationIntensity);
        vibrationFadeInLayout = findViewById(R.id.LinearLayoutVibrationFadeIn);
        vibrationDurationLayout = findViewById(R.id.LinearLayoutVibrationDuration);
        vibrationOffsetLayout = findViewById(R.id.LinearLayoutVibrationOffset);
        vibrationBasisLayout = findViewById(R.id.LinearLayoutVibrationBasis);
        vibrationSwitch = findViewById(R.id.swVibration);
        ringtoneSwitchLayout = findViewById(R.id.LinearLayoutRingtoneSwitch);
        ringtoneTuneLayout = findViewById(R.id.LinearLayoutRingtoneTune);
        ringtoneVolumeLayout = findViewById(R.id.LinearLayoutRingtoneVolume);
        ringtoneFadeInLayout = findViewById(R.id.LinearLayoutRingtoneFadeIn);
        ringtoneDurationLayout = findViewById(R.id.LinearLayoutRingtoneDuration);
        ringtoneOffsetLayout = findViewById(R.id.LinearLayoutRingtoneOffset);
        ringtoneBasisLayout = findViewById(R.id.LinearLayoutRingtoneBasis);
        ringtoneSwitch = findViewById(R.id.swRingtone);

        powerSwitch = findViewById(R.id.swPower);
        alwaysSwitch = findViewById(R.id.swAlways);
        bedtimeNotificationSwitch = findViewById(R.id.swBedtimeNotificationSwitch);
        sleepCycleSwitch = findViewById(R.id.swSleepCycleAlarmClock);
        // These lookups repeat earlier ones for the same ids and return the same views.
        brightlightSwitch = findViewById(R.id.swBrightlight);
        natureSoundSwitch = findViewById(R.id.swNatureSound);
        vibrationSwitch = findViewById(R.id.swVibration);
        ringtoneSwitch = findViewById(R.id.swRingtone);
        timeText = findViewById(R.id.tvTime);
        timeTitleText = findViewById(R.id.tvTimeTitle);
        labelText = findViewById(R.id.tvName);
        repeatText = findViewById(R.id.tvRepeat);
        brightlightFadeInText = findViewById(R.id.tvBrightlightFadeIn);
        natureSoundFadeInText = findViewById(R.id.tvNatureSoundFadeIn);
        vibrationFadeInText = findViewById(R.id.tvVibrationFadeIn);
        ringtoneFadeInText = findViewById(R.id.tvRingtoneFadeIn);
        brightlightDurationText = findViewById(R.id.tvBrightlightDuration);
        natureSoundDurationText = findViewById(R.id.tvNatureSoundDuration);
        vibrationDurationText = findViewById(R.id.tvVibrationDuration);
        ringtoneDurationText = findViewById(R.id.tvRingtoneDuration);
        brightlightOffsetText = findViewById(R.id.tvBrightlightOffset);
        natureSoundOffsetText = findViewById(R.id.tvNatureSoundOffset);
        vibrationOffsetText = findViewById(R.id.tvVibrationOffset);
        ringtoneOffsetText = findViewById(R.id.tvRingtoneOffset);
        brightlightBasisText = findViewById(R.id.tvBrightlightBasis);
        natureSoundBasisText = findViewById(R.id.tvNaturesoundBasis);
        vibrationBasisText = findViewById(R.id.tvVibrationBasis);
        ringtoneBasisText = findViewById(R.id.tvRingtoneBasis);
        ringtoneText = findViewById(R.id.tvRingtone);
        ringtoneVolumeText = findViewById(R.id.tvRingtoneVolume);
        vibrationText = findViewById(R.id.tvVibration);
        vibrationIntensityText = findViewById(R.id.tvVibrationIntensity);
        natureSoundText = findViewById(R.id.tvNatureSound);
        natureSoundVolumeText = findViewById(R.id.tvNatureSoundVolume);
        brightlightText = findViewById(R.id.tvBrightlight);
        brightlightBrightnessText = findViewById(R.id.tvBrightlightBrightness);
        powerSwitchText = findViewById(R.id.tvPowerSwitch);
        alwaysSwitchText = findViewById(R.id.tvAlwaysSwitch);
        sleepCycleSwitchText = findViewById(R.id.tvSleepCycleAlarmClockSwitch);
        bedtimeNotificationSwitchText = findViewById(R.id.tvBedtimeNotificationSwitch);
        brightlightSwitchText = findViewById(R.id.tvBrightlightSwitch);
        natureSoundSwitchText = findViewById(R.id.tvNatureSoundSwitch);
        vibrationSwitchText = findViewById(R.id.tvVibrationSwitch);
        ringtoneSwitchText = findViewById(R.id.tvRingtoneSwitch);

        // The "new" extra decides between creating and editing, and is read before any other
        // fields are loaded.
        isNewAlarm = getIntent().getExtras().getInt("new");

        saveButton = findViewById(R.id.btSave);
        nextButton = findViewById(R.id.btNext);
        backButton = findViewById(R.id.btBack);
        cancelButton = findViewById(R.id.btCancel);
        powerOnLayout = findViewById(R.id.LinearLayoutPowerOn);
        timeSettingLayout = findViewById(R.id.LinearLayoutTimeSetting);
        alarmLabelLayout = findViewById(R.id.LinearLayoutAlarmLabel);
        repeatLayout = findViewById(R.id.LinearLayoutRepeat);
        // Validation checks ringtone, nature sound and bright light in that order. It stops at the
        // first enabled output that has no chosen sound or image and names it in a toast. Bright
        // light is checked in simple mode even while its flag is 0, because simple mode turns it
        // on just before saving.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comparing against the localized "not set" string catches the placeholder that
                // new alarms start with, as well as an empty path.
                if (ringtoneEnabled == 1 && (ringtonePath.equals("") || ringtonePath.equals(getBaseContext().getResources().getString(R.string.str_not_set)))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_ringtone_tune) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                } else if (natureSoundEnabled == 1 && (natureSoundPath.equals("") || natureSoundPath.equals(getBaseContext().getResources().getString(R.string.str_not_set)))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_nature_sound_selection) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                } else if ((brightlightEnabled == 1 || simpleRadio.isChecked()) && (brightlightImage.equals("") || brightlightImage.equals(getBaseContext().getResources().getString(R.string.str_not_set)))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_morning_light_image_or_screen_color) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                } else {
                    // In simple mode the radio handler's turnOffFeatures left every output off, so
                    // these clicks turn ringtone and bright light on and set their flags to 1.
                    if (simpleRadio.isChecked()) {
                        ringtoneSwitchLayout.performClick();
                        brightlightSwitchLayout.performClick();
                    }
                    // With no output enabled nothing would ring, so a toast replaces the save.
                    if ((brightlightEnabled == 0 && natureSoundEnabled == 0 && ringtoneEnabled == 0) && vibrationEnabled == 0) {
                        Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                    } else if (alwaysState == 0 && powerState == 1) {
                        // With always off and power on, a hint dialog lets the user save as is or
                        // change the setting. Change toggles the always row and does not save.
                        new AlertDialog.Builder(AlarmConfigurationActivity.this)
                                .setTitle(getResources().getString(R.string.str_please_note))
                                .setMessage(getResources().getString(R.string.str_alarm_only_tracking_hint))
                                .setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveAlarm(AlarmConfigurationActivity.this);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.str_change), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alwaysLayout.performClick();
                                    }
                                })
                                .create().show();
                    } else {
                        saveAlarm(AlarmConfigurationActivity.this);
                    }
                }
            }
        });
        // Simple mode sets difficulty 3 and remembers it in preferences unless skipPreferenceSave
        // is set. It hides every settings row and swaps Save for Next. The step-by-step flow
        // starts at the label row, which turnOffFeatures has just shown.
        simpleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnOffFeatures(AlarmConfigurationActivity.this);
                difficulty = 3;
                if (!skipPreferenceSave) {
                    preferences.edit().putString("alarm_difficulty", "simple").apply();
                } else {
                    skipPreferenceSave = false;
                }
                expertRadio.setChecked(false);
                advancedRadio.setChecked(false);
                simpleRadio.setChecked(true);
                // In simple mode the Save button appears only at the last step, where the Next
                // handler reveals it.
                saveButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                alwaysLayout.setVisibility(View.GONE);
                powerOnLayout.setVisibility(View.GONE);
                timeSettingLayout.setVisibility(View.GONE);
                bedtimeNotificationSettingLayout.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);
                sleepCycleLayout.setVisibility(View.GONE);
                triggerModeLayout.setVisibility(View.GONE);
                ringtoneSwitchLayout.setVisibility(View.GONE);
                brightlightSwitchLayout.setVisibility(View.GONE);
                natureSoundSwitchLayout.setVisibility(View.GONE);
                vibrationSwitchLayout.setVisibility(View.GONE);
            }
        });
        // Back walks the simple-mode steps in reverse: sleep cycle to label, time to sleep cycle,
        // repeat to time, tune to repeat, volume to tune, and screen to volume. Leaving the first
        // step hides Back, and leaving the last step swaps Save back to Next.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current step is found by checking which row is visible, so the order of
                // these else-if branches must match the order of the steps.
                if (sleepCycleLayout.getVisibility() == View.VISIBLE) {
                    sleepCycleLayout.setVisibility(View.GONE);
                    alarmLabelLayout.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                } else if (timeSettingLayout.getVisibility() == View.VISIBLE) {
                    timeSettingLayout.setVisibility(View.GONE);
                    sleepCycleLayout.setVisibility(View.VISIBLE);
                } else if (repeatLayout.getVisibility() == View.VISIBLE) {
                    repeatLayout.setVisibility(View.GONE);
                    timeSettingLayout.setVisibility(View.VISIBLE);
                } else if (ringtoneTuneLayout.getVisibility() == View.VISIBLE) {
                    ringtoneTuneLayout.setVisibility(View.GONE);
                    repeatLayout.setVisibility(View.VISIBLE);
                } else if (ringtoneVolumeLayout.getVisibility() == View.VISIBLE) {
                    ringtoneVolumeLayout.setVisibility(View.GONE);
                    ringtoneTuneLayout.setVisibility(View.VISIBLE);
                } else if (brightlightScreenLayout.getVisibility() == View.VISIBLE) {
                    brightlightScreenLayout.setVisibility(View.GONE);
                    ringtoneVolumeLayout.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Next moves forward through label, sleep cycle, time, repeat, ringtone tune, ringtone
        // volume and bright light screen. The tune step will not advance until a ringtone is
        // chosen, and reaching the screen step replaces Next with Save.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmLabelLayout.getVisibility() == View.VISIBLE) {
                    alarmLabelLayout.setVisibility(View.GONE);
                    sleepCycleLayout.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (sleepCycleLayout.getVisibility() == View.VISIBLE) {
                    sleepCycleLayout.setVisibility(View.GONE);
                    timeSettingLayout.setVisibility(View.VISIBLE);
                } else if (timeSettingLayout.getVisibility() == View.VISIBLE) {
                    timeSettingLayout.setVisibility(View.GONE);
                    repeatLayout.setVisibility(View.VISIBLE);
                } else if (repeatLayout.getVisibility() == View.VISIBLE) {
                    repeatLayout.setVisibility(View.GONE);
                    ringtoneTuneLayout.setVisibility(View.VISIBLE);
                } else if (ringtoneTuneLayout.getVisibility() == View.VISIBLE) {
                    // Same missing-ringtone test as the save button. It keeps the volume step from
                    // opening without a sound.
                    if (ringtonePath.equals("") || ringtonePath.equals(getBaseContext().getResources().getString(R.string.str_not_set))) {
                        Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_ringtone_tune) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                    } else {
                        ringtoneTuneLayout.setVisibility(View.GONE);
                        ringtoneVolumeLayout.setVisibility(View.VISIBLE);
                    }
                } else if (ringtoneVolumeLayout.getVisibility() == View.VISIBLE) {
                    ringtoneVolumeLayout.setVisibility(View.GONE);
                    brightlightScreenLayout.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Advanced mode sets difficulty 2 and shows the main rows with Save. It hides the
        // per-output basis rows and the trigger-mode row, and hides the nature sound switch while
        // forcing its flag to 0.
        advancedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnOffFeatures(AlarmConfigurationActivity.this);
                if (!skipPreferenceSave) {
                    preferences.edit().putString("alarm_difficulty", "advanced").apply();
                } else {
                    skipPreferenceSave = false;
                }
                difficulty = 2;
                expertRadio.setChecked(false);
                advancedRadio.setChecked(true);
                simpleRadio.setChecked(false);
                alwaysLayout.setVisibility(View.GONE);
                bedtimeNotificationSettingLayout.setVisibility(View.VISIBLE);
                triggerModeLayout.setVisibility(View.GONE);
                sleepCycleLayout.setVisibility(View.VISIBLE);
                brightlightBasisLayout.setVisibility(View.GONE);
                natureSoundBasisLayout.setVisibility(View.GONE);
                ringtoneBasisLayout.setVisibility(View.GONE);
                vibrationBasisLayout.setVisibility(View.GONE);
                // set button visibility
                saveButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                // set layout visible
                powerOnLayout.setVisibility(View.VISIBLE);
                timeSettingLayout.setVisibility(View.VISIBLE);
                repeatLayout.setVisibility(View.VISIBLE);
                // set switch layout visibility
                ringtoneSwitchLayout.setVisibility(View.VISIBLE);
                brightlightSwitchLayout.setVisibility(View.VISIBLE);
                // The nature sound row is hidden and its flag cleared at the same time, so a saved
                // advanced alarm has nature sound off.
                natureSoundSwitchLayout.setVisibility(View.GONE);
                natureSoundEnabled = 0;
                vibrationSwitchLayout.setVisibility(View.VISIBLE);
            }
        });
        // Expert mode opens only after the license check passes. Otherwise the purchase row and a
        // toast appear and the advanced handler runs instead, which also consumes
        // skipPreferenceSave.
        expertRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored license code is scaled by AppConstants.licenseFactor and tested after
                // AppUtils.checkLicense(). Access is granted for a matching code with purchased
                // set, or while the absolute time since trialStartMillis stays within the fixed
                // limit.
                int licenseCode = SleepState.getInstance().licenseCode * AppConstants.licenseFactor;
                AppUtils.checkLicense();
                if (((licenseCode == 245786442 && SleepState.getInstance().purchased) ||
                        Math.abs(System.currentTimeMillis() - SleepState.getInstance().trialStartMillis) <= 1209600000L)) {
                    // Expert mode shows all four output switches, the always row and the bedtime
                    // row, and hides the sleep-cycle row.
                    turnOffFeatures(AlarmConfigurationActivity.this);
                    // set button visibility
                    saveButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    // set layout visible
                    powerOnLayout.setVisibility(View.VISIBLE);
                    timeSettingLayout.setVisibility(View.VISIBLE);
                    repeatLayout.setVisibility(View.VISIBLE);
                    // set switch layout visible
                    ringtoneSwitchLayout.setVisibility(View.VISIBLE);
                    brightlightSwitchLayout.setVisibility(View.VISIBLE);
                    natureSoundSwitchLayout.setVisibility(View.VISIBLE);
                    vibrationSwitchLayout.setVisibility(View.VISIBLE);
                    if (!skipPreferenceSave) {
                        preferences.edit().putString("alarm_difficulty", "expert").apply();
                    } else {
                        skipPreferenceSave = false;
                    }
                    difficulty = 1;
                    expertRadio.setChecked(true);
                    simpleRadio.setChecked(false);
                    advancedRadio.setChecked(false);
                    alwaysLayout.setVisibility(View.VISIBLE);
                    bedtimeNotificationSettingLayout.setVisibility(View.VISIBLE);
                    sleepCycleLayout.setVisibility(View.GONE);
                    // Depending on basisGlobal, expert mode shows either the shared trigger-mode
                    // row or the per-output basis rows of enabled outputs.
                    updateBasisVisibility(basisGlobal);
                } else {
                    purchaseLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.purchase), Toast.LENGTH_LONG).show();
                    advancedRadio.performClick();
                }
            }
        });
        // Cancel asks for confirmation only for a new alarm with at least one output on. Editing,
        // or a new alarm with nothing enabled, closes at once without setting a result.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNewAlarm != 0 &&
                        (brightlightEnabled != 0 ||
                        natureSoundEnabled != 0 ||
                        ringtoneEnabled != 0 ||
                        vibrationEnabled != 0)) {
                    new AlertDialog.Builder(AlarmConfigurationActivity.this)
                            .setTitle(getResources().getString(R.string.str_confirmation_required))
                            .setMessage(getResources().getString(R.string.str_are_you_sure))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A confirmed cancel sets RESULT_CANCELED explicitly before
                                    // closing.
                                    AlarmConfigurationActivity.this.setResult(RESULT_CANCELED);
                                    AlarmConfigurationActivity.this.finish();
                                }
                            }).create().show();
                } else {
                    AlarmConfigurationActivity.this.finish();
                }
            }
        });
        // The pattern follows the device's 12/24-hour setting.
        if (DateFormat.is24HourFormat(getApplication())) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm aa");
        }
        // UTC matches toUtcMillis, so the formatted text is the chosen hour and minute with no
        // zone shift applied.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Edit path: every field comes from the stored alarm at alarmIndex. Only the first lookup
        // is guarded, and if it fails the activity logs the error and closes before reading
        // anything else.
        if (isNewAlarm == 0) {
            alarmIndex = getIntent().getExtras().getInt("alarmIndex");
            try {
                powerState = SleepState.getInstance().getAlarms().get(alarmIndex).getPowerState();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
            // The offsets are loaded before the alarm time because the shift computed from them
            // has to be removed from the stored time.
            alwaysState = SleepState.getInstance().getAlarms().get(alarmIndex).getAlwaysState();
            basisGlobal = SleepState.getInstance().getAlarms().get(alarmIndex).getBasisGlobal();
            alarmLabel = SleepState.getInstance().getAlarms().get(alarmIndex).getLabel();
            repeatPattern = SleepState.getInstance().getAlarms().get(alarmIndex).getRepeat();
            brightlightFadeIn = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightFadeIn();
            natureSoundFadeIn = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundFadeIn();
            vibrationFadeIn = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationFadeIn();
            ringtoneFadeIn = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneFadeIn();
            ringtoneTolerance = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneTolerance();
            ringtoneSensitivity = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneSensitivity();
            ringtoneCycles = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneCycles();
            brightlightDuration = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightDuration();
            natureSoundDuration = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundDuration();
            vibrationDuration = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationDuration();
            ringtoneDuration = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneDuration();
            vibrationTolerance = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationTolerance();
            vibrationSensitivity = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationSensitivity();
            vibrationCycles = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationCycles();
            brightlightOffset = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightOffset();
            natureSoundOffset = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundOffset();
            vibrationOffset = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationOffset();
            ringtoneOffset = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneOffset();
            natureSoundTolerance = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundTolerance();
            natureSoundSensitivity = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundSensitivity();
            natureSoundCycles = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundCycles();

            // update time shift
            updateTimeOffsets();

            // remove time shift
            alarmTimeMillis = SleepState.getInstance().getAlarms().get(alarmIndex).getAlarmTime();
            // The stored time includes the shift, so subtracting it recovers the time the user
            // picked. With an offset of 108 the shift is -120,000 ms, and a stored 06:58 becomes
            // 07:00.
            alarmTimeMillis = alarmTimeMillis - timeShiftMillis;

            bedtimeNotificationEnabled = SleepState.getInstance().getAlarms().get(alarmIndex).getBedtimeNotification();
            bedtimeFullCycles = SleepState.getInstance().getAlarms().get(alarmIndex).getBedtimeFullCycles();
            bedtimePrepTime = SleepState.getInstance().getAlarms().get(alarmIndex).getBedtimePrepTime();
            // remove time shift
            timerMillis = SleepState.getInstance().getAlarms().get(alarmIndex).getTimer();
            // A zero timer stays zero. Otherwise the shift is removed the same way, and the floor
            // below keeps the result from going negative.
            timerMillis = timerMillis - (SleepState.getInstance().getAlarms().get(alarmIndex).getTimer() == 0 ? 0 : timeShiftMillis);
            timerMillis = Math.max(0, timerMillis);

            brightlightBasis = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightBasis();
            natureSoundBasis = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundBasis();
            vibrationBasis = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationBasis();
            ringtoneBasis = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneBasis();

            brightlightTolerance = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightTolerance();
            brightlightSensitivity = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightSensitivity();
            brightlightCycles = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightCycles();
            brightlightEnabled = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightEnabled();
            natureSoundEnabled = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundEnabled();
            vibrationEnabled = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationEnabled();
            ringtoneEnabled = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneEnabled();
            brightlightImage = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightImage();
            brightlightBrightness = SleepState.getInstance().getAlarms().get(alarmIndex).getBrightlightBrightness();
            natureSoundPath = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundPath();
            natureSoundVolume = SleepState.getInstance().getAlarms().get(alarmIndex).getNatureSoundVolume();
            vibrationPulse = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationPulse();
            vibrationPause = SleepState.getInstance().getAlarms().get(alarmIndex).getVibrationPause();
            ringtonePath = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtonePath();
            ringtoneVolume = SleepState.getInstance().getAlarms().get(alarmIndex).getRingtoneVolume();

            // With a shared basis, the ringtone's values are copied to every output so all four
            // agree on screen.
            if (basisGlobal == 1) {
                applyBasis(ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles);
            }

            // On this path the fade-in labels use the localized minute and second abbreviations.
            brightlightFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(brightlightFadeIn, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(brightlightFadeIn, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));
            natureSoundFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(natureSoundFadeIn, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(natureSoundFadeIn, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));
            vibrationFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(vibrationFadeIn, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(vibrationFadeIn, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));
            ringtoneFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(ringtoneFadeIn, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(ringtoneFadeIn, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));

            // A stored duration of 0 (or 9999) shows the "not limited" string. Other values show
            // as minutes and seconds.
            brightlightDurationText.setText(brightlightDuration == 0 || brightlightDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited) : String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(brightlightDuration, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(brightlightDuration, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));
            natureSoundDurationText.setText(natureSoundDuration == 0 || natureSoundDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited) : String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(natureSoundDuration, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(natureSoundDuration, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));
            vibrationDurationText.setText(vibrationDuration == 0 || vibrationDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited) : String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(vibrationDuration, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(vibrationDuration, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));
            ringtoneDurationText.setText(ringtoneDuration == 0 || ringtoneDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited) : String.format(Locale.getDefault(), "%d %s : %d %s", splitDuration(ringtoneDuration, "not_offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(ringtoneDuration, "not_offset").second, getResources().getString(R.string.str_abbrev_sec)));

            // Same offset rule as after a picker returns: the sign comes from comparing with 120,
            // and the magnitude from splitDuration.
            brightlightOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s", brightlightOffset < 120 ? "-" : brightlightOffset == 0 ? "" : "+", splitDuration(brightlightOffset, "offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(brightlightOffset, "offset").second, getResources().getString(R.string.str_abbrev_sec)));
            natureSoundOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s", natureSoundOffset < 120 ? "-" : natureSoundOffset == 0 ? "" : "+", splitDuration(natureSoundOffset, "offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(natureSoundOffset, "offset").second, getResources().getString(R.string.str_abbrev_sec)));
            vibrationOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s", vibrationOffset < 120 ? "-" : vibrationOffset == 0 ? "" : "+", splitDuration(vibrationOffset, "offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(vibrationOffset, "offset").second, getResources().getString(R.string.str_abbrev_sec)));
            ringtoneOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s", ringtoneOffset < 120 ? "-" : ringtoneOffset == 0 ? "" : "+", splitDuration(ringtoneOffset, "offset").first, getResources().getString(R.string.str_abbrev_min), splitDuration(ringtoneOffset, "offset").second, getResources().getString(R.string.str_abbrev_sec)));

            // Raw basis keys are shown first. The setBasisText calls after both branches replace
            // them with localized names.
            brightlightBasisText.setText(brightlightBasis);
            natureSoundBasisText.setText(natureSoundBasis);
            vibrationBasisText.setText(vibrationBasis);
            ringtoneBasisText.setText(ringtoneBasis);

            // Power and always switches and texts are set from the loaded flags. These direct
            // setChecked calls do not run the row listeners.
            powerSwitch.setChecked(powerState == 1);
            powerSwitchText.setText(powerState == 1 ? R.string.switch_state_on : R.string.switch_state_off);
            alwaysSwitch.setChecked(alwaysState == 1);
            alwaysSwitchText.setText(alwaysState == 1 ? R.string.switch_state_on : R.string.switch_state_off);

            // The bedtime text includes the cycle count and prep time only when the notification
            // is on.
            bedtimeNotificationSwitch.setChecked(bedtimeNotificationEnabled == 1);
            bedtimeNotificationSwitchText.setText(bedtimeNotificationEnabled == 1 ? String.format(Locale.getDefault(), "%s (%d %s + %d %s)", getBaseContext().getResources().getString(R.string.switch_state_on),
                    bedtimeFullCycles,
                    getBaseContext().getResources().getString(R.string.str_full_sleep_cycles),
                    bedtimePrepTime,
                    getBaseContext().getResources().getString(R.string.str_full_prep_time)) :
                    getBaseContext().getResources().getString(R.string.switch_state_off));

            // Output switches are set directly from the stored flags, and the detail rows are then
            // shown or hidden to match.
            brightlightSwitch.setChecked(brightlightEnabled == 1);
            natureSoundSwitch.setChecked(natureSoundEnabled == 1);
            vibrationSwitch.setChecked(vibrationEnabled == 1);
            ringtoneSwitch.setChecked(ringtoneEnabled == 1);

            setFeatureVisibility("brightlight", brightlightEnabled == 1);
            setFeatureVisibility("naturesound", natureSoundEnabled == 1);
            setFeatureVisibility("vibration", vibrationEnabled == 1);
            setFeatureVisibility("ringtone", ringtoneEnabled == 1);

            // Only the title before the first ":::" is displayed. A value with no separator is
            // shown whole.
            brightlightText.setText(brightlightImage.split(":::", 2)[0]);
            natureSoundText.setText(natureSoundPath.split(":::", 2)[0]);
            ringtoneText.setText(ringtonePath.split(":::", 2)[0]);

            // keep the stored difficulty preference unchanged by the following click
            skipPreferenceSave = true;

            // Stored difficulty 1 reopens in expert mode. Any other value reopens in advanced
            // mode, where the sleep-cycle switch is set from whether the ringtone basis is
            // "cycle".
            if (SleepState.getInstance().getAlarms().get(alarmIndex).getDifficulty() == 1) {
                expertRadio.performClick();
            } else {
                advancedRadio.performClick();
                if (ringtoneBasis.equals("cycle")) {
                    sleepCycleSwitch.setChecked(true);
                    sleepCycleSwitchText.setText(R.string.switch_state_on);
                } else {
                    sleepCycleSwitch.setChecked(false);
                    sleepCycleSwitchText.setText(R.string.switch_state_off);
                }
            }
        } else {
            // restore the stored difficulty preference
            if (preferences.getString("alarm_difficulty", "simple").equals("expert")) {
                // A new alarm uses the remembered difficulty, which defaults to "simple". Any
                // stored value other than "expert" or "simple" selects advanced.
                expertRadio.performClick();
            } else if (preferences.getString("alarm_difficulty", "simple").equals("simple")) {
                simpleRadio.performClick();
            } else {
                advancedRadio.performClick();
            }

            // The current local hour and minute become the default alarm time and are kept for the
            // scheduler.
            Calendar calendar = Calendar.getInstance();
            currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            currentMinute = calendar.get(Calendar.MINUTE);

            // alwaysState keeps its field default of 1 for new alarms.
            alwaysSwitch.setChecked(alwaysState == 1);
            alwaysSwitchText.setText(alwaysState == 1 ? R.string.switch_state_on : R.string.switch_state_off);

            // The bedtime notification starts off. Its cycle count and prep time come from
            // preferences, defaulting to 5 and 20.
            bedtimeNotificationEnabled = 0;
            bedtimeFullCycles = preferences.getInt("bedtimeNotificationFullCycles", 5);
            bedtimePrepTime = preferences.getInt("bedtimeNotificationPrepTime", 20);
            bedtimeNotificationSwitch.setChecked(bedtimeNotificationEnabled == 1);
            bedtimeNotificationSwitchText.setText(bedtimeNotificationEnabled == 1 ? String.format(Locale.getDefault(), "%s (%d %s + %d %s)", getBaseContext().getResources().getString(R.string.switch_state_on),
                    bedtimeFullCycles,
                    getBaseContext().getResources().getString(R.string.str_full_sleep_cycles),
                    bedtimePrepTime,
                    getBaseContext().getResources().getString(R.string.str_full_prep_time)) :
                    getBaseContext().getResources().getString(R.string.switch_state_off));

            // 120 is the zero point of the 10-second offset scale, so new outputs start with no
            // shift.
            brightlightOffset = 120;
            natureSoundOffset = 120;
            vibrationOffset = 120;
            ringtoneOffset = 120;

            // Sensitivities start at 50, the same value the basis picker result falls back to.
            brightlightSensitivity = 50;
            natureSoundSensitivity = 50;
            vibrationSensitivity = 50;
            ringtoneSensitivity = 50;

            // The nature sound starts as "not set", which the save and volume checks treat as no
            // sound chosen.
            natureSoundPath = getBaseContext().getResources().getString(R.string.str_not_set);
            natureSoundText.setText(natureSoundPath.split(":::", 2)[0]);

            // set default time to current time
            alarmTimeMillis = toUtcMillis(currentHour, currentMinute);
            // The "not set" label is shown in the form and replaced with an empty string when
            // saved.
            alarmLabel = getResources().getString(R.string.str_not_set);
            repeatPattern = "one shot";

            // New fade-ins are 0 seconds, so the labels show zero minutes and zero seconds.
            brightlightFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", 0, getResources().getString(R.string.str_abbrev_min), 0, getResources().getString(R.string.str_abbrev_sec)));
            natureSoundFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", 0, getResources().getString(R.string.str_abbrev_min), 0, getResources().getString(R.string.str_abbrev_sec)));
            vibrationFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", 0, getResources().getString(R.string.str_abbrev_min), 0, getResources().getString(R.string.str_abbrev_sec)));
            ringtoneFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", 0, getResources().getString(R.string.str_abbrev_min), 0, getResources().getString(R.string.str_abbrev_sec)));

            // New vibrations default to a 1-second pulse and a 5-second pause.
            vibrationPulse = 1;
            vibrationPause = 5;
        }

        // The title shows the latest ring time when an enabled output uses a basis other than
        // "exact". It also does so when the basis is shared, some basis is not exact and no output
        // is on. Otherwise it shows the exact ring time. For example, ringtone on with "smart"
        // gives the latest label, and all outputs on with "exact" give the exact label.
        if ((basisGlobal == 1 && (!brightlightBasis.equals("exact") ||
                !natureSoundBasis.equals("exact") ||
                !ringtoneBasis.equals("exact") ||
                !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() &&
                !natureSoundSwitch.isChecked() &&
                !ringtoneSwitch.isChecked() &&
                !vibrationSwitch.isChecked())) ||
                (brightlightSwitch.isChecked() && !brightlightBasis.equals("exact")) ||
                (ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact")) ||
                (natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact")) ||
                (vibrationSwitch.isChecked() && !vibrationBasis.equals("exact"))) {
            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
        } else {
            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
        }
        // Volume, vibration and brightness labels are set here for both paths, from loaded values
        // or field defaults.
        ringtoneVolumeText.setText(String.format(Locale.getDefault(), "%d%%", ringtoneVolume));
        vibrationText.setText(String.format(Locale.getDefault(), "%d %s", vibrationPulse, getResources().getString(R.string.str_abbrev_sec)));
        vibrationIntensityText.setText(String.format(Locale.getDefault(), "%d %s", vibrationPause, getResources().getString(R.string.str_abbrev_sec)));
        natureSoundVolumeText.setText(String.format(Locale.getDefault(), "%d%%", natureSoundVolume));
        brightlightBrightnessText.setText(String.format(Locale.getDefault(), "%d%%", brightlightBrightness));

        // A timer of 0 shows the clock time. Otherwise the same hour and minute split as after the
        // time picker is used.
        if (timerMillis == 0) {
            timeText.setText(timeFormat.format(alarmTimeMillis));
        } else {
            timeText.setText(String.format(Locale.getDefault(), "%d h : %d min", timerMillis / (60 * 60 * 1000), (timerMillis / (60 * 1000)) % 60));
        }

        // formatRepeat turns "one shot" into the localized one-shot text for new alarms.
        labelText.setText(alarmLabel);
        repeatText.setText(formatRepeat(getBaseContext(), repeatPattern));

        // Replaces the raw keys with localized names. An unknown key leaves whatever text is
        // already there.
        setBasisText(ringtoneBasisText, ringtoneBasis);
        setBasisText(brightlightBasisText, brightlightBasis);
        setBasisText(vibrationBasisText, vibrationBasis);
        setBasisText(natureSoundBasisText, natureSoundBasis);

        // Each picker listener sends the current values and a request code that onActivityResult
        // reads back.
        timeSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same time-picker activity serves both the time row (tab "time", code 2) and
                // the bedtime row (tab "notification", code 4). Both get the full set of time and
                // bedtime values.
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmTimePicker.class);
                dialogIntent.putExtra("timestamp", alarmTimeMillis);
                dialogIntent.putExtra("timer", timerMillis);
                dialogIntent.putExtra("bedtimeNotification", bedtimeNotificationEnabled);
                dialogIntent.putExtra("bedtimeNotificationFullCycles", bedtimeFullCycles);
                dialogIntent.putExtra("bedtimeNotificationPrepTime", bedtimePrepTime);
                dialogIntent.putExtra("tab", "time");
                startActivityForResult(dialogIntent, 2);
            }
        });

        bedtimeNotificationEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmTimePicker.class);
                dialogIntent.putExtra("bedtimeNotification", bedtimeNotificationEnabled);
                dialogIntent.putExtra("bedtimeNotificationFullCycles", bedtimeFullCycles);
                dialogIntent.putExtra("bedtimeNotificationPrepTime", bedtimePrepTime);
                dialogIntent.putExtra("timestamp", alarmTimeMillis);
                dialogIntent.putExtra("timer", timerMillis);
                dialogIntent.putExtra("tab", "notification");
                startActivityForResult(dialogIntent, 4);
            }
        });

        // The label dialog starts from the current label, including the "not set" placeholder.
        alarmLabelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmLabel.class);
                dialogIntent.putExtra("label", alarmLabel);
                startActivityForResult(dialogIntent, 1);
            }
        });

        // The repeat dialog gets the raw rule string, not the formatted text.
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmRepeat.class);
                dialogIntent.putExtra("repeat", repeatPattern);
                startActivityForResult(dialogIntent, 3);
            }
        });

        // The power row flips the switch, flag and text together. The power flag is checked
        // together with the always flag when saving.
        powerOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!powerSwitch.isChecked()) {
                    powerSwitch.setChecked(true);
                    powerState = 1;
                    powerSwitchText.setText(R.string.switch_state_on);
                } else {
                    powerSwitch.setChecked(false);
                    powerState = 0;
                    powerSwitchText.setText(R.string.switch_state_off);
                }
            }
        });

        // The always row is also clicked from the save hint dialog's change button.
        alwaysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alwaysSwitch.isChecked()) {
                    alwaysSwitch.setChecked(true);
                    alwaysState = 1;
                    alwaysSwitchText.setText(R.string.switch_state_on);
                } else {
                    alwaysSwitch.setChecked(false);
                    alwaysState = 0;
                    alwaysSwitchText.setText(R.string.switch_state_off);
                }
            }
        });

        // Turning the bedtime notification on here shows the current cycles and prep time in the
        // text. Editing those values goes through the time picker's notification tab instead.
        bedtimeNotificationSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!bedtimeNotificationSwitch.isChecked()) {
                    bedtimeNotificationSwitch.setChecked(true);
                    bedtimeNotificationEnabled = 1;
                    bedtimeNotificationSwitchText.setText(String.format(Locale.getDefault(), "%s (%d %s + %d %s)", getBaseContext().getResources().getString(R.string.switch_state_on),
                            bedtimeFullCycles,
                            getBaseContext().getResources().getString(R.string.str_full_sleep_cycles),
                            bedtimePrepTime,
                            getBaseContext().getResources().getString(R.string.str_full_prep_time)));
                } else {
                    bedtimeNotificationSwitch.setChecked(false);
                    bedtimeNotificationEnabled = 0;
                    bedtimeNotificationSwitchText.setText(R.string.switch_state_off);
                }
            }
        });

        // The trigger-mode row sends bright light's basis values as the shared ones, since
        // applyBasis keeps all outputs equal while the basis is shared.
        triggerModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                dialogIntent.putExtra("basis", brightlightBasis);
                dialogIntent.putExtra("tolerance", brightlightTolerance);
                dialogIntent.putExtra("sensitivity", brightlightSensitivity);
                dialogIntent.putExtra("cycles", brightlightCycles);
                dialogIntent.putExtra("basis_global", basisGlobal);
                startActivityForResult(dialogIntent, 56);
            }
        });

        // The bright light switch text is set inside setFeatureVisibility rather than here.
        brightlightSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!brightlightSwitch.isChecked()) {
                    brightlightSwitch.setChecked(true);
                    brightlightEnabled = 1;
                    setFeatureVisibility("brightlight", true);
                } else {
                    brightlightSwitch.setChecked(false);
                    brightlightEnabled = 0;
                    setFeatureVisibility("brightlight", false);
                }
            }
        });

        // The picker activity is shared with the nature sound and ringtone choices and is told
        // which one by "type": "image", "sound" or "music".
        brightlightScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, PlayListImageSoundActivity.class);
                dialogIntent.putExtra("type", "image");
                startActivityForResult(dialogIntent, 11);
            }
        });

        brightlightBrightnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmVolumeBrightness.class);
                dialogIntent.putExtra("brightness", brightlightBrightness);
                startActivityForResult(dialogIntent, 12);
            }
        });

        // The nature sound switch row is hidden in advanced and simple modes, so this toggle is
        // reachable only in expert mode.
        natureSoundSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!natureSoundSwitch.isChecked()) {
                    natureSoundSwitch.setChecked(true);
                    natureSoundEnabled = 1;
                    natureSoundSwitchText.setText(R.string.switch_state_on);
                    setFeatureVisibility("naturesound", true);
                } else {
                    natureSoundSwitch.setChecked(false);
                    natureSoundEnabled = 0;
                    natureSoundSwitchText.setText(R.string.switch_state_off);
                    setFeatureVisibility("naturesound", false);
                }
            }
        });

        natureSoundSelectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, PlayListImageSoundActivity.class);
                dialogIntent.putExtra("type", "sound");
                startActivityForResult(dialogIntent, 21);
            }
        });

        vibrationSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!vibrationSwitch.isChecked()) {
                    vibrationSwitch.setChecked(true);
                    vibrationEnabled = 1;
                    vibrationSwitchText.setText(R.string.switch_state_on);
                    setFeatureVisibility("vibration", true);
                } else {
                    vibrationSwitch.setChecked(false);
                    vibrationEnabled = 0;
                    vibrationSwitchText.setText(R.string.switch_state_off);
                    setFeatureVisibility("vibration", false);
                }
            }
        });

        // Pulse and pause use the same time picker as fade-in, duration and offset, with types
        // "vibration_pulse" and "vibration_pause".
        vibrationSchemeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "vibration_pulse");
                dialogIntent.putExtra("time", vibrationPulse);
                startActivityForResult(dialogIntent, 31);
            }
        });

        vibrationIntensityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "vibration_pause");
                dialogIntent.putExtra("time", vibrationPause);
                startActivityForResult(dialogIntent, 32);
            }
        });

        ringtoneSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ringtoneSwitch.isChecked()) {
                    ringtoneSwitch.setChecked(true);
                    ringtoneEnabled = 1;
                    ringtoneSwitchText.setText(R.string.switch_state_on);
                    setFeatureVisibility("ringtone", true);
                } else {
                    ringtoneSwitch.setChecked(false);
                    ringtoneEnabled = 0;
                    ringtoneSwitchText.setText(R.string.switch_state_off);
                    setFeatureVisibility("ringtone", false);
                }
            }
        });

        ringtoneTuneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, PlayListImageSoundActivity.class);
                dialogIntent.putExtra("type", "music");
                startActivityForResult(dialogIntent, 41);
            }
        });

        // The volume dialog receives the chosen path along with the volume. Without a chosen
        // ringtone only a toast is shown.
        ringtoneVolumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ringtonePath.equals("") || ringtonePath.equals(getBaseContext().getResources().getString(R.string.str_not_set))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_ringtone_tune) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                } else {
                    Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmVolumeBrightness.class);
                    dialogIntent.putExtra("volume", ringtoneVolume);
                    dialogIntent.putExtra("type", "ringtone");
                    dialogIntent.putExtra("path", ringtonePath);
                    startActivityForResult(dialogIntent, 42);
                }
            }
        });

        // Same guard for nature sound: the dialog opens only once a sound is chosen.
        natureSoundVolumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (natureSoundPath.equals("") || natureSoundPath.equals(getBaseContext().getResources().getString(R.string.str_not_set))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_nature_sound_selection) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                } else {
                    Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmVolumeBrightness.class);
                    dialogIntent.putExtra("volume", natureSoundVolume);
                    dialogIntent.putExtra("type", "naturesound");
                    dialogIntent.putExtra("path", natureSoundPath);
                    startActivityForResult(dialogIntent, 22);
                }
            }
        });

        // Fade-in pickers use type "fade_in", get the current seconds and return under request
        // code 13, 23, 33 or 43.
        brightlightFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "fade_in");
                dialogIntent.putExtra("time", brightlightFadeIn);
                startActivityForResult(dialogIntent, 13);
            }
        });

        natureSoundFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "fade_in");
                dialogIntent.putExtra("time", natureSoundFadeIn);
                startActivityForResult(dialogIntent, 23);
            }
        });

        vibrationFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "fade_in");
                dialogIntent.putExtra("time", vibrationFadeIn);
                startActivityForResult(dialogIntent, 33);
            }
        });

        ringtoneFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "fade_in");
                dialogIntent.putExtra("time", ringtoneFadeIn);
                startActivityForResult(dialogIntent, 43);
            }
        });

        // Duration pickers use type "duration". The value 0 means not limited.
        brightlightDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "duration");
                dialogIntent.putExtra("time", brightlightDuration);
                startActivityForResult(dialogIntent, 14);
            }
        });

        natureSoundDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "duration");
                dialogIntent.putExtra("time", natureSoundDuration);
                startActivityForResult(dialogIntent, 24);
            }
        });

        vibrationDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "duration");
                dialogIntent.putExtra("time", vibrationDuration);
                startActivityForResult(dialogIntent, 34);
            }
        });

        ringtoneDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "duration");
                dialogIntent.putExtra("time", ringtoneDuration);
                startActivityForResult(dialogIntent, 44);
            }
        });

        // Offset pickers receive the raw step value around 120, not seconds, and return under code
        // 15, 25, 35 or 45.
        brightlightOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "offset");
                dialogIntent.putExtra("time", brightlightOffset);
                startActivityForResult(dialogIntent, 15);
            }
        });

        natureSoundOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "offset");
                dialogIntent.putExtra("time", natureSoundOffset);
                startActivityForResult(dialogIntent, 25);
            }
        });

        vibrationOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "offset");
                dialogIntent.putExtra("time", vibrationOffset);
                startActivityForResult(dialogIntent, 35);
            }
        });

        ringtoneOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                dialogIntent.putExtra("type", "offset");
                dialogIntent.putExtra("time", ringtoneOffset);
                startActivityForResult(dialogIntent, 45);
            }
        });

        // Per-output basis pickers also send basis_global, so the dialog can switch the alarm
        // between shared and per-output mode.
        brightlightBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                dialogIntent.putExtra("basis", brightlightBasis);
                dialogIntent.putExtra("tolerance", brightlightTolerance);
                dialogIntent.putExtra("sensitivity", brightlightSensitivity);
                dialogIntent.putExtra("cycles", brightlightCycles);
                dialogIntent.putExtra("basis_global", basisGlobal);
                startActivityForResult(dialogIntent, 16);
            }
        });

        natureSoundBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                dialogIntent.putExtra("basis", natureSoundBasis);
                dialogIntent.putExtra("tolerance", natureSoundTolerance);
                dialogIntent.putExtra("sensitivity", natureSoundSensitivity);
                dialogIntent.putExtra("cycles", natureSoundCycles);
                dialogIntent.putExtra("basis_global", basisGlobal);
                startActivityForResult(dialogIntent, 26);
            }
        });

        vibrationBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                dialogIntent.putExtra("basis", vibrationBasis);
                dialogIntent.putExtra("tolerance", vibrationTolerance);
                dialogIntent.putExtra("sensitivity", vibrationSensitivity);
                dialogIntent.putExtra("cycles", vibrationCycles);
                dialogIntent.putExtra("basis_global", basisGlobal);
                startActivityForResult(dialogIntent, 36);
            }
        });

        ringtoneBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialogIntent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                dialogIntent.putExtra("basis", ringtoneBasis);
                dialogIntent.putExtra("tolerance", ringtoneTolerance);
                dialogIntent.putExtra("sensitivity", ringtoneSensitivity);
                dialogIntent.putExtra("cycles", ringtoneCycles);
                dialogIntent.putExtra("basis_global", basisGlobal);
                startActivityForResult(dialogIntent, 46);
            }
        });

        // Sets the basis-row visibility once more for the final basisGlobal and enabled flags,
        // after the radio handler and the loading above.
        updateBasisVisibility(basisGlobal);
    }

    /**
     * Finds the earliest output offset relative to 120 and turns it into a shift of 10,000 ms per
     * step. All four offsets count whether or not their output is enabled. For example, offsets
     * 120, 120, 108 and 126 give 0, 0, -12 and 6; the minimum is -12, so timeShiftMillis becomes
     * -120,000.
     */
    public final void updateTimeOffsets() {
        List<Integer> alarmTimeOffsets = new ArrayList<>();
        alarmTimeOffsets.add(brightlightOffset - 120);
        alarmTimeOffsets.add(natureSoundOffset - 120);
        alarmTimeOffsets.add(ringtoneOffset - 120);
        alarmTimeOffsets.add(vibrationOffset - 120);
        // Only a negative minimum shifts the alarm; any other minimum sets the field back to no
        // shift.
        int earliestOffset = Collections.min(alarmTimeOffsets);
        timeShiftMillis = earliestOffset < 0 ? earliestOffset * 10000 : 0;
    }

    /**
     * Splits a stored time into minutes and seconds. Plain values are already seconds, so 150
     * gives (2, 30). For "offset", the value is first turned into signed seconds, (time - 120) *
     * 10, and both parts are returned as magnitudes because callers add the sign. For example, 105
     * gives -150 seconds, so (2, 30).
     */
    public final Pair<Integer, Integer> splitDuration(int time, String type) {
        int seconds, minutes;
        if (type.equals("offset")) {
            time = (time - 120) * 10;
            seconds = time % 60;
            minutes = time / 60;
            // Java's / and % keep the sign of the dividend, so a negative offset gives negative
            // parts, and abs turns them into magnitudes.
            if (minutes < 0 || seconds < 0) {
                seconds = Math.abs(seconds);
                minutes = Math.abs(minutes);
            }
        } else {
            // Any type other than "offset" is treated as plain seconds.
            seconds = time % 60;
            minutes = time / 60;
        }
        return new Pair<>(minutes, seconds);
    }

    /**
     * Maps the four basis keys to localized labels. Any other key leaves the text unchanged.
     */
    public final void setBasisText(TextView textView, String basis) {
        switch (basis) {
            case "cycle":
                textView.setText(R.string.new_alarm_basis_cycle_completion);
                break;
            case "smart":
                textView.setText(R.string.new_alarm_basis_smart_alarm);
                break;
            case "exact":
                textView.setText(R.string.new_alarm_basis_exact_time);
                break;
            case "rem":
                textView.setText(R.string.new_alarm_basis_rem_onset);
                break;
        }
    }

    /**
     * Shows or hides the five detail rows of one output and sets its on/off text. The basis row is
     * shown only when basisGlobal is 0, but it is always hidden when the output is turned off. An
     * unknown feature name does nothing.
     */
    public final void setFeatureVisibility(String feature, boolean enabled) {
        // show advanced feature buttons for turned on features only
        switch (feature) {
            case "brightlight":
                if (enabled) {
                    brightlightScreenLayout.setVisibility(View.VISIBLE);
                    brightlightBrightnessLayout.setVisibility(View.VISIBLE);
                    brightlightFadeInLayout.setVisibility(View.VISIBLE);
                    brightlightDurationLayout.setVisibility(View.VISIBLE);
                    brightlightOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        brightlightBasisLayout.setVisibility(View.VISIBLE);
                    }
                    brightlightSwitchText.setText(R.string.switch_state_on);
                } else {
                    brightlightScreenLayout.setVisibility(View.GONE);
                    brightlightBrightnessLayout.setVisibility(View.GONE);
                    brightlightFadeInLayout.setVisibility(View.GONE);
                    brightlightDurationLayout.setVisibility(View.GONE);
                    brightlightOffsetLayout.setVisibility(View.GONE);
                    brightlightBasisLayout.setVisibility(View.GONE);
                    brightlightSwitchText.setText(R.string.switch_state_off);
                }
                break;
            case "naturesound":
                if (enabled) {
                    natureSoundSelectionLayout.setVisibility(View.VISIBLE);
                    natureSoundVolumeLayout.setVisibility(View.VISIBLE);
                    natureSoundFadeInLayout.setVisibility(View.VISIBLE);
                    natureSoundDurationLayout.setVisibility(View.VISIBLE);
                    natureSoundOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        natureSoundBasisLayout.setVisibility(View.VISIBLE);
                    }
                    natureSoundSwitchText.setText(R.string.switch_state_on);
                } else {
                    natureSoundSelectionLayout.setVisibility(View.GONE);
                    natureSoundVolumeLayout.setVisibility(View.GONE);
                    natureSoundFadeInLayout.setVisibility(View.GONE);
                    natureSoundDurationLayout.setVisibility(View.GONE);
                    natureSoundOffsetLayout.setVisibility(View.GONE);
                    natureSoundBasisLayout.setVisibility(View.GONE);
                    natureSoundSwitchText.setText(R.string.switch_state_off);
                }
                break;
            case "vibration":
                if (enabled) {
                    vibrationSchemeLayout.setVisibility(View.VISIBLE);
                    vibrationIntensityLayout.setVisibility(View.VISIBLE);
                    vibrationFadeInLayout.setVisibility(View.VISIBLE);
                    vibrationDurationLayout.setVisibility(View.VISIBLE);
                    vibrationOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        vibrationBasisLayout.setVisibility(View.VISIBLE);
                    }
                    vibrationSwitchText.setText(R.string.switch_state_on);
                } else {
                    vibrationSchemeLayout.setVisibility(View.GONE);
                    vibrationIntensityLayout.setVisibility(View.GONE);
                    vibrationFadeInLayout.setVisibility(View.GONE);
                    vibrationDurationLayout.setVisibility(View.GONE);
                    vibrationOffsetLayout.setVisibility(View.GONE);
                    vibrationBasisLayout.setVisibility(View.GONE);
                    vibrationSwitchText.setText(R.string.switch_state_off);
                }
                break;
            case "ringtone":
                if (enabled) {
                    ringtoneTuneLayout.setVisibility(View.VISIBLE);
                    ringtoneVolumeLayout.setVisibility(View.VISIBLE);
                    ringtoneFadeInLayout.setVisibility(View.VISIBLE);
                    ringtoneDurationLayout.setVisibility(View.VISIBLE);
                    ringtoneOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        ringtoneBasisLayout.setVisibility(View.VISIBLE);
                    }
                    ringtoneSwitchText.setText(R.string.switch_state_on);
                } else {
                    ringtoneTuneLayout.setVisibility(View.GONE);
                    ringtoneVolumeLayout.setVisibility(View.GONE);
                    ringtoneFadeInLayout.setVisibility(View.GONE);
                    ringtoneDurationLayout.setVisibility(View.GONE);
                    ringtoneOffsetLayout.setVisibility(View.GONE);
                    ringtoneBasisLayout.setVisibility(View.GONE);
                    ringtoneSwitchText.setText(R.string.switch_state_off);
                }
                break;
        }
    }

    /**
     * Builds the display text for a repeat rule. "one shot" takes priority and can add an
     * auto-delete note. Otherwise "every day" or a list of days is used, followed by an odd or
     * even week note. When no day token matches, the method returns the "not set" text early,
     * without a week note.
     */
    public static String formatRepeat(Context context, String repeatPattern) {
        String repeatPatternTitle = "";
        if (repeatPattern.contains("one shot")) {
            boolean autoDelete = repeatPattern.contains("auto delete");
            repeatPatternTitle += String.format("%s%s",
                    context.getResources().getString(R.string.new_alarm_repeat_one_shot),
                    autoDelete ? String.format(", %s", context.getResources().getString(R.string.str_alarm_auto_delete)) : "");
        } else {
            if (repeatPattern.contains("every day")) {
                repeatPatternTitle = context.getResources().getString(R.string.new_alarm_every_day);
            } else {
                // Each ", " is two characters, so half the length difference counts the
                // separators. "Mo, We, Fr" loses 4 characters, which gives 2.
                int separatorCount = (repeatPattern.length() - repeatPattern.replace(", ", "").length()) / 2;
                // plural is true only when there is no separator, meaning a single day. That day
                // is then written in full, with "s" appended for English or German. Two or more
                // days use the first two letters of each localized name.
                boolean plural = separatorCount > 0 ? false : true;
                // The language comes from the system resources' locale, not from the passed
                // context, and only its first two letters are compared.
                String language = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2);
                boolean isEnOrDe = language.equals("en") || language.equals("de");
                // Day tokens are matched as substrings in a fixed Monday-to-Sunday order, so the
                // output order does not depend on their order in the pattern.
                if (repeatPattern.contains("Mo")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_monday), "s") : context.getString(R.string.str_monday)) : context.getString(R.string.str_monday).substring(0, 2)) + ", ";
                }
                if (repeatPattern.contains("Tu")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_tuesday), "s") : context.getString(R.string.str_tuesday)) : context.getString(R.string.str_tuesday).substring(0, 2)) + ", ";
                }
                if (repeatPattern.contains("We")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_wednesday), "s") : context.getString(R.string.str_wednesday)) : context.getString(R.string.str_wednesday).substring(0, 2)) + ", ";
                }
                if (repeatPattern.contains("Th")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_thursday), "s") : context.getString(R.string.str_thursday)) : context.getString(R.string.str_thursday).substring(0, 2)) + ", ";
                }
                if (repeatPattern.contains("Fr")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_friday), "s") : context.getString(R.string.str_friday)) : context.getString(R.string.str_friday).substring(0, 2)) + ", ";
                }
                if (repeatPattern.contains("Sa")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_saturday), "s") : context.getString(R.string.str_saturday)) : context.getString(R.string.str_saturday).substring(0, 2)) + ", ";
                }
                if (repeatPattern.contains("Su")) {
                    repeatPatternTitle += (plural ? (isEnOrDe ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_sunday), "s") : context.getString(R.string.str_sunday)) : context.getString(R.string.str_sunday).substring(0, 2)) + ", ";
                }

                if (repeatPatternTitle.length() == 0) {
                    return context.getResources().getString(R.string.str_not_set);
                } else {
                    // Removes the trailing ", " left after the last day.
                    repeatPatternTitle = repeatPatternTitle.substring(0, repeatPatternTitle.length() - 2);
                }
            }
            // The week note follows both "every day" and a day list. "odd" is tested first.
            if (repeatPattern.contains("odd")) {
                repeatPatternTitle += " (" + context.getResources().getString(R.string.str_every_other_week_odd) + ")";
            } else if (repeatPattern.contains("even")) {
                repeatPatternTitle += " (" + context.getResources().getString(R.string.str_every_other_week_even) + ")";
            }
        }
        return repeatPatternTitle;
    }

    /**
     * Copies one basis, with its tolerance, sensitivity and cycles, to all four outputs and their
     * labels, including the trigger-mode text. It then switches to the shared-basis layout. It
     * does not change the basisGlobal field; callers set that.
     */
    public final void applyBasis(String basis, int tolerance, int sensitivity, String cycles) {
        brightlightBasis = basis;
        natureSoundBasis = basis;
        ringtoneBasis = basis;
        vibrationBasis = basis;

        setBasisText(brightlightBasisText, basis);
        setBasisText(natureSoundBasisText, basis);
        setBasisText(ringtoneBasisText, basis);
        setBasisText(vibrationBasisText, basis);
        setBasisText(triggerModeText, basis);

        brightlightTolerance = tolerance;
        natureSoundTolerance = tolerance;
        ringtoneTolerance = tolerance;
        vibrationTolerance = tolerance;

        brightlightSensitivity = sensitivity;
        natureSoundSensitivity = sensitivity;
        ringtoneSensitivity = sensitivity;
        vibrationSensitivity = sensitivity;

        brightlightCycles = cycles;
        natureSoundCycles = cycles;
        ringtoneCycles = cycles;
        vibrationCycles = cycles;

        // Passing 1 hides the per-output basis rows whatever the basisGlobal field holds.
        updateBasisVisibility(1);
    }

    /**
     * Shows either the single trigger-mode row or the per-output basis rows. The parameter
     * decides, not the field of the same name. In shared mode outside expert difficulty, the
     * trigger row's visibility is left as it was.
     */
    public final void updateBasisVisibility(int basisGlobal) {
        if (basisGlobal != 0) {
            if (difficulty == 1) {
                triggerModeLayout.setVisibility(View.VISIBLE);
            }
            brightlightBasisLayout.setVisibility(View.GONE);
            natureSoundBasisLayout.setVisibility(View.GONE);
            ringtoneBasisLayout.setVisibility(View.GONE);
            vibrationBasisLayout.setVisibility(View.GONE);
        } else {
            // Per-output mode shows basis rows only for enabled outputs and leaves disabled ones
            // as they are.
            triggerModeLayout.setVisibility(View.GONE);
            if (brightlightEnabled == 1) {
                brightlightBasisLayout.setVisibility(View.VISIBLE);
            }
            if (natureSoundEnabled == 1) {
                natureSoundBasisLayout.setVisibility(View.VISIBLE);
            }
            if (ringtoneEnabled == 1) {
                ringtoneBasisLayout.setVisibility(View.VISIBLE);
            }
            if (vibrationEnabled == 1) {
                vibrationBasisLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns every output off by clicking the switch rows of checked switches, so flags, texts and
     * detail rows update through the normal listeners. It also shows the label row that the
     * simple-mode steps start from.
     */
    public static void turnOffFeatures(AlarmConfigurationActivity alarmAddActivity) {
        // show alarm label setting
        alarmAddActivity.alarmLabelLayout.setVisibility(View.VISIBLE);
        // turn off feature switches
        if (alarmAddActivity.ringtoneSwitch.isChecked()) {
            alarmAddActivity.ringtoneSwitchLayout.performClick();
        }
        if (alarmAddActivity.brightlightSwitch.isChecked()) {
            alarmAddActivity.brightlightSwitchLayout.performClick();
        }
        if (alarmAddActivity.natureSoundSwitch.isChecked()) {
            alarmAddActivity.natureSoundSwitchLayout.performClick();
        }
        if (alarmAddActivity.vibrationSwitch.isChecked()) {
            alarmAddActivity.vibrationSwitchLayout.performClick();
        }
    }

    /**
     * Finishes and stores the alarm. Non-expert modes force a shared basis, and simple mode also
     * forces fixed output values. A new alarm is scheduled and an existing one rescheduled by id.
     * SleepState is then persisted, and the activity returns RESULT_OK and closes.
     */
    public static void saveAlarm(AlarmConfigurationActivity alarmAddActivity) {
        // Only expert mode keeps the per-output bases and the always flag exactly as edited.
        if (alarmAddActivity.difficulty != 1) {
            // Use global output basis for features
            alarmAddActivity.basisGlobal = 1;
            if (alarmAddActivity.sleepCycleSwitch.isChecked()) {
                // sleep cycle on: all outputs use the cycle basis
                alarmAddActivity.ringtoneBasis = "cycle";
                alarmAddActivity.natureSoundBasis = "cycle";
                alarmAddActivity.brightlightBasis = "cycle";
                alarmAddActivity.vibrationBasis = "cycle";
                // Sleep-cycle mode uses tolerance 18 and cycles "Last, " for every output through
                // applyBasis. The current ringtone sensitivity is kept.
                alarmAddActivity.ringtoneTolerance = 18;
                alarmAddActivity.ringtoneCycles = "Last, ";
                alarmAddActivity.applyBasis(alarmAddActivity.ringtoneBasis, alarmAddActivity.ringtoneTolerance, alarmAddActivity.ringtoneSensitivity, alarmAddActivity.ringtoneCycles);
            } else {
                // Without sleep cycle, all four outputs get the "exact" basis.
                alarmAddActivity.ringtoneBasis = "exact";
                alarmAddActivity.natureSoundBasis = "exact";
                alarmAddActivity.brightlightBasis = "exact";
                alarmAddActivity.vibrationBasis = "exact";
            }
            // turn on always enabled
            alarmAddActivity.alwaysState = 1;
            // Simple mode overrides the outputs with fixed values: ringtone and bright light on
            // with a 60 s fade-in, unlimited duration (0) and no offset (120), and everything else
            // off. The time shift is then worked out again from the offsets.
            if (alarmAddActivity.difficulty == 3) {
                alarmAddActivity.ringtoneEnabled = 1;
                alarmAddActivity.ringtoneFadeIn = 60;
                alarmAddActivity.ringtoneDuration = 0;
                alarmAddActivity.ringtoneOffset = 120;
                alarmAddActivity.brightlightEnabled = 1;
                alarmAddActivity.brightlightBrightness = 100;
                alarmAddActivity.brightlightFadeIn = 60;
                alarmAddActivity.brightlightDuration = 0;
                alarmAddActivity.brightlightOffset = 120;
                alarmAddActivity.vibrationEnabled = 0;
                alarmAddActivity.bedtimeNotificationEnabled = 0;
                alarmAddActivity.natureSoundEnabled = 0;
                // Ringtone and bright light are back at 120 here, so only the other two stored
                // offsets can still produce a shift. For a new alarm all four are 120, which gives
                // 0.
                alarmAddActivity.updateTimeOffsets();
            }
        }

        // Both branches build the same arguments. Only the call differs: schedule for a new alarm,
        // reschedule with the stored id for an existing one.
        if (alarmAddActivity.isNewAlarm == 1) {
            AlarmScheduler scheduler = AlarmScheduler.forActivity(alarmAddActivity);
            // The "not set" placeholder is stored as an empty label.
            String alarmLabel = alarmAddActivity.alarmLabel.equals(alarmAddActivity.getResources().getString(R.string.str_not_set)) ? "" : alarmAddActivity.alarmLabel;
            // Adds the shift, then subtracts the zone offset at the current moment to turn the
            // UTC-based time of day into a real instant. For example, in UTC+2 a picked 07:00 with
            // a -120,000 ms shift becomes 06:58 minus 2 hours, which is 04:58 UTC, or 06:58 local
            // time.
            long alarmTimestamp = alarmAddActivity.alarmTimeMillis + alarmAddActivity.timeShiftMillis - TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // The shifted time without zone conversion is passed as well, in the same UTC-based
            // form used in the edit path.
            long shiftedAlarmTimeMillis = alarmAddActivity.alarmTimeMillis + alarmAddActivity.timeShiftMillis;
            // The timer gets the shift added and is floored at 0, so a 600,000 ms timer with a
            // -120,000 shift becomes 480,000.
            scheduler.schedule(alarmLabel, alarmTimestamp,
                    shiftedAlarmTimeMillis,
                    alarmAddActivity.bedtimeNotificationEnabled,
                    alarmAddActivity.bedtimeFullCycles,
                    alarmAddActivity.bedtimePrepTime,
                    alarmAddActivity.currentHour,
                    alarmAddActivity.currentMinute,
                    Math.max(0, alarmAddActivity.timerMillis + alarmAddActivity.timeShiftMillis),
                    alarmAddActivity.repeatPattern,
                    alarmAddActivity.powerState,
                    alarmAddActivity.alwaysState,
                    alarmAddActivity.basisGlobal,
                    alarmAddActivity.brightlightEnabled,
                    alarmAddActivity.brightlightImage,
                    alarmAddActivity.brightlightBrightness,
                    alarmAddActivity.brightlightFadeIn,
                    alarmAddActivity.brightlightDuration,
                    alarmAddActivity.brightlightOffset,
                    alarmAddActivity.brightlightBasis,
                    alarmAddActivity.brightlightTolerance,
                    alarmAddActivity.brightlightSensitivity,
                    alarmAddActivity.brightlightCycles,
                    alarmAddActivity.natureSoundEnabled,
                    alarmAddActivity.natureSoundPath,
                    alarmAddActivity.natureSoundVolume,
                    alarmAddActivity.natureSoundFadeIn,
                    alarmAddActivity.natureSoundDuration,
                    alarmAddActivity.natureSoundOffset,
                    alarmAddActivity.natureSoundBasis,
                    alarmAddActivity.natureSoundTolerance,
                    alarmAddActivity.natureSoundSensitivity,
                    alarmAddActivity.natureSoundCycles,
                    alarmAddActivity.vibrationEnabled,
                    alarmAddActivity.vibrationPulse,
                    alarmAddActivity.vibrationPause,
                    alarmAddActivity.vibrationFadeIn,
                    alarmAddActivity.vibrationDuration,
                    alarmAddActivity.vibrationOffset,
                    alarmAddActivity.vibrationBasis,
                    alarmAddActivity.vibrationTolerance,
                    alarmAddActivity.vibrationSensitivity,
                    alarmAddActivity.vibrationCycles,
                    alarmAddActivity.ringtoneEnabled,
                    alarmAddActivity.ringtonePath,
                    alarmAddActivity.ringtoneVolume,
                    alarmAddActivity.ringtoneFadeIn,
                    alarmAddActivity.ringtoneDuration,
                    alarmAddActivity.ringtoneOffset,
                    alarmAddActivity.ringtoneBasis,
                    alarmAddActivity.ringtoneTolerance,
                    alarmAddActivity.ringtoneSensitivity,
                    alarmAddActivity.ringtoneCycles,
                    alarmAddActivity.difficulty);
        } else {
            // The existing alarm's id is taken from SleepState's list at alarmIndex. If it matches
            // the remembered dismissed-notification id, that preference is reset to -1.
            long alarmId = SleepState.getInstance().alarms.get(alarmAddActivity.alarmIndex).id;
            if (alarmId == alarmAddActivity.preferences.getLong("alarmActiveNotificationDismissedAlarmId", -1)) {
                // commit writes the reset synchronously before rescheduling starts.
                alarmAddActivity.preferences.edit().putLong("alarmActiveNotificationDismissedAlarmId", -1).commit();
            }
            AlarmScheduler scheduler = AlarmScheduler.forActivity(alarmAddActivity);
            String alarmLabel = alarmAddActivity.alarmLabel.equals(alarmAddActivity.getResources().getString(R.string.str_not_set)) ? "" : alarmAddActivity.alarmLabel;
            long alarmTimestamp = alarmAddActivity.alarmTimeMillis + alarmAddActivity.timeShiftMillis - TimeZone.getDefault().getOffset(System.currentTimeMillis());
            long shiftedAlarmTimeMillis = alarmAddActivity.alarmTimeMillis + alarmAddActivity.timeShiftMillis;
            scheduler.reschedule(alarmId, alarmLabel, alarmTimestamp,
                    shiftedAlarmTimeMillis,
                    alarmAddActivity.bedtimeNotificationEnabled,
                    alarmAddActivity.bedtimeFullCycles,
                    alarmAddActivity.bedtimePrepTime,
                    alarmAddActivity.currentHour,
                    alarmAddActivity.currentMinute,
                    Math.max(0, alarmAddActivity.timerMillis + alarmAddActivity.timeShiftMillis),
                    alarmAddActivity.repeatPattern,
                    alarmAddActivity.powerState,
                    alarmAddActivity.alwaysState,
                    alarmAddActivity.basisGlobal,
                    alarmAddActivity.brightlightEnabled,
                    alarmAddActivity.brightlightImage,
                    alarmAddActivity.brightlightBrightness,
                    alarmAddActivity.brightlightFadeIn,
                    alarmAddActivity.brightlightDuration,
                    alarmAddActivity.brightlightOffset,
                    alarmAddActivity.brightlightBasis,
                    alarmAddActivity.brightlightTolerance,
                    alarmAddActivity.brightlightSensitivity,
                    alarmAddActivity.brightlightCycles,
                    alarmAddActivity.natureSoundEnabled,
                    alarmAddActivity.natureSoundPath,
                    alarmAddActivity.natureSoundVolume,
                    alarmAddActivity.natureSoundFadeIn,
                    alarmAddActivity.natureSoundDuration,
                    alarmAddActivity.natureSoundOffset,
                    alarmAddActivity.natureSoundBasis,
                    alarmAddActivity.natureSoundTolerance,
                    alarmAddActivity.natureSoundSensitivity,
                    alarmAddActivity.natureSoundCycles,
                    alarmAddActivity.vibrationEnabled,
                    alarmAddActivity.vibrationPulse,
                    alarmAddActivity.vibrationPause,
                    alarmAddActivity.vibrationFadeIn,
                    alarmAddActivity.vibrationDuration,
                    alarmAddActivity.vibrationOffset,
                    alarmAddActivity.vibrationBasis,
                    alarmAddActivity.vibrationTolerance,
                    alarmAddActivity.vibrationSensitivity,
                    alarmAddActivity.vibrationCycles,
                    alarmAddActivity.ringtoneEnabled,
                    alarmAddActivity.ringtonePath,
                    alarmAddActivity.ringtoneVolume,
                    alarmAddActivity.ringtoneFadeIn,
                    alarmAddActivity.ringtoneDuration,
                    alarmAddActivity.ringtoneOffset,
                    alarmAddActivity.ringtoneBasis,
                    alarmAddActivity.ringtoneTolerance,
                    alarmAddActivity.ringtoneSensitivity,
                    alarmAddActivity.ringtoneCycles,
                    alarmAddActivity.difficulty);
        }

        long alarmId = 0;
        Intent returnIntent = new Intent();
        // Edits return the alarm id as "alarmId". New alarms return an intent without extras.
        if (alarmAddActivity.isNewAlarm != 1) {
            alarmId = SleepState.getInstance().alarms.get(alarmAddActivity.alarmIndex).id;
            returnIntent.putExtra("alarmId", alarmId);
        }
        // SleepState is persisted after the scheduler call and before the result is set.
        SleepState.getInstance().persist(alarmAddActivity.getBaseContext());

        // RESULT_OK tells the caller an alarm was saved. Cancel and purchase return through their
        // own paths.
        alarmAddActivity.setResult(RESULT_OK, returnIntent);
        alarmAddActivity.finish();
    }
}
