/*
 * Drives AuthenticationActivity's PIN pad through Robolectric in three modes: setting a new PIN,
 * checking a stored one, and changing it. Each test opens the activity with a mode in the "data"
 * extra and taps digit keys found by tag. It reads the pad's title to see which step the pad is
 * on. It then checks the PIN stored through DBHelper and whether the activity finished. Tests that
 * need an existing PIN store one through DBHelper before opening the pad.
 */
package com.valvomex.app.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telritro.passcodeview.PinView;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.AuthenticationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting, checking and changing the PIN on the PIN pad. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @Before
    public void setUp() {
        // Called before each test so that every test starts from the same StandIn state.
        StandIn.reset();
        // A normal permission, granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private static AuthenticationActivity open(int mode) {
        // The mode travels as the int extra "data"; the tests pass MODE_FIRST_PASS, MODE_TYPE_PASS
        // or MODE_NEW_PASS.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class).putExtra("data", mode);
        // setup() takes the activity through create, start and resume, so the pad is laid out and
        // clickable when this returns.
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }

    private static void type(Activity a, String digits) {
        PinView pin = a.findViewById(R.id.pin_view);
        // Each digit is typed by clicking the key whose tag is "key_" plus that character, so
        // "1234" clicks key_1 to key_4 in that order; a character with no matching key makes
        // findViewWithTag return null and the click throw.
        for (char c : digits.toCharArray()) pin.findViewWithTag("key_" + c).performClick();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.pin_view).findViewWithTag("pin_title")).getText().toString();
    }

    @Test
    public void newPinIsEnteredTwiceAndSaved() {
        AuthenticationActivity a = open(AuthenticationActivity.MODE_FIRST_PASS);
        assertEquals(a.getString(R.string.enterPin), title(a));
        type(a, "1234");
        assertEquals(a.getString(R.string.repeatPin), title(a));
        // The second, matching entry is what stores the PIN and finishes the activity.
        type(a, "1234");

        assertArrayEquals(new int[] {1, 2, 3, 4}, DBHelper.getPincode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void differentSecondEntryIsRefusedAndAskedAgain() {
        assertNull(DBHelper.getPincode());
        AuthenticationActivity a = open(AuthenticationActivity.MODE_FIRST_PASS);
        type(a, "1234");
        // A mismatched second entry stores nothing and does not finish; the title switches to
        // enterNew and the two-entry cycle starts over, as the 5555 pair below shows.
        type(a, "4321");
        assertEquals(a.getString(R.string.enterNew), title(a));
        assertNull(DBHelper.getPincode());
        assertFalse(a.isFinishing());

        type(a, "5555");
        type(a, "5555");
        assertArrayEquals(new int[] {5, 5, 5, 5}, DBHelper.getPincode());
    }

    @Test
    public void rightPinPassesTheCheckAndWrongOneIsRefused() {
        DBHelper.setPincode(new int[] {1, 2, 3, 4});
        AuthenticationActivity a = open(AuthenticationActivity.MODE_TYPE_PASS);
        // A wrong PIN leaves the pad open at its enterPin title, ready for another try.
        type(a, "9999");
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.enterPin), title(a));

        type(a, "1234");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The caller learns of success both from RESULT_OK and from a true "data" extra in the
        // result intent.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("data", false));
    }

    @Test
    public void changeChecksTheOldPinThenSetsTheNewOne() {
        DBHelper.setPincode(new int[] {1, 2, 3, 4});
        AuthenticationActivity a = open(AuthenticationActivity.MODE_NEW_PASS);
        // In change mode the old PIN is checked first, and only after it matches does the pad ask
        // for the new one twice.
        type(a, "1234");
        assertEquals(a.getString(R.string.enterNew), title(a));
        type(a, "8642");
        type(a, "8642");

        assertArrayEquals(new int[] {8, 6, 4, 2}, DBHelper.getPincode());
        assertTrue(a.isFinishing());
    }
}
