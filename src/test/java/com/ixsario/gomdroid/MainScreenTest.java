/*
 * Checks the main screen's two-page pager and its teardown. Page buttons and a swipe both change
 * the page and leave the unselected page's button at half alpha. A settings page whose view was
 * rebuilt must leave no thread of GomSettingFragment's inner classes running after destroy, and
 * LogWindow must finish on create.
 */
package com.ixsario.gomdroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Transformation;

import com.ixsario.gomdroid.activities.LogWindow;
import com.ixsario.gomdroid.fragments.GomSettingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends GomTestBase {

    /**
     * Samples the animation set on the button at time 0; a button with no animation would throw
     * NullPointerException here.
     */
    private float alpha(int id) {
        Transformation t = new Transformation();
        View button = activity.findViewById(id);
        button.getAnimation().getTransformation(0, t);
        return t.getAlpha();
    }

    @Test
    public void tabsAndSwipesSwitchPagesAndDimTheOtherButton() throws Exception {
        launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.connect_guide), text(R.id.tvConnectLabel));
        assertEquals(.5f, alpha(R.id.ibSetting), 0.01);

        activity.findViewById(R.id.ibSetting).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(.5f, alpha(R.id.ibConnect), 0.01);
        assertEquals(1f, alpha(R.id.ibSetting), 0.01);

        activity.findViewById(R.id.ibConnect).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(.5f, alpha(R.id.ibSetting), 0.01);

        // setCurrentItem goes through the pager's page-change path rather than a button's click
        // handler, so this checks the dimming that a swipe triggers.
        pager.setCurrentItem(1); // a swipe
        assertEquals(.5f, alpha(R.id.ibConnect), 0.01);
    }

    private static long settingsWatchers() {
        // Counts live threads with a stack frame from a nested or anonymous class of
        // GomSettingFragment (names with '$'); a thread running only other classes' code is not
        // counted.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(GomSettingFragment.class.getName() + "$"))).count();
    }

    @Test
    public void aRebuiltSettingsPageLeavesNoWatcherRunningOnceTheAppCloses() throws Exception {
        launch();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment settings = activity.getPageAdapter().getItem(1);
        // the pager takes a page's view away and builds it again, as it does with pages out of its reach
        fm.beginTransaction().detach(settings).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(settings).commit();
        fm.executePendingTransactions();
        controller.pause().stop().destroy();
        // Cleared so that closeActivity does not tear the destroyed activity down again.
        controller = null;
        // The threads may stop some time after destroy, hence a wait of up to 15 s rather than a
        // single check.
        waitFor("the settings page's watchers to stop", () -> settingsWatchers() == 0);
    }

    @Test
    public void logWindowFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(LogWindow.class).create().get().isFinishing());
    }
}
