/*
 * Runs MainActivity's menu and drawer actions with the main looper advanced by hand. Timed
 * behaviour, such as rotating ads, the screensaver and posted billing replies, happens only when
 * idleFor moves the clock. Each test starts from a fresh activity with no started intents queued.
 * Afterwards it restores the static state it changes: owned skus, the ads flag, the activity
 * instance and the default locale. Billing stays unconnected unless connectBilling runs, so tests
 * can compare the screen before and after the connection.
 */
package com.briteria.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.briteria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

import app.core.fragments.SleepFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase, ads, licence, language, share and the drawer toggles, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {
    /**
     * Captured once when the class loads, so the locale changed by the language test can be put
     * back for later tests.
     */
    private static final Locale START_LOCALE = Locale.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // instance is static and would still point at the previous test's activity, so it is
        // cleared before the new one is built.
        MainActivity.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleFor(0);
        // Drains every intent queued so far, so later nextStarted calls return only what the test
        // itself causes.
        while (nextStarted() != null) { } // the first launch's intro slides
    }

    @After
    public void reset() {
        // Calls setOwnedSkus with no skus and clears the other statics, since building a new
        // activity does not reset them.
        b.a.c.a.a_2.a_3.setOwnedSkus();
        SleepFragment.showAds = false;
        MainActivity.instance = null;
        Locale.setDefault(START_LOCALE);
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward by that many seconds and runs each task due by
        // then; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void drawer(int id) {
        // Runs the item's action as a tap would, without opening the drawer; the idle then lets
        // posted work finish.
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        idleFor(0);
    }

    private String drawerTitle(int id) {
        return activity.navigationView.getMenu().findItem(id).getTitle().toString();
    }

    private void assertBars(int visibility) {
        assertEquals(visibility, activity.toolbar.getVisibility());
        assertEquals(visibility, activity.tabLayout.getVisibility());
    }

    // the test's own step: the Play Store's billing service binds, owning the given skus
    private void connectBilling(String... skus) {
        // The skus are set first so they are already in place when the connection callback runs.
        // Idling afterwards delivers whatever the client posts to the main thread.
        b.a.c.a.a_2.a_3.setOwnedSkus(skus);
        ((b.a.a.a.c) activity.billingClientBase).f.onServiceConnected(
                new ComponentName("com.android.vending", "billing"), new b.a.c.a.a_2.a_3());
        idleFor(0);
    }

    @Test
    public void purchaseFromUnlockBarAndDrawerBuysNothing() {
        // Tab 5 is the page that shows the unlock bar while nothing is owned.
        activity.tabLayout.getTabAt(5).select();
        idleFor(0);
        assertEquals(View.VISIBLE, activity.unlockLayout.getVisibility());
        activity.unlockLayout.performClick();
        drawer(R.id.action_activate);
        // With billing never connected, neither the bar nor the drawer's activate item starts a
        // purchase screen or marks the app unlocked.
        assertNull(nextStarted());
        assertFalse(activity.prefs.getBoolean("unlocked", false));
        assertEquals(View.VISIBLE, activity.unlockLayout.getVisibility());
    }

    @Test
    public void testOnlyPurchaseUnlocksPremium() {
        connectBilling();
        activity.tabLayout.getTabAt(5).select();
        drawer(R.id.action_activate); // connected, but the service sells nothing
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, activity.bannerLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.unlockLayout.getVisibility());

        // Owning the single-payment sku and then passing through pause and resume is enough: the
        // activity stores unlocked and hides both the unlock bar and the banner.
        b.a.c.a.a_2.a_3.setOwnedSkus("com.briteria.singlepayment");
        controller.pause().resume();
        assertTrue(activity.prefs.getBoolean("unlocked", false));
        assertEquals(View.GONE, activity.unlockLayout.getVisibility());
        assertEquals(View.GONE, activity.bannerLayout.getVisibility());
    }

    @Test
    public void bannerShowsOfflineAdThenAdView() {
        assertEquals(View.GONE, activity.bannerLayout.getVisibility()); // billing unavailable: no banner area
        connectBilling();
        // The ads flag turns on only once billing connects with nothing owned, and the first
        // offline ad shows.
        assertTrue(SleepFragment.showAds);
        assertEquals(View.VISIBLE, activity.bannerLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.offlineAdLayout.getVisibility());
        assertEquals(View.GONE, activity.offlineAdLayout2.getVisibility());

        // After 31 seconds the second offline ad replaces the first, and a view tagged banner is
        // added as the third child.
        idleFor(31);
        assertEquals(View.GONE, activity.offlineAdLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.offlineAdLayout2.getVisibility());
        assertEquals("banner", activity.bannerLayout.getChildAt(2).getTag());
        // the ad fails to load: the offline ad stays, the banner is asked for again
        idleFor(16);
        assertEquals(View.VISIBLE, activity.offlineAdLayout2.getVisibility());
        // Still three children after 16 more seconds: asking for the banner again does not add a
        // further view.
        assertEquals(3, activity.bannerLayout.getChildCount());
    }

    @Test
    public void refusedLicenceShowsUnlicensedDialog() {
        // The licence check is refused here. Re-Check keeps the dialog open, while the positive
        // button opens the store page and finishes the activity.
        MainActivity.showLicenseRecheck(activity);
        idleFor(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UNLICENSED APPLICATION", shadowOf(dialog).getTitle().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Re-Check: refused again
        idleFor(0);
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("http://play.google.com/store/apps/details?id=com.briteria", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void npaToggleFlipsTitleAndPref() {
        drawer(R.id.action_toggle_npa);
        // Each read uses the opposite default, so the assert passes only if the value was actually
        // written.
        assertTrue(activity.prefs.getBoolean("npa", false));
        assertEquals(activity.getString(R.string.action_disable_npa), drawerTitle(R.id.action_toggle_npa));
        drawer(R.id.action_toggle_npa);
        assertFalse(activity.prefs.getBoolean("npa", true));
        assertEquals(activity.getString(R.string.action_enable_npa), drawerTitle(R.id.action_toggle_npa));
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageTogglesBetweenEnglishAndSystem() {
        // The qualifiers make the device language French, so the first toggle switches to English
        // and the second back to the system language. Each choice is stored under locale.
        for (String language : new String[] {"en", "fr"}) {
            MainActivity before = activity;
            activity.optionsMenu.performIdentifierAction(R.id.action_language, 0);
            idleFor(0);
            // The toggle recreates the activity, so the controller's new instance replaces the
            // field, and the reference comparison proves it is a different object.
            activity = controller.get();
            assertTrue(activity != before); // recreated
            assertEquals(language, activity.prefs.getString("locale", null));
            assertEquals(language, activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        // StatusBarHelper coloured the status bar
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void shareFromMenuAndDrawerOpensChooser() {
        activity.optionsMenu.performIdentifierAction(R.id.action_share, 0);
        drawer(R.id.action_share);
        // The menu and the drawer each queue a chooser, and both are read back and must carry the
        // same share text.
        for (int i = 0; i < 2; i++) {
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("I recommend the sleep app 'BriteRia' for Android -> https://play.google.com/store/apps/"
                    + "details?id=com.briteria", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                    .getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void menuToggleHidesAndShowsToolbarAndTabs() {
        drawer(R.id.action_toggle_menu);
        assertBars(View.GONE);
        drawer(R.id.action_toggle_menu);
        assertBars(View.VISIBLE);
    }

    @Test
    public void screensaverHidesBarsAfterAMinuteWithoutTouch() {
        drawer(R.id.action_toggle_screensaver);
        assertEquals(activity.getString(R.string.action_disable_screensaver), drawerTitle(R.id.action_toggle_screensaver));
        // The hide timer fires between 59 and 61 seconds without a touch. A touch-down on the
        // static viewPager brings the bars back with no idle needed.
        idleFor(59);
        assertBars(View.VISIBLE);
        idleFor(2);
        assertBars(View.GONE);
        MainActivity.viewPager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertBars(View.VISIBLE);

        drawer(R.id.action_toggle_screensaver);
        assertEquals(activity.getString(R.string.action_enable_screensaver), drawerTitle(R.id.action_toggle_screensaver));
        // Once the screensaver is disabled, 61 seconds pass with the bars still shown.
        idleFor(61);
        assertBars(View.VISIBLE);
    }
}
