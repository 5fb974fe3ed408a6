/*
 * Lets the user pick a 0 to 100 percentage on a seek bar and returns it as the activity result.
 * onCreate reads the mode and the starting value from the launching Intent, then wires the bar,
 * the preview button and the Cancel and OK buttons. updateLevel is the one step that pushes the
 * bar value to the label and to the live preview, either the window brightness or the playing
 * sound. The previewing flag is shared by the button, updateLevel and stopPreview, and onPause
 * clears it so no preview outlives the visible dialog.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.alarm.AlarmOutputs;

import com.briteria.R;
import com.briteria.receivers.AlarmReceiver;

import java.util.Locale;

/**
 * Sets a percentage. Without extra "type" it is the bright light brightness (in and out:
 * "brightness"), previewed on this window. With "type" ("ringtone" or "naturesound") it is the
 * volume (in and out: "volume") of the sound in "path" ("title:::path"), which can be previewed.
 */
public class DialogAlarmVolumeBrightness extends Activity {
    public SeekBar levelSeekBar = null;
    public TextView levelText = null;
    public Button previewButton = null;
    public boolean brightnessMode = true;
    public boolean previewing = false;
    public String path = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_volume_brightness);

        levelSeekBar = findViewById(R.id.sbLevel);
        levelText = findViewById(R.id.tvLevel);
        previewButton = findViewById(R.id.btPreview);
        TextView titleText = findViewById(R.id.tvVolumeBrightnessTitle);

        Intent intent = getIntent();
        // The mode depends only on whether "type" is present; its value is never read here.
        brightnessMode = !intent.hasExtra("type");
        if (brightnessMode) {
            titleText.setText(R.string.alarm_title_brightness);
            previewButton.setVisibility(View.GONE);
            levelSeekBar.setMax(100);
            levelSeekBar.setProgress(intent.getIntExtra("brightness", 100));
        } else {
            titleText.setText(R.string.alarm_title_volume);
            // A missing "path" leaves an empty string, which makes the preview button do nothing.
            // pathOf keeps the text after the first ":::" separator, so "Morning:::/a.ogg" becomes
            // "/a.ogg".
            path = intent.getStringExtra("path") == null ? "" : AlarmReceiver.pathOf(intent.getStringExtra("path"));
            levelSeekBar.setMax(100);
            // The volume defaults to 85, while brightness defaults to 100.
            levelSeekBar.setProgress(intent.getIntExtra("volume", 85));
        }
        // The listener is attached only below, so this call makes the label and window brightness
        // match the starting value.
        updateLevel();

        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLevel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (previewing) {
                    stopPreview();
                } else if (!path.equals("")) {
                    previewing = true;
                    previewButton.setText(R.string.alarm_stop_preview);
                    // Playback starts at the current bar level. Later moves reach it through
                    // updateLevel while previewing is true.
                    AlarmOutputs.play(DialogAlarmVolumeBrightness.this, path, levelSeekBar.getProgress(), 0, 0, true);
                }
            }
        });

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
                // The result key matches the key the value came in under, so the caller reads back
                // the same name it sent.
                returnIntent.putExtra(brightnessMode ? "brightness" : "volume", levelSeekBar.getProgress());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Shows the percentage and applies it to the preview (window brightness or playing sound).
     */
    public final void updateLevel() {
        int level = levelSeekBar.getProgress();
        levelText.setText(String.format(Locale.getDefault(), "%d%%", level));
        if (brightnessMode) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Brightness never drops below 0.01: a bar at 0 gives 0.01, and a bar at 50 gives 0.5.
            attributes.screenBrightness = Math.max(0.01f, level / 100f);
            getWindow().setAttributes(attributes);
        } else if (previewing) {
            // Sets the volume on every player AlarmOutputs holds, not just the one this preview
            // started.
            for (MediaPlayer player : AlarmOutputs.players) {
                player.setVolume(level / 100f, level / 100f);
            }
        }
    }

    public final void stopPreview() {
        previewing = false;
        previewButton.setText(R.string.alarm_preview);
        AlarmOutputs.stopAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the dialog stops the preview sound. Otherwise it would keep playing with no
        // button left to stop it.
        if (previewing) {
            stopPreview();
        }
    }
}
