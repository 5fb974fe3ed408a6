/*
 * Counts app launches by running MainActivity through a full lifecycle, checks on which launch the
 * rating screen is started, then drives that screen's no and yes choices. Launch counts and prompt
 * history live in the sleep preferences. The schedule test therefore writes launchTimes2,
 * ratingDialogs and ratingComplete before each launch to set up its case. instance is cleared
 * after each test because MainActivity holds it statically.
 */
package com.briteria.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.briteria.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @After
    public void reset() {
        MainActivity.instance = null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sleep", Context.MODE_PRIVATE);
    }

    // one launch of the app; the rating prompt it started, or null
    private static Intent launch() {
        // Runs the whole lifecycle through destroy, so each call counts as one launch.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Intent prompt = null;
        // Drains every started intent so none carry into the next launch, keeping the last one
        // aimed at RatingActivity.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(RatingActivity.class.getName())) prompt = intent;
        }
        return prompt;
    }

    @Test
    public void thirdLaunchAsksForRating() {
        assertNull(launch());
        assertNull(launch());
        Intent prompt = launch();

        // The no choice finishes the screen without setting ratingComplete, as the later read
        // shows.
        RatingActivity no = Robolectric.buildActivity(RatingActivity.class, prompt).setup().get();
        no.rateNoBox.performClick();
        assertTrue(no.isFinishing());

        ActivityController<RatingActivity> controller = Robolectric.buildActivity(RatingActivity.class, prompt).setup();
        RatingActivity yes = controller.get();
        assertTrue(yes.textView.getText().toString().startsWith("BriteRia is free"));
        assertFalse(prefs().getBoolean("ratingComplete", false));
        yes.rateYesBox.performClick();
        Intent store = shadowOf(yes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.briteria", store.getDataString());
        assertTrue(prefs().getBoolean("ratingComplete", false));

        // Resuming after the store shows the thanks text, and the screen finishes within 1.6
        // seconds of main-looper time.
        controller.pause().resume(); // back from the store: thanks, then it closes
        assertEquals(yes.getString(R.string.thanks), yes.textView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(yes.isFinishing());
    }

    @Test
    public void promptFollowsLaunchScheduleUntilRated() {
        // A stored 6 makes this the 7th launch, which prompts again after one earlier prompt.
        prefs().edit().putInt("launchTimes2", 6).putInt("ratingDialogs", 1).commit();
        assertNotNull(launch()); // 7th launch after one prompt
        prefs().edit().putInt("launchTimes2", 3).commit();
        assertNull(launch()); // 4th
        prefs().edit().putInt("launchTimes2", 6).putBoolean("ratingComplete", true).commit();
        assertNull(launch()); // rated
        // Even at launch 127, five earlier prompts prevent any further one.
        prefs().edit().putInt("launchTimes2", 126).putInt("ratingDialogs", 5).putBoolean("ratingComplete", false).commit();
        assertNull(launch()); // 127th, but asked five times already
    }
}
