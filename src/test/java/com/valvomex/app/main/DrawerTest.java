/*
 * Tests the navigation drawer of MainActivityNew: which fragment a start shows, and how tapping a
 * row switches the content and stores it in DBHelper. It also checks the wake lock held while the
 * screen is alive. start and tapRow idle the main looper after acting, so the activity's fragment
 * work has run before the content frame is inspected. A push extra opens ChatFragment instead of
 * the stored screen.
 */
package com.valvomex.app.main;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.activities.SettingsActivity;
import com.valvomex.app.fragments.AffiliationFragment;
import com.valvomex.app.fragments.ChatFragment;
import com.valvomex.app.fragments.SupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        StandIn.reset();
        MainTests.loggedIn();
    }

    private static MainActivityNew start(Intent intent) {
        ActivityController<MainActivityNew> c = Robolectric.buildActivity(MainActivityNew.class, intent).setup();
        // Fragment transactions committed during the start run later on the main looper, so
        // shown() would see stale content without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static Fragment shown(MainActivityNew activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tapRow(MainActivityNew activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        // The row is clicked through performItemClick with a freshly made row view, using the
        // position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowShowsItsScreenAndTheNextStartOpensIt() {
        DBHelper.setLastScreen(5);
        MainActivityNew activity = start(new Intent());
        assertTrue(shown(activity) instanceof SupportFragment);
        ListView list = activity.findViewById(R.id.left_drawer);
        // The drawer has seven rows, and row 4 reports itself as disabled.
        assertEquals(7, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(4));

        tapRow(activity, 2);
        assertTrue(shown(activity) instanceof AffiliationFragment);
        // Choosing row 2 stores 2 as the last screen.
        assertEquals(2, DBHelper.getLastScreen());

        tapRow(activity, 6);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Row 6 starts SettingsActivity instead of changing the content, and the stored screen
        // stays at 2.
        assertEquals(2, DBHelper.getLastScreen());

        // A new activity opens on the stored screen 2, which is AffiliationFragment.
        assertTrue(shown(start(new Intent())) instanceof AffiliationFragment);
    }

    @Test
    public void pushOpensChat() {
        DBHelper.setLastScreen(5);
        // Although the stored screen is 5, the push extra makes the start show ChatFragment.
        MainActivityNew activity = start(new Intent().putExtra("push", true));
        assertTrue(shown(activity) instanceof ChatFragment);
    }

    @Test
    public void wakeLockIsHeldUntilTheScreenCloses() {
        ActivityController<MainActivityNew> c = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup();
        // The latest wake lock right after setup is the one the activity acquired while starting.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Taking the activity through pause, stop and destroy must leave the lock released.
        c.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }
}
