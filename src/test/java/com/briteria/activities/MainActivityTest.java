/*
 * Builds MainActivity once and checks its frame: a shown toolbar, six tabs each with an icon, and
 * a drawer with an export item and a header. It also checks that each tab leads to its own page of
 * the view pager. The drawer opens without animation so its state can be read at once. After each
 * tab select the main looper runs before the pager's current page is compared.
 */
package com.briteria.activities;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.briteria.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarSixTabsAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        assertTrue(toolbar.isShown());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(6, tabs.getTabCount());
        for (int i = 0; i < 6; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        assertNotNull(drawer.getMenu().findItem(R.id.action_export_csv));
        assertNotNull(drawer.getHeaderView(0).findViewById(R.id.tvAwakeTime));
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so isDrawerOpen is already true right after the call.
        drawerLayout.openDrawer(drawer, false);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        // every tab opens its own page
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Counting down from 5 makes each select after the first move one page. Ending at 0 leaves
        // the first page showing when the sleep button is checked.
        for (int i = 5; i >= 0; i--) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, activity.sleepFragment.sleepButton.getVisibility());
    }
}
