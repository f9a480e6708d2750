/*
 * Covers WelcomeActivity, the start screen, together with the LoginActivity log-out that leads
 * back to it. Without stored credentials it shows the greeting and starts LoginActivity with mode
 * 1 from Sign up and mode 0 from Log in. With stored credentials it starts MainActivityNew and
 * finishes. The push flag it passes is false on a plain start and true when the launch intent
 * carries the OPEN_DASH click action. Its start also loads the coins that CurrencyModel looks up
 * by code or by ticker.
 */
package com.valvomex.app.login;

import android.content.Intent;
import android.widget.TextView;

import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.LoginActivity;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.activities.WelcomeActivity;
import com.valvomex.app.models.CurrencyModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start screen: the greeting, the jump to the main screen when logged in, and log out back to it. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() {
        // Called before each test so that every test starts from the same StandIn state.
        StandIn.reset();
    }

    @Test
    public void greetingOffersLogInAndSignUp() throws Exception {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.welcomeText).isShown());
        assertTrue(a.findViewById(R.id.btnLogin).isShown());
        assertEquals(a.getString(R.string.singUp), ((TextView) a.findViewById(R.id.tvSignUp)).getText().toString());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.tvSignUp).performClick();
        // waitForStarted drains the started intents, so the second wait sees only the intent
        // started by Log in.
        assertEquals(1, Steps.waitForStarted(a, LoginActivity.class).getIntExtra("mode", -1));
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(0, Steps.waitForStarted(a, LoginActivity.class).getIntExtra("mode", -1));
    }

    @Test
    public void storedCredentialsOpenTheMainScreen() throws Exception {
        // Saving credentials before the activity is built is what makes its start skip the
        // greeting.
        DBHelper.saveUserCredentials("tok-miner-1", "miner@example.com");
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        Intent main = Steps.waitForStarted(a, MainActivityNew.class);
        // The default of true makes this fail if the extra is missing, so "push" must be present
        // and false.
        assertFalse(main.getBooleanExtra("push", true));
        assertTrue(a.isFinishing());
        MainActivityNew shown = Robolectric.buildActivity(MainActivityNew.class, main).setup().get();
        // Building the started intent checks that the main screen really opens with its content
        // frame shown.
        assertTrue(shown.findViewById(R.id.content_frame).isShown());
    }

    @Test
    public void notificationOpenDashIsPassedOnAsPush() throws Exception {
        DBHelper.saveUserCredentials("tok-miner-1", "miner@example.com");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("click_action", "OPEN_DASH");
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, push).setup().get();

        assertTrue(Steps.waitForStarted(a, MainActivityNew.class).getBooleanExtra("push", false));
    }

    @Test
    public void logoutDeletesCredentialsAndReturnsToTheGreeting() throws Exception {
        DBHelper.saveUserCredentials("tok-miner-1", "miner@example.com");
        // A coin is added first so the test can see that log-out empties the active contract list.
        App.activeContracts.add("xmr");
        // LoginActivity is built without extras, only to reach logout.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();

        a.logout();
        assertTrue(App.activeContracts.isEmpty());
        assertEquals("", DBHelper.getTokenEnc());
        // After log-out both the token and the stored login read back as empty strings.
        assertEquals("", DBHelper.getUserSettings(false).getLogin());
        Intent welcome = Steps.waitForStarted(a, WelcomeActivity.class);
        assertTrue(a.isFinishing());

        WelcomeActivity greeting = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // With no credentials left, the greeting stays open instead of forwarding to the main
        // screen.
        assertFalse(greeting.isFinishing());
        assertTrue(greeting.findViewById(R.id.btnLogin).isShown());
    }

    /** The coins of the pool config are found by code and by ticker. */
    @Test
    public void startLoadsPoolCoinsFoundByCodeOrTicker() {
        // Only setup() is needed here, because the coins are loaded during the start without any
        // wait.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("Monero", CurrencyModel.instance.byCode("xmr").name);
        assertEquals("xmr", CurrencyModel.instance.byTicker("XMR").code);
    }
}
