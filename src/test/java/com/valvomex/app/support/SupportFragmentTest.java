/*
 * Checks the support screen end to end with Robolectric: asking for the accounts permission,
 * filling the e-mail from a picked Google account, enabling Send only for valid input, posting the
 * request and returning to the form. Each test hosts a fresh SupportFragment in a plain
 * AppCompatActivity through open(), then drives it through its views. Work posted to the main
 * looper is flushed with idle() before each check, and waitFor polls for the network answer. The
 * request itself is checked by reading what the local StandIn server recorded.
 */
package com.valvomex.app.support;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.EditText;

import com.valvomex.app.MainLooper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.StandIn;
import com.valvomex.app.fragments.SupportFragment;
import com.valvomex.app.models.SupportMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    private Application app;
    /**
     * Kept as a field so a test can push the activity through lifecycle states after the send has
     * started.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private SupportFragment fragment;

    @Before
    public void setUp() {
        // Resetting StandIn before each test keeps requests from earlier tests out of counts such
        // as the single stored request checked below.
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        fragment = new SupportFragment();
        // commitNow attaches the fragment at once, so its views can be looked up through the
        // activity right after open() returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Flushes work the fragment posted while starting, such as the permission request, before
        // any test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Passes a limit of 10000 and the condition on to MainLooper.waitFor; used where the answer
     * comes from the network rather than from queued main-looper work.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        MainLooper.waitFor(10000, done::getAsBoolean);
    }

    @Test
    public void sendsRequestWithPickedGoogleAccountThenBackToForm() throws Exception {
        // One Google-type account is registered on the shadow AccountManager, so the picker menu
        // is expected to hold exactly one entry.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.miner@gmail.com", "com.google"));
        open();
        View popup = activity.findViewById(R.id.llPopup);
        View send = activity.findViewById(R.id.btnGo);
        // Before the permission is granted the picker stays hidden, and Send is disabled because
        // the form is empty.
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(send.isEnabled());

        // the screen asks for the accounts permission; the user allows it
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only GET_ACCOUNTS is expected in the request; a second permission in the array would
        // fail this check.
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        // The permission is granted on the application shadow first, so a permission check made
        // while handling the result below already sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The picker appears only after the granted result is delivered.
        assertEquals(View.VISIBLE, popup.getVisibility());

        popup.performClick();
        // The popup menu is not reachable through the view tree, so the fragment's private field
        // "menu" is read by reflection.
        Field f = SupportFragment.class.getDeclaredField("menu");
        f.setAccessible(true);
        PopupMenu menu = (PopupMenu) f.get(fragment);
        // After the size check, the menu item is fired through MenuBuilder.performItemAction,
        // which acts like a tap on that entry.
        assertEquals(1, menu.getMenu().size());
        ((MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(0), 0);
        assertEquals("ann.miner@gmail.com", field(R.id.etEmail).getText().toString());

        // The e-mail is already filled from the account, so name, subject and description complete
        // the form.
        field(R.id.etName).setText("Ann");
        field(R.id.etSubj).setText("Payout");
        field(R.id.etDesc).setText("My payout is late");
        // The button state is checked only after the looper is idle, so queued text-change work
        // has run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isEnabled());
        send.performClick();

        View sent = activity.findViewById(R.id.rlContent2);
        // The answer arrives from the server, so the test polls until the sent panel is visible
        // instead of checking right away.
        waitFor(() -> sent.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.sv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        // Both the e-mail and the description are cleared after a successful send.
        assertEquals("", field(R.id.etEmail).getText().toString());
        assertEquals("", field(R.id.etDesc).getText().toString());

        // The StandIn server listens on a local port and exposes the support requests it received
        // at this path.
        String url = "http://127.0.0.1:" + StandIn.port() + "/standin/support/requests";
        // With the "\A" delimiter the Scanner reads the whole response as one token, which is then
        // parsed as a JSON array.
        JSONArray stored = new JSONArray(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals(1, stored.length());
        assertEquals("ann.miner@gmail.com", stored.getJSONObject(0).getString("email"));
        assertEquals("Payout", stored.getJSONObject(0).getString("subject"));
        assertEquals("My payout is late", stored.getJSONObject(0).getString("description"));

        // Back shows the form again, hides the sent panel and shows the Send button.
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv).getVisibility());
        assertEquals(View.GONE, sent.getVisibility());
        assertEquals(View.VISIBLE, send.getVisibility());
    }

    @Test
    public void sendStaysDisabledForBadEmailOrEmptyDescription() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        open();
        // no Google account on the device: no picker
        assertEquals(View.GONE, activity.findViewById(R.id.llPopup).getVisibility());
        View send = activity.findViewById(R.id.btnGo);

        field(R.id.etName).setText("Ann");
        field(R.id.etEmail).setText("ann.miner@");
        field(R.id.etDesc).setText("Hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(send.isEnabled());
        // A disabled Send button is also dimmed to an alpha of 0.4.
        assertEquals(0.4f, send.getAlpha(), 0.001);

        field(R.id.etEmail).setText("ann.miner@example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isEnabled());

        // A description made only of spaces counts as empty, so Send turns off again.
        field(R.id.etDesc).setText("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(send.isEnabled());
    }

    @Test
    public void sendCancelledByLeavingTheScreenLeavesNoLoaderOnReturn() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        open();
        field(R.id.etName).setText("Ann");
        field(R.id.etEmail).setText("ann.miner@example.com");
        field(R.id.etDesc).setText("My payout is late");
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnGo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlLoading).getVisibility());
        // The activity is paused, stopped and resumed while the send is in flight; afterwards the
        // loader must be gone and Send shown again.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGo).getVisibility());
    }

    @Test
    public void requestWithoutEmailIsRefused() {
        // Called on ServerApi directly, without the UI: a missing e-mail gives "error", while an
        // empty subject is still accepted with "ok".
        assertEquals("error", ServerApi.sendSupportMessage(new SupportMessage("Ann", "", "Payout", "Late")).getStatus());
        assertEquals("ok", ServerApi.sendSupportMessage(new SupportMessage("Ann", "ann@example.com", "", "Late")).getStatus());
    }
}
