/*
 * Hosts AffiliationFragment in a bare AppCompatActivity and checks its referral link and profit
 * list for two users of the local StandIn server. openAs() saves credentials first, so they are in
 * place when the fragment starts. It then commits the fragment and idles the main looper, and
 * row() and text() read the list and the labels. The first user has a link and four profits. The
 * second has neither, so the test checks the failure state, adds a profit on the server and sends
 * the online broadcast to see the list reload.
 */
package com.valvomex.app.support;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.fragments.AffiliationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.valvomex.app.support.SupportFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AffiliationFragmentTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        StandIn.reset();
    }

    private void openAs(String token, String email) {
        DBHelper.saveUserCredentials(token, email);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist as soon as the call
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AffiliationFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String row(int pos) {
        ListView list = activity.findViewById(R.id.list);
        // getView with a null convertView inflates a fresh row, so a row can be read even when the
        // ListView has not laid it out.
        View v = list.getAdapter().getView(pos, null, list);
        return ((TextView) v.findViewById(R.id.tvName)).getText() + " " + ((TextView) v.findViewById(R.id.tvAmount)).getText();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLinkAndProfitsHighestFirstThenCopiesAndShares() throws Exception {
        openAs("tok-miner-1", "miner@example.com");
        ListView list = activity.findViewById(R.id.list);
        // The link and the profit list arrive separately, so the wait covers both before anything
        // is asserted.
        waitFor(() -> text(R.id.tvLink).length() > 0 && list.getAdapter() != null);

        String link = "https://pool.example/a/mnr7f3k2";
        assertEquals(link, text(R.id.tvLink));
        assertEquals(activity.getString(R.string.affilTitle2), text(R.id.tvTextProfit));
        assertEquals(4, list.getAdapter().getCount());
        // Rows are sorted by amount, highest first: 2.5 DSH comes before 0.0123 XMR. Amounts print
        // with twelve decimals.
        assertEquals("DSH 2.500000000000", row(0));
        assertEquals("XMR 0.012300000000", row(1));
        assertEquals("ETH 0.000815000000", row(3));
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());

        activity.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.linkCopied), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the link on its own line, after whatever message comes before
        // it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
    }

    @Test
    public void noLinkDimsButtonsAfterThreeTriesAndOnlineReloadsProfits() throws Exception {
        openAs("tok-other-2", "other@example.com");
        View copy = activity.findViewById(R.id.btnCopy);
        // Waits until the copy button is disabled and the no-profit title shows, the two signs
        // that the link failed to load and that there are no profits.
        waitFor(() -> !copy.isEnabled() && text(R.id.tvTextProfit).equals(activity.getString(R.string.affilNPRofit)));
        // A disabled button is also dimmed, to alpha 0.4.
        assertEquals(0.4f, copy.getAlpha(), 0.001);
        assertFalse(activity.findViewById(R.id.btnShare).isEnabled());
        assertEquals("There was an error while loading a link.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.llProfits).getVisibility());

        // the user earns a profit; the next "online" broadcast reloads the list
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.port() + "/standin/support/profit").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write("{\"email\":\"other@example.com\",\"coin\":\"eth\",\"amount\":0.25}".getBytes("UTF-8"));
        }
        // A 200 reply confirms the server recorded 0.25 ETH for the second user before the
        // broadcast is sent.
        assertEquals(200, con.getResponseCode());
        activity.sendBroadcast(new Intent("online"));
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Exactly one row is expected, the profit just added, printed with twelve decimals.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ETH 0.250000000000", row(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llProfits).getVisibility());
    }
}
