package com.briteria.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.billing.BillingHelper;
import app.core.billing.LicenseKeys;
import app.core.state.SleepState;

import com.briteria.R;
import com.briteria.services.ActigraphService;
import com.briteria.services.WakefulnessService;

//
// This is the Activity of the options view.
//
public class OptionsActivity extends Activity {

    /**
     * Opened on the "sleep" file in onCreate; every key read or written here lives in that file.
     */
    public SharedPreferences pref;

    // checkboxes and buttons for the various sleep settings
    public CheckBox sleepAudioBox = null;
    public CheckBox autoTrackingBox = null;
    public CheckBox offTrackingBox = null;
    public CheckBox wakefulnessBox = null;
    public CheckBox bedtimeNotificationBox = null;
    public Button flashlightButton = null;
    public TextView flashlightTitleView = null;
    public boolean flashlightOn = false;

    // button to change background
    public Button changeBackgroundButton = null;

    // extra feature hiding options
    public CheckBox hideCalendarBox = null;
    public CheckBox hideActivitiesBox = null;
    public CheckBox hideSleepDebtBox = null;

    // button go back to main activity
    public Button backButton = null;

    // used to control flashlight
    public CameraManager mCameraManager;
    public String mCameraId;


    // turn automatic tracking on or off
    public void setAutoTracking(boolean value)
    {
        // Called from the checkbox listener after the click has toggled it, so value is the box's
        // new state.
        if (value == true)
        {
            // show the tracking prompt if its timestamp is more than 1 week old
            if (Math.abs(System.currentTimeMillis()- SleepState.getInstance().trackingPromptTime) > 1000*60*60*24*7)
                MainActivity.getInstance().showTrackingPrompt(true);

            // enable tracking
            pref.edit().putBoolean("autoTracking", true).apply();
            // The mode string is written straight into the shared SleepState singleton, so other
            // readers see it without a preference reload.
            SleepState.getInstance().trackingMode = "autoTracking";
            SleepState.getInstance().autoTrackingStarted = true;
        }
        else
        {
            // stop tracking
            SleepState.getInstance().trackingMode = "sleepTracking";

            // Stopping a service that is not running is harmless, so this runs even if tracking
            // never started.
            stopService(new Intent(this, ActigraphService.class));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ActigraphService.NOTIFICATION_ID);
            pref.edit().putBoolean("autoTracking", false).apply();
        }

    }

    // set the checkboxes from the stored preferences
    public void restoreCheckBoxes()
    {
        // The keys and defaults here must match the ones the setters and listeners write. Only the
        // bedtime notification defaults to on.
        sleepAudioBox.setChecked(pref.getBoolean("sleepAudio", false));
        autoTrackingBox.setChecked(pref.getBoolean("autoTracking", false));
        offTrackingBox.setChecked(pref.getBoolean("offTracking", false));
        wakefulnessBox.setChecked(pref.getBoolean("wakefulnessIndicator", false));
        bedtimeNotificationBox.setChecked(pref.getBoolean("bedtimeNotiication",true));

        hideCalendarBox.setChecked(pref.getBoolean("hideCalendar",false));
        hideActivitiesBox.setChecked(pref.getBoolean("hideActivitiesSelector", false));
        hideSleepDebtBox.setChecked(pref.getBoolean("hideSleepDebt",false));

    }

    // turn sleep audio recording either on or off
    public void setSleepAudio(boolean value)
    {
        // default option is not requesting permission
        boolean requestPermission =  false;
        // Turning it on asks for what is missing. From API 23, microphone access must be granted
        // at runtime. Below that, only the storage permission is checked.
        if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, "App required access to audio", Toast.LENGTH_SHORT).show();
                }
                requestPermission = true;
                // The result arrives in onRequestPermissionsResult under code 654.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 654);
            }
        }
        // This check runs on every API level. ActivityCompat handles platforms without runtime
        // permissions.
        if (value && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 543);
            // Both requests can go out in one call, so the user may be asked twice in a row.
            requestPermission = true;
        }

        // if we are asking for either permission, don't do anything else yet
        if (requestPermission)
        {
            // While a permission is missing, the box is unchecked and the preference is left as
            // it was.
            sleepAudioBox.setChecked(false);
            return;
        }

        // turn audio tracking on
        if (value == true)
        {
            // show the tracking prompt if its timestamp is more than 1 week old
            if (Math.abs(System.currentTimeMillis()- SleepState.getInstance().trackingPromptTime) > 1000*60*60*24*7)
                MainActivity.getInstance().showTrackingPrompt(true);

            // change backend state
            pref.edit().putBoolean("sleepAudio", true).apply();

        }
        else
        {
            // turn audio tracking off

            // change backend state
            pref.edit().putBoolean("sleepAudio", false).apply();

        }
    }

    // turn off tracking either on or off
    public void setOffTracking(boolean value)
    {
        // turn off tracking on
        if (value == true)
        {
            // show the tracking prompt if its timestamp is more than 1 week old
            if (Math.abs(System.currentTimeMillis()- SleepState.getInstance().trackingPromptTime) > 1000*60*60*24*7)
                MainActivity.getInstance().showTrackingPrompt(true);

            // change back state
            pref.edit().putBoolean("offTracking", true).apply();
        }
        else // turn off tracking off
        {
            // change back state
            pref.edit().putBoolean("offTracking", false).apply();
        }
    }

    // turn wakefulness index calculation either on or off
    public void setWakefulnessIndicator(boolean value)
    {
        // turn wakefulness index calculation on
        if (value)
        {
            // show the tracking prompt if its timestamp is more than 1 week old
            if (Math.abs(System.currentTimeMillis()- SleepState.getInstance().trackingPromptTime) > 1000*60*60*24*7)
                MainActivity.getInstance().showTrackingPrompt(true);

            // set trial time if this is the first time using this feature
            if (pref.getLong("wakefulnessTimestamp",0)==0)
                pref.edit().putLong("wakefulnessTimestamp",System.currentTimeMillis()).apply();

            // require a purchase once the two-week trial has ended
            int licenseCheck = SleepState.getInstance().licenseCode * LicenseKeys.multiplier;
            BillingHelper.refreshPurchases();
            // The trial check only happens when no license match is found. 14 days =
            // 1000*60*60*24*14 = 1,209,600,000 ms, still below the int limit of 2,147,483,647. A
            // period of 25 days or more would overflow this int product.
            if (licenseCheck != 245786442 && System.currentTimeMillis()-pref.getLong("wakefulnessTimestamp",0)>1000*60*60*24*14)
            {
                Toast.makeText(this,getResources().getString(R.string.purchase),Toast.LENGTH_LONG).show();
                // Returning here leaves the preference off and the service not started. The box
                // stays checked until restoreCheckBoxes runs again.
                MainActivity.getInstance().onFragmentAction("launchPurchase",0);

                return;
            }

            // change back state
            pref.edit().putBoolean("wakefulnessIndicator",true).apply();

            // start service
            Intent wakeIntent = new Intent(this, WakefulnessService.class);
            startService(wakeIntent);
        }
        else
        {
            // change back state
            pref.edit().putBoolean("wakefulnessIndicator",false).apply();

            // stop service
            Intent wakeIntent = new Intent(MainActivity.getInstance(), WakefulnessService.class);
            // Stopping uses MainActivity's context and starting uses this activity. Both name the
            // same service class, so either stops it.
            stopService(wakeIntent);

            // stop the notification
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            // Cancels notification id 234; this id has to match the one the wakefulness
            // notification was posted with.
            notificationManager.cancel(234);
        }
    }

    // turn the flashlight on or off
    public void setFlashlight(boolean value)
    {
        if (value)
        {
            // get camera manager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                try {
                    // Uses the first camera listed. If the list is empty, the exception is caught
                    // and mCameraId keeps its previous value.
                    mCameraId = mCameraManager.getCameraIdList()[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // turn flashlight on
            try {
                // mCameraManager is only assigned in the on branch above. Any exception from a
                // null manager or id is caught here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mCameraManager.setTorchMode(mCameraId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.w("test", "should turn on flashlight");
            // The flag records the requested state even if the torch call failed, so the next
            // button press asks for the opposite.
            flashlightOn=true;
        }
        else
        {
            // turn flashlight off
            try {
                // If the torch was never turned on, mCameraManager can still be null. The
                // resulting exception is caught.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mCameraManager.setTorchMode(mCameraId, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            flashlightOn=false;
            Log.w("test", "should turn off flashlight");

        }
    }

    // launch an activity to set the background image
    public void pickBackgroundImage()
    {
        // Below API 23 the storage permission is granted at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {
                // The result returns under code 12, which opens the picker once access is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
            }
        }
        else
        {
            launchImagePicker();
        }
    }

    // launches PlayListImageSoundActivity to pick an image file
    public final void launchImagePicker() {
        // Request code 100 must match the check in onActivityResult.
        Intent intent = new Intent(this, PlayListImageSoundActivity.class);
        intent.putExtra("type", "image");
        startActivityForResult(intent, 100);
    }

    // used to return image path and title from image-picker screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // code 100 comes from launching the image picker, in launchImagePicker()
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Both extras are required, and the stored value has the form "title:::path".
            if (data.getExtras().containsKey("title") && data.getExtras().containsKey("path")) {

                // get image path and title
                String selection = data.getStringExtra("title") + ":::" + data.getStringExtra("path");

                // save image path and title
                pref.edit().putString("backgroundImage",selection).commit();

                // update background to new image
                MainActivity.getInstance().loadBackgroundImage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        // preferences file shared across the app
        pref = getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // get checkboxes
        sleepAudioBox = findViewById(R.id.cbNoiseRecording);
        autoTrackingBox = findViewById(R.id.cbAutoTracking);
        offTrackingBox = findViewById(R.id.cbOffTracking);
        wakefulnessBox = findViewById(R.id.cbWakeBattery);
        bedtimeNotificationBox = findViewById(R.id.cbBedtimeNotification);
        flashlightButton = findViewById(R.id.btFlashlight);
        flashlightTitleView = findViewById(R.id.tvTitleFlashlight);
        changeBackgroundButton = findViewById(R.id.btChangeBackground);
        hideCalendarBox = findViewById(R.id.cbHideCalendar);
        hideActivitiesBox = findViewById(R.id.cbHideActivities);
        hideSleepDebtBox = findViewById(R.id.cbHideSleepDebt);
        backButton = findViewById(R.id.btBack);

        // no flashlight if android under 23 or phone does not have flash, so remove related options
        if (!getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)||Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
        {
            // Only the title and button are hidden; setFlashlight can still be called from
            // onDestroy, where flashlightOn stays false.
            flashlightTitleView.setVisibility(View.GONE);
            flashlightButton.setVisibility(View.GONE);
        }

        // restore options from preferences
        restoreCheckBoxes();

        // set checkbox listeners

        sleepAudioBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn audio on or off depending on the new state of the checkbox
                setSleepAudio(sleepAudioBox.isChecked());

            }
        });

        // isChecked inside a click listener already reflects the toggled state.
        autoTrackingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn auto tracking on or off depending on the new state of the checkbox
                setAutoTracking(autoTrackingBox.isChecked());
            }
        });

        offTrackingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn off tracking on or off depending on the new state of the checkbox
                setOffTracking(offTrackingBox.isChecked());
            }
        });

        wakefulnessBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn wakefulness index calculation on or off depending on the new state of the checkbox
                setWakefulnessIndicator(wakefulnessBox.isChecked());
            }
        });

        bedtimeNotificationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn bedtime notification on or off depending on the new state of the checkbox
                setBedtimeNotification(bedtimeNotificationBox.isChecked());
            }
        });

        hideCalendarBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn hide calendar on or off depending on the new state of the checkbox
                pref.edit().putBoolean("hideCalendar", hideCalendarBox.isChecked()).apply();
            }
        });

        hideActivitiesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn hide activity selector on or off depending on the new state of the checkbox
                pref.edit().putBoolean("hideActivitiesSelector", hideActivitiesBox.isChecked()).apply();
            }
        });

        hideSleepDebtBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn hide sleep debt display on or off depending on the new state of the checkbox
                pref.edit().putBoolean("hideSleepDebt", hideSleepDebtBox.isChecked()).apply();
            }
        });

        // launch image picker
        changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackgroundImage();
            }
        });

        // turn flashlight on or off depending on current state
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flashlight currently off
                if (!flashlightOn)
                    setFlashlight(true);
                else
                    setFlashlight(false);
            }
        });

        // go back to main activity
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // if the flashlight is still on here, turn it off before exiting
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns the torch off when the screen closes, so it does not stay lit after the activity
        // is gone.
        if (flashlightOn)
            setFlashlight(false);
    }

    // callback for permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // code 15: turn the flashlight on once granted
        if (requestCode == 15) {
            // Code 15 is handled here, but no request in this class uses it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setFlashlight(true);
        } else {

            Toast.makeText(getBaseContext(),getResources().getString(R.string.str_not_set),Toast.LENGTH_LONG).show();
        }
        }

        // code 12 indicates request for file access for selecting the background image
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {

                Toast.makeText(getBaseContext(),getResources().getString(R.string.str_not_set),Toast.LENGTH_LONG).show();

            }
        }

        // code 543 indicates request for storage write access for sleep audio
        if (requestCode == 543)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Unchecking and then performClick toggles the box back on and fires its listener.
                // That calls setSleepAudio(true) again, which re-checks both permissions and may
                // ask for the other one.
                sleepAudioBox.setChecked(false);
                sleepAudioBox.performClick();
            }
        }

        // code 654 indicates request for microphone access for sleep audio
        if (requestCode == 654)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Same re-entry as for 543; once both permissions are granted, the second pass
                // stores the preference.
                sleepAudioBox.setChecked(false);
                sleepAudioBox.performClick();
            }
        }
    }

    // turn bedtime notification on or off
    public void setBedtimeNotification(boolean newState) {
        // set preference
        pref.edit().putBoolean("bedtimeNotiication", newState).apply();

        // turn bedtime notification on or off
        SleepState.getInstance().setBedtimeNotification(this, newState);
    }
}
