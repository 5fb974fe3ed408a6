/*
 * Drives the Options screen as opened from MainActivity's sleep tab: checkboxes and their stored
 * values, the background picker and the flashlight. Each test first calls
 * WakefulnessServiceTest.freshState and builds MainActivity, and open reaches Options only through
 * the intent the settings button starts. Background checks poll with awaitBackground, because the
 * image loads on other threads before it is shown through the main looper.
 */
package com.briteria.activities;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.briteria.R;
import com.briteria.services.WakefulnessServiceTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Legacy graphics keeps shadow bitmaps whose getCreatedFromBitmap lets awaitBackground find the
 * image a shown bitmap was cropped from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class OptionsActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("sleep", Context.MODE_PRIVATE);
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startMain() throws Exception {
        WakefulnessServiceTest.freshState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the Sleep tab's settings button opens the Options screen
    OptionsActivity open() {
        main.sleepFragment.settingsButton.performClick();
        return Robolectric.buildActivity(OptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void everyCheckboxIsStoredAndRestoredOnReopen() {
        OptionsActivity options = open();
        CheckBox audio = options.findViewById(R.id.cbNoiseRecording);
        audio.performClick(); // sleep audio asks for the microphone (654) and the storage (543) first
        assertFalse(audio.isChecked());
        // The storage request, code 543, is the last one made, and the box stays unchecked until
        // results come back.
        assertEquals(543, shadowOf(options).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED. Reporting the microphone result after granting both permissions
        // lets the screen check the box.
        options.onRequestPermissionsResult(654, new String[]{RECORD_AUDIO}, new int[]{0});
        int[] boxes = {R.id.cbAutoTracking, R.id.cbOffTracking, R.id.cbWakeBattery, R.id.cbBedtimeNotification,
                R.id.cbHideCalendar, R.id.cbHideActivities, R.id.cbHideSleepDebt, R.id.cbNoiseRecording};
        // Only the first seven boxes are clicked, because noise recording is already on from the
        // granted result.
        for (int i = 0; i < 7; i++) options.findViewById(boxes[i]).performClick();
        options.findViewById(R.id.btBack).performClick();
        assertTrue(options.isFinishing());
        options = open();
        for (int box : boxes) { // all were off, but the bedtime notification
            // Bedtime notification starts on, so its click turned it off, while the others went
            // from off to on.
            assertEquals(box != R.id.cbBedtimeNotification, ((CheckBox) options.findViewById(box)).isChecked());
        }
        shadowOf(app).denyPermissions(RECORD_AUDIO); // sleep audio turns off without the microphone
        options.findViewById(R.id.cbNoiseRecording).performClick();
        // The default of true makes the assert prove that false was stored.
        assertFalse(prefs.getBoolean("sleepAudio", true));
    }

    // waits for Picasso (own threads) to show a background cropped from an image of that many pixels
    BitmapDrawable awaitBackground(int pixels) throws InterruptedException {
        // Each round advances the main clock 300 ms, and the loop's update sleeps 20 ms of real
        // time so the loader's threads can deliver. After 100 rounds, about 2 seconds of real
        // sleep, it gives up.
        for (int i = 0; i < 100; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (!(main.findViewById(R.id.llMain).getBackground() instanceof BitmapDrawable shown)) continue;
            Bitmap source = shadowOf(shown.getBitmap()).getCreatedFromBitmap();
            // 0 accepts any bitmap; otherwise the source's area must match, as 40 by 30 gives 1200
            // for the picked image.
            if (pixels == 0 || source.getWidth() * source.getHeight() == pixels) return shown;
        }
        throw new AssertionError("no background of " + pixels + " pixels");
    }

    @Test
    public void changeBackgroundStoresThePickedImageAndShowsItDarkened() throws Exception {
        File image = new File(app.getFilesDir(), "mine.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Recreating builds a new main, whose background load starts again.
        main = controller.recreate().get(); // turned, or the language toggle
        // Waiting until the standard background shows means its load is done before the picked one
        // is asked for.
        awaitBackground(0); // a standard one first
        OptionsActivity options = open();
        options.findViewById(R.id.btChangeBackground).performClick();
        // Code 12 is the storage read request, and the picker starts only after the granted result
        // is passed back.
        assertEquals(12, shadowOf(options).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        options.onRequestPermissionsResult(12, new String[]{READ_EXTERNAL_STORAGE}, new int[]{0});
        ShadowActivity.IntentForResult picker = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(PlayListImageSoundActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("image", picker.intent.getStringExtra("type"));
        shadowOf(options).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("title", "Mine").putExtra("path", image.getPath()));
        // The preference joins title and path with :::, the same form the alarm screen uses for
        // tunes.
        assertEquals("Mine:::" + image.getPath(), prefs.getString("backgroundImage", ""));

        BitmapDrawable background = awaitBackground(40 * 30);
        // The colour filter is the darkening laid over the picked image.
        assertNotNull(background.getColorFilter());
    }

    @Test
    public void flashlightFromMenuAndFromOptions() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // With a camera but no flash feature, the flashlight button is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.btFlashlight).getVisibility());
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);

        shadowOf(main).clickMenuItem(R.id.action_flashlight);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The torch turns itself off within 45 seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        View button = open().findViewById(R.id.btFlashlight);
        button.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Each press of the Options button flips the torch.
        button.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
