/*
 * Exercises SettingsActivity's switches and buttons and follows their effects into other screens.
 * setUp gives each test a logged-in user and a fresh SettingsActivity. Keep-screen-on is checked
 * on a separately started MainActivityNew, which must pick up the flag on resume. Turning
 * notifications off is checked by watching the Firebase instance token change once WelcomeActivity
 * starts.
 */
package com.valvomex.app.main;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.AuthenticationActivity;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.activities.SettingsActivity;
import com.valvomex.app.activities.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;

    @Before
    public void setUp() {
        StandIn.reset();
        MainTests.loggedIn();
        DBHelper.setLastScreen(5);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void keepScreenOnIsStoredAndAppliedByTheMainScreen() {
        ActivityController<MainActivityNew> main = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        int flags = main.get().getWindow().getAttributes().flags;
        // Before the switch is touched the main window must lack FLAG_KEEP_SCREEN_ON, so the later
        // check proves that the switch set it.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        settings.findViewById(R.id.swKeepScreen).performClick();
        assertTrue(DBHelper.isKeepScreen());

        // Only a pause and a resume separate the two checks, so the setting has to be applied on
        // resume and not only at creation.
        main.pause().resume();
        flags = main.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void notificationsOffIsStoredAndDropsThePushIdentity() throws Exception {
        assertTrue(DBHelper.getUserSettings(false).isUseNotific());
        settings.findViewById(R.id.swNotifications).performClick();
        assertFalse(DBHelper.getUserSettings(false).isUseNotific());

        String before = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // A token different from the one read before shows that the old push identity was dropped;
        // waitFor allows up to 10 s for that to happen.
        MainTests.waitFor(() -> !before.equals(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void changePinOpensPinChange() {
        settings.findViewById(R.id.tvChangePin).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        // Here data is 2, whereas OK on the set-PIN prompt sends 1.
        assertEquals(2, next.getIntExtra("data", 0));
    }

    @Test
    public void showsVersionAndLogsOut() {
        assertEquals("Version 67", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());
        settings.findViewById(R.id.btnLogout).performClick();
        // Logging out must clear both the stored token and the login, open WelcomeActivity and
        // finish settings.
        assertEquals("", DBHelper.getTokenEnc());
        assertEquals("", DBHelper.getUserSettings(false).getLogin());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
