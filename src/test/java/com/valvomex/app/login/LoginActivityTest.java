/*
 * Exercises LoginActivity end to end against the StandIn server. The cases are plain log-in, a
 * wrong password, a two-factor code, a reCAPTCHA round, a sign task, sign-up followed by log-out
 * and a new log-in, the password strength rating and re-login mode. Most tests open the screen as
 * WelcomeActivity does, then type into the email and password fields and press Go. The log-in work
 * ends asynchronously, so results are awaited with Steps.waitFor or Steps.waitForStarted before
 * DBHelper, toasts or the StandIn user entry are checked. TextToastShadow gives toasts the text
 * view that LoginActivity reads.
 */
package com.valvomex.app.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.LoginActivity;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.activities.SettingsActivity;
import com.valvomex.app.activities.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, its server-driven steps, sign up and re-login, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // Called before each test so that accounts and their answers start from the same StandIn
        // state.
        StandIn.reset();
    }

    /** The login screen as the greeting's Log in (btnLogin) or Sign up (tvSignUp) opens it. */
    private LoginActivity openFromWelcome(int control) throws Exception {
        // The greeting is built afresh each time, so its start logic runs with whatever DBHelper
        // holds at that moment.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(control).performClick();
        // Building LoginActivity from the intent the greeting actually started keeps that intent's
        // extras, such as the mode chosen by the clicked control.
        Intent intent = Steps.waitForStarted(welcome, LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) a.findViewById(R.id.passwordEdit)).setText(password);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void logInSavesCredentialsSendsPushTokenAndOpensMain() throws Exception {
        // The stored last login is what pre-fills the email field checked below.
        DBHelper.setLastLogin("miner@example.com");
        LoginActivity a = openFromWelcome(R.id.btnLogin);
        assertEquals("miner@example.com", text(a, R.id.emailEdit));
        Button go = a.findViewById(R.id.btnGo);
        // Go stays disabled while the password is empty, even with the email filled in.
        assertFalse(go.isEnabled());

        ((EditText) a.findViewById(R.id.passwordEdit)).setText("Mining-Pass1");
        assertTrue(go.isEnabled());
        go.performClick();

        // Waiting for MainActivityNew to start ensures the log-in call has returned before the
        // stored token and login are read.
        Steps.waitForStarted(a, MainActivityNew.class);
        assertEquals("tok-miner-1", DBHelper.getTokenEnc());
        assertEquals("miner@example.com", DBHelper.getUserSettings(false).getLogin());
        final String push = FirebaseInstanceId.getInstance().getToken();
        // The push token is polled for rather than checked once, because it may reach StandIn
        // after the main screen has started.
        Steps.waitFor(() -> {
            JsonObject user = Steps.standInUser("miner@example.com");
            return user.has("pushToken") && push.equals(user.get("pushToken").getAsString());
        });
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        LoginActivity a = openFromWelcome(R.id.btnLogin);
        // This test submits with the Done action of the password field instead of pressing Go.
        type(a, "other@example.com", "Not-The-Pass1");
        ((EditText) a.findViewById(R.id.passwordEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        Steps.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the server's message text, and the token stays empty. The loading
        // overlay is hidden again and the screen stays open for another try.
        assertEquals("Email and password didn't match", ShadowToast.getTextOfLatestToast());
        assertEquals("", DBHelper.getTokenEnc());
        assertEquals(View.GONE, a.findViewById(R.id.rlLoading).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void twoFactorShowsTheCodeFieldAndSendsTheCode() throws Exception {
        LoginActivity a = openFromWelcome(R.id.btnLogin);
        type(a, "totp@example.com", "Totp-Pass333");
        a.findViewById(R.id.btnGo).performClick();

        final EditText code = a.findViewById(R.id.verificationCodeEdit);
        // The code field becomes visible only once the server asks for a second factor, and no
        // token is stored until the code is sent.
        Steps.waitFor(() -> code.getVisibility() == View.VISIBLE);
        assertEquals("", DBHelper.getTokenEnc());

        code.setText("246810");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Steps.waitForStarted(a, MainActivityNew.class);
        assertEquals("tok-totp-3", DBHelper.getTokenEnc());
    }

    @Test
    public void reCaptchaTokenIsFetchedAndTheLoginRetried() throws Exception {
        // A direct ServerApi call first confirms that StandIn asks this account for reCAPTCHA and
        // for a generated token, so the log-in through the screen must go through that round.
        ServerApi.AuthResult asked = ServerApi.loginOrRegister("captcha@example.com", "Captcha-Pass4", "", true, null, 0, "", 0);
        assertTrue(asked.needReCaptcha && asked.needGenerateRC);

        LoginActivity a = openFromWelcome(R.id.btnLogin);
        type(a, "captcha@example.com", "Captcha-Pass4");
        a.findViewById(R.id.btnGo).performClick();

        Steps.waitForStarted(a, MainActivityNew.class);
        // The toast shows that the reCAPTCHA prompt appeared before the retried log-in succeeded.
        assertTrue(ShadowToast.showedToast("Please fill reCAPTCHA"));
        assertEquals("tok-captcha-4", DBHelper.getTokenEnc());
    }

    @Test
    public void signTaskIsSentBackAndTheLoginRetried() throws Exception {
        LoginActivity a = openFromWelcome(R.id.btnLogin);
        type(a, "signer@example.com", "Signer-Pass55");
        a.findViewById(R.id.btnGo).performClick();

        // Only the final start of MainActivityNew and the stored token are checked, so the
        // sign-task exchange before them is covered only by its outcome.
        Steps.waitForStarted(a, MainActivityNew.class);
        assertEquals("tok-signer-5", DBHelper.getTokenEnc());
    }

    @Test
    public void signedUpUserLogsOutAndLogsInAgain() throws Exception {
        LoginActivity a = openFromWelcome(R.id.tvSignUp);
        // Opened from Sign up, the header reads SIGN_UP instead of the log-in title.
        assertEquals(a.getString(R.string.SIGN_UP), text(a, R.id.tvLogIn));
        type(a, "newbie@example.com", "New-Miner-2024");
        a.findViewById(R.id.btnGo).performClick();

        Steps.waitForStarted(a, MainActivityNew.class);
        JsonObject user = Steps.standInUser("newbie@example.com");
        // The new account's token is read from StandIn's user entry because it is not known in
        // advance; the same value must come back on the later log-in.
        String token = user.get("token").getAsString();
        assertEquals(token, DBHelper.getTokenEnc());
        assertEquals("newbie@example.com", DBHelper.getLastLogin());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Log-out from SettingsActivity clears the token, but the last login survives, as the
        // pre-filled email field below shows.
        settings.findViewById(R.id.btnLogout).performClick();
        assertEquals("", DBHelper.getTokenEnc());
        a = openFromWelcome(R.id.btnLogin);
        assertEquals("newbie@example.com", text(a, R.id.emailEdit));
        ((EditText) a.findViewById(R.id.passwordEdit)).setText("New-Miner-2025");
        // Clearing the toast record makes the next wait see only the toast of this failed attempt.
        ShadowToast.reset();
        a.findViewById(R.id.btnGo).performClick();
        Steps.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Email and password didn't match", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.passwordEdit)).setText("New-Miner-2024");
        a.findViewById(R.id.btnGo).performClick();
        Steps.waitForStarted(a, MainActivityNew.class);
        assertEquals(token, DBHelper.getTokenEnc());
    }

    @Test
    public void passwordStrengthLabelAndGoFollowTheRating() throws Exception {
        LoginActivity a = openFromWelcome(R.id.tvSignUp);
        Button go = a.findViewById(R.id.btnGo);
        // Each row holds a password, the label expected under it and whether Go should be enabled.
        // For example, "abcdefg12" has digits but no capital and rates medium with Go disabled,
        // while "Abcdefg12" rates strong and enables Go.
        String[][] steps = {
                {"abcdefgh", a.getString(R.string.password_strength_weak), "false"},
                {"abcdefg12", a.getString(R.string.password_strength_medium), "false"},
                {"Abcdefg12", a.getString(R.string.password_strength_strong), "true"},
                {"Abcdefg12!xyz", a.getString(R.string.password_strength_strong), "true"},
        };
        for (String[] step : steps) {
            type(a, "newbie@example.com", step[0]);
            // The password is passed as the failure message, so a failing row names itself.
            assertEquals(step[0], step[1], text(a, R.id.passwordValidation));
            assertEquals(step[0], Boolean.parseBoolean(step[2]), go.isEnabled());
        }
        // The colour of the strong label is kept so that the weak label can be shown to use a
        // different colour.
        int strong = ((TextView) a.findViewById(R.id.passwordValidation)).getCurrentTextColor();
        type(a, "newbie@example.com", "abcdefgh");
        assertNotEquals(strong, ((TextView) a.findViewById(R.id.passwordValidation)).getCurrentTextColor());
    }

    @Test
    public void reLoginReturnsThePasswordWithoutOpeningMain() throws Exception {
        DBHelper.setLastLogin("miner@example.com");
        // Re-login mode is entered through the "mode" extra set to RELOGIN_MODE, without going
        // through the greeting.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("mode", LoginActivity.RELOGIN_MODE);
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("miner@example.com", text(a, R.id.emailEdit));
        ((EditText) a.findViewById(R.id.passwordEdit)).setText("Mining-Pass1");
        a.findViewById(R.id.btnGo).performClick();

        Steps.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("data", false));
        // In this mode the typed password goes back to the caller in the "pass" extra.
        assertEquals("Mining-Pass1", result.getStringExtra("pass"));
        // Drains every started intent and checks that none of them targets MainActivityNew; an
        // intent with no component is compared as an empty name.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivityNew.class.getName(), i.getComponent() == null ? "" : i.getComponent().getClassName());
        }
    }
}
