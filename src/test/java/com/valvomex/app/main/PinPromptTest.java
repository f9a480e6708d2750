/*
 * Checks the set-PIN prompt the main screen shows to a logged-in user who has not answered it yet.
 * OK must open AuthenticationActivity with data 1, and Cancel must be stored so that a later start
 * shows no dialog. Unlike MainTests.loggedIn, setUp never calls setPincodeCanceled, and that is
 * what lets the prompt appear.
 */
package com.valvomex.app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.AuthenticationActivity;
import com.valvomex.app.activities.MainActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinPromptTest {

    @Before
    public void setUp() {
        StandIn.reset();
        DBHelper.saveUserCredentials(MainTests.TOKEN, MainTests.EMAIL);
        DBHelper.setLastScreen(5);
    }

    private static MainActivityNew start() {
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup().get();
        // Idling after setup lets any dialog the activity queued on the main looper appear before
        // prompt() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog prompt() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Comparing against the string resource keeps the check valid in any locale.
        assertEquals(dialog.getContext().getString(R.string.setPinPlease), message.getText().toString());
        return dialog;
    }

    @Test
    public void okOpensPinSetting() {
        MainActivityNew activity = start();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("data", 0));
    }

    @Test
    public void cancelIsRememberedAndNotAskedAgain() {
        start();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DBHelper.getPincodeCanceled());

        // Clears the latest-dialog record, so the null check below sees only dialogs from the
        // second start.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
