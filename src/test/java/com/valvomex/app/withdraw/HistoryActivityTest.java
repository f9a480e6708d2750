/*
 * Checks the two-tab HistoryActivity: the withdraw tab shows first, the history tab is created
 * when first selected, and the two tabs are switched by hiding one fragment and showing the other.
 * A coin picked in the history tab also changes the coin and balance in the withdraw tab. A second
 * test parses the withdrawal history under a Turkish default locale and checks that the status
 * still parses.
 */
package com.valvomex.app.withdraw;

import static com.valvomex.app.withdraw.WithdrawTestSupport.fragment;
import static com.valvomex.app.withdraw.WithdrawTestSupport.openHistory;
import static com.valvomex.app.withdraw.WithdrawTestSupport.signIn;
import static com.valvomex.app.withdraw.WithdrawTestSupport.view;
import static com.valvomex.app.withdraw.WithdrawTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.models.SimpleCurrency;
import com.valvomex.app.models.WithdrawalItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Before
    public void setUp() {
        // Each test here starts signed in through signIn(7); the withdraw tab then starts on xmr.
        signIn(7);
    }

    @Test
    public void tabsShowOneScreenAtATimeAndFollowTheCoinPickedInTheOther() {
        // The balances "mro=1.25" and "bcn=350" are passed to openHistory; the withdraw tab shows
        // the first one as "1.25".
        HistoryActivity activity = openHistory(false, true, "mro=1.25", "bcn=350");
        Fragment withdraw = fragment(activity, "withdraw");
        assertTrue(withdraw.isVisible());
        // The history fragment is not created until its tab is selected.
        assertNull(fragment(activity, "history"));
        waitUntil(() -> view(withdraw, R.id.rlLoading).getVisibility() == View.GONE);
        assertEquals("1.25", ((TextView) view(withdraw, R.id.tvBalance)).getText().toString());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Selecting the second tab hides the withdraw fragment instead of removing it, so its
        // state stays for the switch back.
        tabs.getTabAt(1).select();
        Fragment history = fragment(activity, "history");
        assertTrue(history.isVisible());
        assertTrue(withdraw.isHidden());

        view(history, R.id.rlCoins).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is not run; a result with Bytecoin is delivered straight to the activity.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", new SimpleCurrency("Bytecoin", "bcn")));

        tabs.getTabAt(0).select();
        assertTrue(withdraw.isVisible());
        assertTrue(history.isHidden());
        assertEquals("bcn", ((TextView) view(withdraw, R.id.tvName)).getText().toString());
        // The withdraw tab now shows the bcn balance of 350, printed as "350.0".
        assertEquals("350.0", ((TextView) view(withdraw, R.id.tvBalance)).getText().toString());
    }

    /** A Turkish device lower-cases "FINISHED" with a dotless i; statuses still match. */
    @Test
    public void statusesMatchOnATurkishDevice() {
        // The default locale applies to the whole JVM, so it is saved here and put back in finally
        // to keep other tests from running in Turkish.
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            List<WithdrawalItem> items = ServerApi.getWithdrawalHistory("mro", WithdrawTestSupport.TOKEN).getList();
            // Entry 1 of the mro history is the one expected to be finished.
            assertEquals(WithdrawalItem.STATUS.FINISHED, items.get(1).getOpStatus());
        } finally {
            Locale.setDefault(device);
        }
    }
}
