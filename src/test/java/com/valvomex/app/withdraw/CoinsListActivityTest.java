/*
 * Checks the coin picker (CoinsListActivity) as opened from both tabs of the history screen. Each
 * test clicks a tab's coin area, takes the intent the activity started for a result, and builds
 * the picker from it with Robolectric. The picker's rows are inspected through its adapter, then a
 * row tap, Back or Home finishes it. In the first test the picker's result intent is fed back into
 * the history activity, so the test can check the saved coin and the reloaded list.
 */
package com.valvomex.app.withdraw;

import static com.valvomex.app.withdraw.WithdrawTestSupport.fragment;
import static com.valvomex.app.withdraw.WithdrawTestSupport.openHistory;
import static com.valvomex.app.withdraw.WithdrawTestSupport.parcelled;
import static com.valvomex.app.withdraw.WithdrawTestSupport.signIn;
import static com.valvomex.app.withdraw.WithdrawTestSupport.view;
import static com.valvomex.app.withdraw.WithdrawTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.activities.CoinsListActivity;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.models.SimpleCurrency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CoinsListActivityTest {

    /**
     * Builds the row through the adapter with no view to reuse, so the text can be read without
     * laying out the ListView.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvName)).getText().toString();
    }

    /**
     * A row counts as selected when its ivSelected marker is visible.
     */
    private static boolean rowSelected(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.ivSelected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedCoinIsSavedAndTheHistoryReloads() {
        // With signIn(0) the picker is expected to mark "All" at row 0.
        signIn(0);
        HistoryActivity activity = openHistory(false, true, "mro=1.25");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // The history fragment exists only after its tab was selected; four rows are loaded before
        // the coin is changed.
        Fragment history = fragment(activity, "history");
        RecyclerView recycler = view(history, R.id.recycler);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 4);

        view(history, R.id.rlCoins).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because the support library keeps a fragment's index
        // in the upper bits when a fragment starts an activity for result.
        assertEquals(112, request.requestCode & 0xffff);
        CoinsListActivity picker = Robolectric.buildActivity(CoinsListActivity.class, parcelled(request.intent)).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // This list holds 12 rows with "All" first; Bytecoin sits at row 6.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("All", rowText(list, 0));
        assertEquals("Bytecoin (BCN)", rowText(list, 6));
        assertTrue(rowSelected(list, 0));

        // Tapping a row finishes the picker at once with RESULT_OK and the chosen coin under the
        // "data" extra.
        shadowOf(list).performItemClick(6);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("bcn", ((SimpleCurrency) result.getSerializableExtra("data")).getCode());

        // Delivering the picker's result to the history activity saves index 6 as the last coin
        // and reloads the list, which drops from 4 to 2 rows for bcn.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(6, DBHelper.getLastSelectedCoin());
        assertEquals("bcn", ((TextView) view(history, R.id.tvName)).getText().toString());
        waitUntil(() -> recycler.getAdapter().getItemCount() == 2);
        assertEquals(2, recycler.getAdapter().getItemCount());
    }

    @Test
    public void withdrawPickerLeavesOutAllAndBackOrHomeReturnTheMarkedCoin() {
        signIn(7);
        HistoryActivity activity = openHistory(false, true, "mro=1.25");
        view(fragment(activity, "withdraw"), R.id.rlCoins).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The withdraw tab asks for the list without "All" through the "noall" extra.
        assertTrue(request.getBooleanExtra("noall", false));

        CoinsListActivity picker = Robolectric.buildActivity(CoinsListActivity.class, parcelled(request)).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // Without "All" there are 11 rows, so each coin moves up one row: the marked coin is at
        // row 6 here.
        assertEquals(11, list.getAdapter().getCount());
        assertTrue(rowSelected(list, 6));
        // Back also finishes with RESULT_OK and gives the marked coin, here xmr, rather than
        // cancelling.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("xmr", ((SimpleCurrency) shadowOf(picker).getResultIntent().getSerializableExtra("data")).getCode());

        // A second picker is built from the same request, so Home is checked on its own, apart
        // from the Back case.
        CoinsListActivity second = Robolectric.buildActivity(CoinsListActivity.class, parcelled(request)).setup().get();
        shadowOf(second).clickMenuItem(android.R.id.home);
        assertTrue(second.isFinishing());
        assertEquals("xmr", ((SimpleCurrency) shadowOf(second).getResultIntent().getSerializableExtra("data")).getCode());
    }
}
