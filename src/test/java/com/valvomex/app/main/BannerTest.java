/*
 * Tests the banner on MainActivityNew: closing it or tapping it records it as closed through
 * DBHelper, and each action logs one analytics event. setUp opens the activity as a logged-in user
 * and lets the main looper idle so posted work has run. It then asserts the banner is visible,
 * which is the starting point of both tests.
 */
package com.valvomex.app.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private MainActivityNew activity;
    private int eventsBefore;

    @Before
    public void setUp() {
        StandIn.reset();
        MainTests.loggedIn();
        DBHelper.setLastScreen(5);
        // The event count taken before the activity starts is the baseline that lastEvent compares
        // against.
        eventsBefore = Answers.getInstance().getLogged().size();
        activity = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup().get();
        // Idling the main looper runs posted work, so the visibility check below sees the settled
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlBannerLayout).getVisibility());
    }

    private String lastEvent() {
        List<CustomEvent> logged = Answers.getInstance().getLogged();
        // Exactly one event must have been logged since setUp; a second one would fail here.
        assertEquals(eventsBefore + 1, logged.size());
        return logged.get(logged.size() - 1).getName();
    }

    @Test
    public void closeHidesItForGood() {
        activity.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rlBannerLayout).getVisibility());
        assertTrue(DBHelper.isBannerClosed());
        assertEquals("closeBanner", lastEvent());

        // A fresh activity reads the stored closed flag and starts with the banner already gone.
        MainActivityNew again = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.rlBannerLayout).getVisibility());
    }

    @Test
    public void tapOpensItsLink() {
        activity.findViewById(R.id.ivBanner).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the host of the opened link is checked, not its path or query.
        assertEquals("app.appsflyer.com", view.getData().getHost());
        assertEquals("openBanner", lastEvent());
        assertTrue(DBHelper.isBannerClosed());
    }
}
