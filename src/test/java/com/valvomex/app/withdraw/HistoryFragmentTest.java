/*
 * Checks the history list in HistoryFragment: row contents and colors, copying and sharing a
 * transaction, the empty text, pull to refresh, cancelling an unconfirmed withdrawal, and answers
 * that arrive out of order. setUp opens HistoryActivity, selects the history tab and waits for the
 * four starting rows. row() lays the RecyclerView out by hand so view holders exist, and pick()
 * delivers a coin choice as if the picker had returned. The last two tests replace the RxJava IO
 * scheduler with a queue, so the test decides when and in which order background requests run.
 */
package com.valvomex.app.withdraw;

import static com.valvomex.app.withdraw.WithdrawTestSupport.TOKEN;
import static com.valvomex.app.withdraw.WithdrawTestSupport.fragment;
import static com.valvomex.app.withdraw.WithdrawTestSupport.openHistory;
import static com.valvomex.app.withdraw.WithdrawTestSupport.signIn;
import static com.valvomex.app.withdraw.WithdrawTestSupport.view;
import static com.valvomex.app.withdraw.WithdrawTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.fragments.HistoryFragment;
import com.valvomex.app.models.SimpleCurrency;
import com.valvomex.app.models.WithdrawalItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Set again in setUp for every test, after the history tab has been selected.
     */
    private HistoryActivity activity;
    private HistoryFragment history;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        signIn(0);
        activity = openHistory(false, true, "mro=1.25");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // The history fragment is looked up only after its tab was selected, since it does not
        // exist before that.
        history = (HistoryFragment) fragment(activity, "history");
        recycler = view(history, R.id.recycler);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 4);
    }

    /**
     * Robolectric does not lay the list out by itself, so without the measure and layout below
     * findViewHolderForAdapterPosition would find no holder.
     */
    private View row(int position) {
        // A height of 4000 is enough room for all rows used here to be bound at once.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the coin in the coin list. */
    private void pick(SimpleCurrency coin) {
        view(history, R.id.rlCoins).performClick();
        // Takes the request the coin area started and answers it with RESULT_OK and the coin under
        // "data", without building the picker.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", coin));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheWithdrawalsAndCopyOrShareThem() {
        // Row 0 is the unconfirmed xmr withdrawal: it shows the cancel area and hides the
        // transaction area.
        View first = row(0);
        assertEquals("Unconfirmed", text(first, R.id.tvStatus2));
        assertEquals(ContextCompat.getColor(activity, R.color.colorWaiting), ((TextView) first.findViewById(R.id.tvStatus2)).getCurrentTextColor());
        // The date is built with the same pattern in the default locale, so the check does not
        // depend on the machine's time zone or language.
        assertEquals(new SimpleDateFormat("dd MMM yyyy\nHH:mm:ss").format(new Date(1765800000000L)), text(first, R.id.tvDate2));
        // The sum is the amount, then a line break, then the fee: 0.3 and "+ fee 0.0001".
        assertEquals("0.3\n+ fee 0.0001", text(first, R.id.tvSum2));
        assertEquals("XMR", text(first, R.id.tvName2));
        assertEquals(View.VISIBLE, first.findViewById(R.id.rlAction).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.llTrans).getVisibility());

        View second = row(1);
        assertEquals("Finished", text(second, R.id.tvStatus2));
        assertEquals(ContextCompat.getColor(activity, R.color.colorGreen2), ((TextView) second.findViewById(R.id.tvStatus2)).getCurrentTextColor());
        assertEquals(View.GONE, second.findViewById(R.id.rlAction).getVisibility());
        // Row 3 is the failed entry; rows 0, 1 and 3 together cover the unconfirmed, finished and
        // failed states.
        assertEquals("Failed", text(row(3), R.id.tvStatus2));

        // The hash is read from the row first, so the copy and share checks below compare against
        // what is shown.
        String hash = text(second, R.id.tvTrans2);
        // A tap on the hash copies it to the clipboard and shows the "copied" toast.
        second.findViewById(R.id.tvTrans2).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hash, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.textCopied), ShadowToast.getTextOfLatestToast());

        // The share icon starts a chooser that wraps the actual share intent under EXTRA_INTENT.
        second.findViewById(R.id.iv2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the coin's transaction page address followed by the hash.
        assertEquals("https://valvomex.com/blockchain/xmr/transaction/" + hash, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void coinWithoutWithdrawalsShowsTheEmptyText() {
        // Ethereum Classic has no withdrawals in this data, so the list is replaced by the empty
        // panel.
        pick(new SimpleCurrency("Ethereum Classic", "etc"));
        waitUntil(() -> view(history, R.id.rlEmpty).getVisibility() == View.VISIBLE);
        assertEquals("No ETC withdrawals yet", ((TextView) view(history, R.id.tvEmpty)).getText().toString());
        assertEquals(View.GONE, recycler.getVisibility());
    }

    @Test
    public void pullToRefreshShowsANewWithdrawal() throws Exception {
        // A bcn withdrawal of 101 with a fee of 1 is placed through ServerApi directly, not
        // through the form.
        JSONObject request = new JSONObject().put("address", "4Bnew").put("currency", "bcn").put("amount", "101")
                .put("paymentId", "").put("fee", 1.0);
        assertEquals("ok", ServerApi.withdrawCoin(request));
        // onRefresh is called directly instead of performing a swipe gesture.
        history.onRefresh();
        waitUntil(() -> recycler.getAdapter().getItemCount() == 5);
        // The new entry comes first and shows 100 plus a fee of 1: the 101 sent includes the fee.
        assertEquals("100\n+ fee 1", text(row(0), R.id.tvSum2));
    }

    @Test
    public void cancelOfAnUnconfirmedWithdrawalRefundsAndReloads() throws Exception {
        // Cancelling row 0 returns its 0.3 plus the 0.0001 fee to the balance: 1.25 + 0.3001 =
        // 1.5501.
        row(0).findViewById(R.id.tvCancel).performClick();
        waitUntil(() -> "Failed".equals(text(row(0), R.id.tvStatus2)));
        assertEquals("Failed", text(row(0), R.id.tvStatus2));
        assertEquals(View.GONE, row(0).findViewById(R.id.rlAction).getVisibility());
        assertEquals(1.5501, ServerApi.getJson("/api/2.3/user/balance", TOKEN).getDouble("mro"), 1e-9);
    }

    @Test
    public void refusedCancelShowsTheRequestError() {
        // The operation is cancelled through ServerApi first, so the cancel tapped in the UI is
        // refused and the request error toast is shown.
        assertTrue(ServerApi.cancelWithdraw("op-mro-unconfirmed", TOKEN));
        row(0).findViewById(R.id.tvCancel).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.errorRequest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lateAnswerForTheCoinPickedBeforeLeavesTheListOfTheCoinPickedLast() {
        // Each background request is stored here instead of running, so the test controls when and
        // in which order they run.
        List<Runnable> requests = new ArrayList<>();
        // Every IO scheduler is replaced by one built on an executor that only adds the task to
        // the list.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(requests::add));
        try {
            // Two picks in a row: Monero first, then Ethereum Classic, which has no withdrawals.
            pick(new SimpleCurrency("Monero", "xmr"));
            pick(new SimpleCurrency("Ethereum Classic", "etc"));
            // the Monero request answers last
            for (int i = requests.size() - 1; i >= 0; i--) requests.get(i).run();
        } finally {
            // The RxJava hooks are global, so they are reset in finally even if a step fails.
            RxJavaPlugins.reset();
        }
        // Flushes the results posted back to the main looper once the queued requests have run.
        shadowOf(Looper.getMainLooper()).idle();
        // Even though the Monero answer came last, the list must stay empty for Ethereum Classic,
        // the coin picked last.
        assertEquals(0, recycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(history, R.id.rlEmpty).getVisibility());
    }

    @Test
    public void cancelAnsweredAfterTheListWasReloadedIsTakenCalmly() {
        List<Runnable> requests = new ArrayList<>();
        List<Throwable> crashes = new ArrayList<>();
        // As above, background requests are queued so the cancel answer can be held back until
        // after the reload.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(requests::add));
        // Errors RxJava cannot deliver are collected here instead of being thrown.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            row(0).findViewById(R.id.tvCancel).performClick();
            pick(new SimpleCurrency("Ethereum Classic", "etc"));
            // A copy is iterated because running a request may queue further tasks into the same
            // list.
            for (Runnable request : new ArrayList<>(requests)) request.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }
        // Comparing with "[]" makes a failure print any collected errors.
        assertEquals("[]", crashes.toString());
        // The cancel was still carried out: the first mro entry is now failed.
        assertEquals(WithdrawalItem.STATUS.FAILED, ServerApi.getWithdrawalHistory("mro", TOKEN).getList().get(0).getOpStatus());
    }
}
