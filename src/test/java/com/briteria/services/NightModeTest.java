/*
 * Tests MainActivity's brightness popup and the OverlayService it starts. Setup resets shared
 * state with WakefulnessServiceTest.freshState, launches MainActivity and opens the popup from its
 * menu. slide moves a seek bar with arrow keys, and lastOverlayStart drains every started-service
 * intent and returns the last, since each bar step may start the overlay again. The tests check
 * the overlay's alpha, red filter and foreground notification, whose tap stops it and reopens the
 * popup, and the permission screens asked for above and at or below 50.
 */
package com.briteria.services;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.*;
import android.widget.SeekBar;

import app.core.state.SleepState;
import com.briteria.R;
import com.briteria.activities.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {

    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void openBrightnessPopup() throws Exception {
        WakefulnessServiceTest.freshState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_brightness);
        assertTrue(main.brightnessPopup.isShowing());
    }

    // the user moves a bar with the arrow keys until it reaches the target
    void slide(int bar, int target) {
        SeekBar seekBar = main.brightnessPopup.getContentView().findViewById(bar);
        // The direction is chosen once from the current progress, and at most 100 presses are
        // sent.
        int key = seekBar.getProgress() < target ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int n = 0; n < 100 && seekBar.getProgress() != target; n++) {
            seekBar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    Intent lastOverlayStart() {
        Intent last = null;
        // Draining the queue means later calls see only new starts, and the result is null when
        // there were none.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) last = intent;
        return last;
    }

    @Test
    public void nightModeStartsTheOverlayWhoseNotificationTurnsItOff() {
        // Allowing overlays lets the overlay start without the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        slide(R.id.sbBrightness, 30);
        main.redFilterSwitch.performClick();
        slide(R.id.sbRedfilter, 20);
        Intent started = lastOverlayStart();
        // A bar at 30 gives 255 - 30 / 50 * 255 = 255 - 153 = 102.
        assertEquals(102, started.getIntExtra("alpha", -1)); // 255 - 30 / 50 * 255
        assertEquals(20, started.getIntExtra("redfilterValue", -1));

        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
        assertSame(service, MainActivity.overlayService);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.overlayView));
        assertEquals(102, service.overlayView.getBackground().getAlpha(), 1);
        assertEquals(Color.argb(12, 255, 0, 0), ((ColorDrawable) service.redFilterLayout.getBackground()).getColor());
        assertEquals(144, shadowOf(service).getLastForegroundNotificationId());
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(1, tap.getIntExtra("eye", 0));

        main.brightnessPopup.dismiss();
        // The tap's intent delivered to the paused activity stops the service, and after 200 ms
        // the popup is open again with the bar at 51 and the overlay flag cleared.
        controller.pause().newIntent(tap).resume();
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(main.brightnessPopup.isShowing());
        assertEquals(51, main.brightnessSeekBar.getProgress());
        assertFalse(SleepState.getInstance().overlayActive);
    }

    @Test
    public void brightnessAndOverlayAskForTheirPermissions() {
        // above 50: the write-settings screen (the most recent start), then the system brightness
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // With write settings refused, sliding above 50 opens the manage-write-settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        slide(R.id.sbBrightness, 80);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        slide(R.id.sbBrightness, 90);
        // Once allowed, a bar of 90 writes (90 - 50) / 50 * 255 = 204 as the system brightness.
        assertEquals(204, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        // at or below 50: the overlay permission screen, and the bar back at 50
        slide(R.id.sbBrightness, 45);
        // At 45 the overlay permission screen is started, the bar is set back to 50 and no overlay
        // is started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(50, main.brightnessSeekBar.getProgress());
        assertNull(lastOverlayStart());
    }
}
