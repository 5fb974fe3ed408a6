/*
 * A dialog that reads an output's trigger settings from its intent extras into four radio buttons,
 * two seek bars and a check box, and on OK returns them as a RESULT_OK intent; Cancel returns
 * RESULT_CANCELED with no data. One seek bar listener rewrites both value labels through
 * updateTexts whenever either bar moves. The only state besides the views is the cycles string,
 * which is read in onCreate and handed back unchanged except for the cycle-basis default.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briteria.R;

import java.util.Locale;

/**
 * Picks what triggers an output: "exact" time, sleep "cycle" completion, "smart" alarm or "rem"
 * onset, with a tolerance (minutes before the set time) and a movement sensitivity (0-100).
 * In and out: "basis", "tolerance", "sensitivity", "cycles" (kept as given; "Last, " for the cycle
 * basis when empty) and "basis_global" (1 = one basis for all outputs). It never returns "time",
 * "sound" or "path", which the caller's fall-through cases would read.
 */
public class DialogAlarmBasis extends Activity {
    /**
     * The checked radio decides the returned basis; onCreate checks exactly one of them, since the
     * incoming basis can equal at most one of the three strings and exact takes the rest.
     */
    public RadioButton exactRadio = null,
            cycleRadio = null,
            smartRadio = null,
            remRadio = null;
    public SeekBar toleranceSeekBar = null,
            sensitivitySeekBar = null;
    public TextView toleranceText = null,
            sensitivityText = null;
    public CheckBox basisGlobalCheck = null;
    /**
     * Never shown or edited here; it is kept only so it can be passed back on OK.
     */
    public String cycles = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_basis);

        exactRadio = findViewById(R.id.rbBasisExact);
        cycleRadio = findViewById(R.id.rbBasisCycle);
        smartRadio = findViewById(R.id.rbBasisSmart);
        remRadio = findViewById(R.id.rbBasisRem);
        toleranceSeekBar = findViewById(R.id.sbTolerance);
        sensitivitySeekBar = findViewById(R.id.sbSensitivity);
        toleranceText = findViewById(R.id.tvTolerance);
        sensitivityText = findViewById(R.id.tvSensitivity);
        basisGlobalCheck = findViewById(R.id.cbBasisGlobal);

        Intent intent = getIntent();
        String basis = intent.getStringExtra("basis");
        cycleRadio.setChecked("cycle".equals(basis));
        smartRadio.setChecked("smart".equals(basis));
        remRadio.setChecked("rem".equals(basis));
        // Any other basis value, including null, "exact" or an unknown word such as "foo", opens
        // with exact checked.
        exactRadio.setChecked(!cycleRadio.isChecked() && !smartRadio.isChecked() && !remRadio.isChecked());
        // A missing extra becomes "" so that the equals test on OK never runs on null.
        cycles = intent.getStringExtra("cycles") == null ? "" : intent.getStringExtra("cycles");
        // An absent extra counts as 1, so the box starts checked.
        basisGlobalCheck.setChecked(intent.getIntExtra("basis_global", 1) == 1);

        // The listener ignores which bar moved and refreshes both labels.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTexts();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        toleranceSeekBar.setMax(60);
        // Tolerance runs 0-60 minutes and defaults to 30; the SeekBar clamps any incoming value
        // into that range.
        toleranceSeekBar.setProgress(intent.getIntExtra("tolerance", 30));
        // The listener is attached after setProgress, so the initial values fire no change; that
        // is why updateTexts is called once by hand below.
        toleranceSeekBar.setOnSeekBarChangeListener(listener);
        sensitivitySeekBar.setMax(100);
        sensitivitySeekBar.setProgress(intent.getIntExtra("sensitivity", 50));
        sensitivitySeekBar.setOnSeekBarChangeListener(listener);
        updateTexts();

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
                // The checks run cycle, smart, rem, and fall back to exact if none is checked.
                String basis = cycleRadio.isChecked() ? "cycle" : smartRadio.isChecked() ? "smart" : remRadio.isChecked() ? "rem" : "exact";
                Intent returnIntent = new Intent();
                returnIntent.putExtra("basis", basis);
                returnIntent.putExtra("tolerance", toleranceSeekBar.getProgress());
                returnIntent.putExtra("sensitivity", sensitivitySeekBar.getProgress());
                // Cycle basis with empty cycles gives "Last, "; with cycles "3, 4" it gives "3,
                // 4". Any other basis returns cycles as given, even when empty.
                returnIntent.putExtra("cycles", basis.equals("cycle") && cycles.equals("") ? "Last, " : cycles);
                returnIntent.putExtra("basis_global", basisGlobalCheck.isChecked() ? 1 : 0);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Uses the default locale so the digits follow the device; "%%" prints a literal percent sign.
     * For example, tolerance 30 and sensitivity 50 give "<tolerance label>: 30 <min abbreviation>"
     * and "<sensitivity label>: 50%".
     */
    public final void updateTexts() {
        toleranceText.setText(String.format(Locale.getDefault(), "%s: %d %s",
                getResources().getString(R.string.alarm_tolerance), toleranceSeekBar.getProgress(),
                getResources().getString(R.string.str_abbrev_min)));
        sensitivityText.setText(String.format(Locale.getDefault(), "%s: %d%%",
                getResources().getString(R.string.alarm_sensitivity), sensitivitySeekBar.getProgress()));
    }
}
