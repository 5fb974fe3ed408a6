package com.briteria.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briteria.R;

//
// This activity gives the user a dialog to rate the app.
//
public class RatingActivity extends Activity {

    public SharedPreferences pref;

    // used to close the activity after a delay
    public Handler handler;

    // layout holding the dialog content
    public LinearLayout contentLayout;

    // checkboxes to declare whether the user would like to rate the app
    public CheckBox rateYesBox;
    public CheckBox rateNoBox;

    // title and text views and their processing
    public TextView titleView;
    public TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        // The same "stay_still" animation is used for entry and exit, so the dialog appears over
        // the previous screen without a slide.
        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        // count how many rating dialogs have been shown
        pref = getSharedPreferences("sleep", Context.MODE_PRIVATE);
        // The counter increases on every onCreate, including when the activity is re-created, e.g.
        // after a rotation.
        pref.edit().putInt("ratingDialogs",pref.getInt("ratingDialogs",0)+1).apply();

        // get all elements
        contentLayout = findViewById(R.id.llvContent);
        rateYesBox = findViewById(R.id.cbRateYes);
        rateNoBox = findViewById(R.id.cbRateNo);
        titleView = findViewById(R.id.tvTitle);
        textView = findViewById(R.id.tvText);

        // begin with no scale
        contentLayout.setScaleX(0);
        // Both axes start at 0, so the dialog grows from its centre over 500 ms.
        contentLayout.setScaleY(0);

        // expand content view into view
        contentLayout.animate().scaleX(1.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
        contentLayout.animate().scaleY(1.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);

        // include app name in text
        textView.setText(textView.getText().toString().replace("This app",getResources().getString(R.string.app_name)));

        // get package name
        final String packageName = getPackageName();

        // instantiate handler
        handler = new Handler();

        // listeners for yes/no checkboxes
        rateYesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user wants to rate app
                if (rateYesBox.isChecked())
                {
                    // launch google play store to this app's page
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));

                    // set preference to avoid future rating dialogs
                    pref.edit().putBoolean("ratingComplete", true).apply();
                }
            }
        });
        rateNoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close activity is user does not want to rate app
                if (rateNoBox.isChecked())
                    finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // true once the user has gone to rate the app on google play store
        if (pref.getBoolean("ratingComplete",false))
        {
            // show thank you (no "No" option on the rating dialog)
            textView.setText(getResources().getString(R.string.thanks));
            titleView.setText("");
            // INVISIBLE keeps the box's space, so the layout does not jump while showing the
            // thanks.
            rateNoBox.setVisibility(View.INVISIBLE);

            // shrink content after one second, then close activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Shrinking starts at 1000 ms and takes 500 ms. It ends at 1500 ms, just as
                    // finish is posted.
                    contentLayout.animate().scaleX(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                    contentLayout.animate().scaleY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                }
            },1000);
            // Both runnables post to the main looper, so finish runs after the shrink has been
            // started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                       finish();
                }
            }, 1500);
        }
    }
}
