/*
 * Drives the intro slides end to end under Robolectric. A first launch of MainActivity starts
 * IntroPager for a result, the test pages through three slides to Done, and the returned result
 * makes the sleep tab's tooltip popup appear. Opening the slides again from the drawer starts them
 * once more. The test shares static state with the app, MainActivity.instance and
 * SleepFragment.tooltipPopup, so reset clears both after every run.
 */
package com.briteria.extra.intropager;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briteria.R;
import com.briteria.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.core.fragments.SleepFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroPagerTest {

    @After
    public void reset() {
        // Clearing the static instance makes the next test's MainActivity behave as a first launch
        // instead of finding this one.
        MainActivity.instance = null;
        if (SleepFragment.tooltipPopup != null) SleepFragment.tooltipPopup.dismiss();
    }

    @Test
    public void introOnFirstLaunchAndFromDrawerThenSleepTooltip() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Idling the main looper runs the host's posted work, so the intro's start is recorded as
        // a started-for-result activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroPager.class.getName(), started.intent.getComponent().getClassName());
        // The drawer path further down must start the slides with this same request code.
        assertEquals(123, started.requestCode);

        IntroPager intro = Robolectric.buildActivity(IntroPager.class, started.intent).setup().get();
        assertEquals(intro.getString(R.string.intro_title_1), intro.titleView.getText().toString());
        // Two clicks move from the first slide to the third, where Next is gone and only Done is
        // left.
        intro.nextButton.performClick();
        intro.nextButton.performClick();
        assertEquals(intro.getString(R.string.intro_title_3), intro.titleView.getText().toString());
        assertEquals(View.GONE, intro.nextButton.getVisibility());
        intro.doneButton.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        // Cycling the host through pause, stop, restart and resume is what returning from the
        // intro looks like, and the next assertion checks that it starts nothing new.
        controller.pause().stop().restart().resume(); // the main screen comes back: no intro again
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Handing the intro's RESULT_OK and result intent to the host is what leads to the sleep
        // tooltip.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(intro).getResultIntent());
        // step task by task: the host's animator would end the 6 s tooltip within a frame
        SleepFragment.tooltipPopup = null;
        // Nulling the popup first makes a non-null popup mean a newly created tooltip. The bound
        // of 100 tasks keeps a missing tooltip from looping forever.
        for (int i = 0; i < 100 && SleepFragment.tooltipPopup == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(SleepFragment.tooltipPopup.isShowing());
        assertEquals(main.getString(R.string.sleep_tooltip),
                ((TextView) SleepFragment.tooltipPopup.getContentView()).getText().toString());

        // from the drawer: the slides again, and the tooltips will show again
        main.navigationView.getMenu().performIdentifierAction(R.id.action_introslides, 0);
        // The drawer's intro entry starts the same activity, with the same request code as the
        // first launch.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroPager.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(123, started.requestCode);
        // The default of true means this passes only if the key is stored as false.
        assertFalse(main.prefs.getBoolean("tooltipMeinSchlafShown", true));
    }
}
