/*
 * Robolectric tests of the dashboard activities. They check MainActivity's action bar, ad banner,
 * and share and home menu items, and how its grid picks a column count from the screen width. A
 * subclass that hides its bar and shows no ads is checked alongside it.
 */
package com.MiraLor.coldplay.allsongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Turns off the action bar and ads to check that the dashboard follows these two overrides;
     * with them, dashBoardIndex is expected to stay -1.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean hidesActionBar() {
            return true;
        }

        @Override
        protected boolean showsAds() {
            return false;
        }
    }

    @Test
    public void dashboardStartsWithItsIndexBannerAndShareItem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(0, activity.dashBoardIndex);
        assertTrue(activity.getSupportActionBar().isShowing());
        LinearLayout banner = activity.findViewById(R.id.contentAdLayout);
        // With ads shown, the banner layout holds one child view.
        assertEquals(1, banner.getChildCount());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void dashboardHidesItsActionBar() {
        HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.dashBoardIndex);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void shareItemStartsTheChooserAndHomeFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Share opens a chooser that wraps a SEND intent whose text starts with the app name; home
        // then finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name)));

        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private static RecyclerView laidOutGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets layout passes that were posted for later finish before the
        // span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recyclerView);
    }

    private static int spanCountOf(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * The qualifiers give a 1920 by 1080 dp landscape screen at mdpi, where one dp is one pixel,
     * matching the pixel figures below.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void gridFitsItsColumnsToALandscapeWidth() {
        // Portrait width 1080 px over a rough 3 columns gives 360 px; 1920 / 5 = 384 is closest.
        RecyclerView recyclerView = laidOutGrid();
        assertEquals(5, spanCountOf(recyclerView));

        // Attached again, the grid is fitted from the rough count, not from its last fit.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing the view and adding it back detaches and attaches it again, and the looper then
        // runs the new layout.
        parent.removeView(recyclerView);
        parent.addView(recyclerView, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCountOf(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void gridKeepsTheRoughCountInPortrait() {
        // In portrait the span count is expected to be ROUGH_COLUMN_COUNT itself, with no fitting
        // to a wider screen.
        assertEquals(AndromoRecyclerActivity.ROUGH_COLUMN_COUNT, spanCountOf(laidOutGrid()));
    }
}
