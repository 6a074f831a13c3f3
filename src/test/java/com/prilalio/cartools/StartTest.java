/*
 * Drives the app's entry with Robolectric, using app and waitFor from AppTestBase. When the
 * first-use preference is not stored as false, MainActivity finishes itself and starts
 * GuideActivity with the boolean extra "type" set. The guide's start view on its third page
 * reopens MainActivity, stores the preference as false and finishes. With the preference stored as
 * false, MainActivity stays open, tab clicks and pager moves keep tab and page in step, and back
 * must be pressed twice to finish.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.prilalio.cartools.activity.GuideActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J1: the start, the first-use guide, the four tabs and leaving by back twice. */
public class StartTest extends AppTestBase {

    /**
     * The package manager's launch intent for this package; both tests start MainActivity with it.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstUseShowsGuideWhoseStartOpensMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("type", false));

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // The guide hides its custom action bar when opened with this intent.
        assertEquals(View.GONE, guideActivity.findViewById(R.id.customactionbar).getVisibility());
        ViewPager pager = guideActivity.findViewById(R.id.viewpager);
        // Child 2 is the third page view the pager holds; its start view must already be visible
        // there without swiping.
        View start = pager.getChildAt(2).findViewById(R.id.tv_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
        // The default of true makes this pass only if the click stored false under the key.
        assertFalse(PreferenceUtil.getBoolean("peference_first_use_app", true));
        assertTrue(guideActivity.isFinishing());
    }

    @Test
    public void laterStartsOpenMainActivityWhoseTabsSelectTheirPages() {
        // Stored as false first, so MainActivity does not hand over to the guide as in the test
        // above.
        PreferenceUtil.commitBoolean("peference_first_use_app", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertFalse(main.isFinishing());
        int[] tabs = {R.id.rl_main_tab_square, R.id.rl_main_tab_yinji, R.id.rl_main_tab_car, R.id.rl_main_tab_person};
        // Counting down from the last tab means every click after the first moves the pager off
        // the page the previous click chose, so no check passes on a leftover page; index i is
        // also the expected page index.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            waitFor(() -> true);
            assertEquals(i, main.mViewPager.getCurrentItem());
            assertTrue(main.findViewById(tabs[i]).isSelected());
        }
        // Now the other way round: setting the pager directly must move the selection, and page 2
        // is the car tab.
        main.mViewPager.setCurrentItem(2);
        assertTrue(main.findViewById(R.id.rl_main_tab_car).isSelected());
        // The square tab was the last one clicked in the loop, so this shows that the old tab is
        // deselected.
        assertFalse(main.findViewById(R.id.rl_main_tab_square).isSelected());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Called straight on the activity, so only its own key handling runs; the first press
        // shows the toast and leaves the activity open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(app.getString(R.string.tunout_after_retry), ShadowToast.getTextOfLatestToast());
        // A second press right after the first finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
