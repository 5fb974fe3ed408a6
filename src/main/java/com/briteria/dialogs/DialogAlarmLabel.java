package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.briteria.R;

/**
 * Edits the alarm label. In: "label" (the "not set" placeholder shows as empty). Out: "label" (empty gives the placeholder).
 */
public class DialogAlarmLabel extends Activity {
    public EditText labelEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_label);

        labelEdit = findViewById(R.id.etLabel);
        String label = getIntent().getStringExtra("label");
        if (label != null && !label.equals(getResources().getString(R.string.str_not_set))) {
            labelEdit.setText(label);
            labelEdit.setSelection(label.length());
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
                // an empty label goes back as the "not set" placeholder, which saves as ""
                String label = labelEdit.getText().toString().trim();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("label", label.equals("") ? getResources().getString(R.string.str_not_set) : label);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
