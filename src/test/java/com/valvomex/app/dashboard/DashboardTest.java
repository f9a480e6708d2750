/*
 * Runs the Wallet screen of MainActivityNew against StandIn's feed and REST routes. It covers
 * cards built from pushed balances, the total in a chosen currency, reordering and hiding kept
 * across restarts, worker counts, the tooltip, the History gate and logout on a rejected token.
 * Each test resets StandIn, opens the screen through Board and waits on what the screen shows,
 * since prices and pushes arrive asynchronously. The controller field holds the live screen: tests
 * that restart it destroy it before open() replaces it, and tearDown destroys whatever is left.
 */
package com.valvomex.app.dashboard;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.activities.WelcomeActivity;
import com.valvomex.app.fragments.DashboardFragment;
import com.valvomex.app.models.BoardCurrencyItem;

import io.socket.client.Socket;
import io.socket.thread.EventThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the Wallet screen (issue 5), against the stand-in's /sioweb feed and REST. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DashboardTest {
    private ActivityController<MainActivityNew> controller;
    private MainActivityNew activity;

    @Before
    public void setUp() {
        // Starts each test from StandIn's initial data, so StandIn state from another test does
        // not carry over.
        StandIn.reset();
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the screen itself, as the feed test does.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open() {
        controller = Board.start(Board.TOKEN, Board.EMAIL);
        activity = controller.get();
    }

    /** The last intent the screen started for the given activity, or null. */
    private Intent started(Class<?> target) {
        Intent found = null;
        // Drains every started intent and keeps the last match, so a later call only sees intents
        // started after this one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found = i;
        }
        return found;
    }

    @Test
    public void cardsAreBuiltFromThePushedBalancesAndFollowAWithdrawal() throws Exception {
        open();
        // Waits for the last card, btc, before reading the whole list.
        Board.waitFor(activity, () -> Board.card(activity, "btc") != null);
        assertEquals("xmr,eth,btc", Board.tickers(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        assertEquals("1.250000000000", Board.balance(Board.card(activity, "xmr")));
        assertEquals("120", Board.text(Board.card(activity, "xmr"), R.id.tvGBalance));

        JSONObject withdrawal = new JSONObject().put("currency", "mro").put("amount", "0.5").put("fee", 0.0001)
                .put("paymentId", "").put("address", "4AdUndXHHZ6cfufTMvppY6JwXNouMBzSkbLYfpAV5Usx3skxNgYeYTRj5UzqtReoS44qo9mtmXCqY45DJ852K5Jv2684Rge");
        // The withdrawal names currency mro and the xmr card responds, so that card stands for
        // mro; 1.25 - 0.5 leaves 0.75.
        assertEquals("ok", ServerApi.withdrawCoin(withdrawal));
        Board.waitFor(activity, () -> Board.balance(Board.card(activity, "xmr")).equals("0.750000000000"));
        // the total follows: 0.75 * 0.002 + 0.25 * 0.04 + 0.01 BTC
        Board.waitFor(activity, () -> Board.total(activity).equals("0.02150000 BTC"));
    }

    @Test
    public void totalIsShownInTheChosenCurrencyAndTheChoiceIsKept() throws Exception {
        open();
        // 0.02250000 is 1.25 × 0.002 + 0.25 × 0.04 + 0.01, before any withdrawal.
        Board.waitFor(activity, () -> Board.total(activity).equals("0.02250000 BTC"));
        activity.findViewById(R.id.tvCuName).performClick();
        // The currency menu is a PopupWindow, found as the latest one the application shadow
        // recorded.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ListView list = menu.getContentView().findViewById(R.id.lvList);
        assertEquals("USD", list.getAdapter().getItem(1).toString());
        // Item 1 is USD, and that index is what DBHelper stores as the balance type.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Board.idle(activity);
        assertFalse(menu.isShowing());
        assertEquals("1350.00000000 USD", Board.total(activity));
        assertEquals(1, DBHelper.getBalanceType());

        // A fresh screen must show USD again, read from the stored choice.
        controller.pause().stop().destroy();
        open();
        Board.waitFor(activity, () -> Board.total(activity).equals("1350.00000000 USD"));
    }

    @Test
    public void reorderedHiddenAndDollarCardsComeBackOnTheNextStart() throws Exception {
        open();
        Board.waitFor(activity, () -> Board.total(activity).equals("0.02250000 BTC"));
        // the drag manager's drop of the third card on the first
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler_view);
        com.valvomex.app.adapters.DragnDropAdapter adapter = (com.valvomex.app.adapters.DragnDropAdapter)
                com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.findWrappedAdapter(
                        list.getAdapter(), com.valvomex.app.adapters.DragnDropAdapter.class);
        // Moving position 2 to 0 turns xmr,eth,btc into btc,xmr,eth.
        adapter.onMoveItem(2, 0);
        Board.idle(activity);
        assertEquals("btc,xmr,eth", Board.tickers(activity));
        Board.card(activity, "eth").findViewById(R.id.ivHideIt).performClick();
        Board.idle(activity);
        Board.card(activity, "xmr").findViewById(R.id.ivDollarPrice).performClick();
        Board.idle(activity);
        assertEquals("btc,xmr,eth", Board.tickers(activity));
        // Hiding keeps the card in place and shows its hidden layout instead of removing it.
        assertEquals(View.VISIBLE, Board.card(activity, "eth").findViewById(R.id.llHidden).getVisibility());
        // The dollar view of xmr: 1.25 × 120 = 150, shown with two decimals.
        assertEquals("150.00", Board.balance(Board.card(activity, "xmr")));
        // saved with the next update of the cards
        Board.waitFor(activity, () -> {
            List<BoardCurrencyItem> saved = DBHelper.getDashboard();
            return saved.size() == 3 && saved.get(0).getName().equals("btc") && !saved.get(2).isShown();
        });

        controller.pause().stop().destroy();
        open();
        assertEquals("btc,xmr,eth", Board.tickers(activity));
        // The cards are restored from the saved list, so no loader shows.
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        assertEquals(View.VISIBLE, Board.card(activity, "eth").findViewById(R.id.llHidden).getVisibility());
        assertEquals("150.00", Board.balance(Board.card(activity, "xmr")));

        Board.card(activity, "eth").findViewById(R.id.llShowIt).performClick();
        Board.idle(activity);
        assertEquals(View.VISIBLE, Board.card(activity, "eth").findViewById(R.id.llShown).getVisibility());
    }

    @Test
    public void workersAndActiveCloudContractsShowOnTheCards() throws Exception {
        open();
        // mro: 2 workers at 2500 H/s plus the active xmr contract (1000 H/s); eth: 0 workers
        Board.waitFor(activity, () -> Board.card(activity, "xmr") != null
                && "3".equals(Board.text(Board.card(activity, "xmr"), R.id.tvWCount)));
        View xmr = Board.card(activity, "xmr");
        // 2500 + 1000 = 3500 H/s shows as 3.5000 in kH/s.
        assertEquals("3.5000", Board.text(xmr, R.id.tvHash));
        assertEquals("kH/s", Board.text(xmr, R.id.tvRate));
        int working = activity.getResources().getColor(R.color.colorWorking);
        assertEquals(working, ((ColorDrawable) xmr.findViewById(R.id.icWorkingActive).getBackground()).getColor());
        View eth = Board.card(activity, "eth");
        // With no workers the count is left empty rather than showing 0.
        assertEquals("", Board.text(eth, R.id.tvWCount));
        assertEquals(activity.getResources().getColor(R.color.colorNotWorking),
                ((ColorDrawable) eth.findViewById(R.id.icWorkingActive).getBackground()).getColor());

        Board.push("{\"email\":\"" + Board.EMAIL + "\",\"workers\":{\"eth\":{\"hashrate\":25000000,\"workersCount\":4}}}");
        Board.waitFor(activity, () -> "4".equals(Board.text(Board.card(activity, "eth"), R.id.tvWCount)));
        // 25000000 H/s moves the unit up to MH/s.
        assertEquals("MH/s", Board.text(Board.card(activity, "eth"), R.id.tvRate));

        // a balance update leaves the header's indicator on while workers mine
        Board.push("{\"email\":\"" + Board.EMAIL + "\",\"balance\":{\"mro\":2}}");
        Board.waitFor(activity, () -> Board.balance(Board.card(activity, "xmr")).equals("2.000000000000"));
        View header = activity.findViewById(R.id.llHeader).findViewById(R.id.icWorkingActive);
        assertEquals(working, ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void feedStillConnectingWhenTheScreenStopsIsLetGo() throws Exception {
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Blocks socket.io's event thread until the latch opens, so the fragment's socket cannot
        // finish connecting before the screen is stopped.
        EventThread.exec(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException ignored) {
            }
        });
        open();
        // The socket is private to DashboardFragment, so it is read by reflection from the
        // fragment in content_frame.
        Field field = DashboardFragment.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        controller.pause().stop();
        slowNetwork.countDown();
        // Polls for up to 30 × 100 ms = 3 s after releasing the thread; a socket that connected
        // anyway would end the loop early and fail the assertion.
        for (int i = 0; i < 30 && !socket.connected(); i++) Thread.sleep(100);
        assertFalse(socket.connected());
        controller.destroy();
        // Cleared so tearDown does not run the lifecycle a second time.
        controller = null;
    }

    @Test
    public void helpOnACardOpensTheTooltipWithItsMinimum() throws Exception {
        open();
        Board.waitFor(activity, () -> Board.card(activity, "xmr") != null);
        Board.card(activity, "xmr").findViewById(R.id.ivHelp).performClick();
        Board.idle(activity);
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        String text = ((TextView) tooltip.getContentView().findViewById(R.id.tvText)).getText().toString();
        // The text is passed as the message, so a failure shows what the tooltip said.
        assertTrue(text, text.startsWith("Unconfirmed balance\n"));
        assertTrue(text, text.contains("reaches 0.005 XMR."));
    }

    @Test
    public void historyOpensOnceTheBalanceHasLoaded() throws Exception {
        // a user with no balances yet: the pushed balance "{}" does not count as loaded
        controller = Board.start("tok-signer-5", "signer@example.com");
        activity = controller.get();
        // push answers with the number of clients reached; 1 means this screen's feed is connected
        // and has been sent the user's state again.
        Board.waitFor(activity, () -> Board.push("{\"email\":\"signer@example.com\"}") == 1);
        Board.idle(activity);
        shadowOf(activity).clickMenuItem(R.id.itemHistory);
        // History is refused with a toast while no balance has loaded.
        assertEquals(activity.getString(R.string.waitBalance), ShadowToast.getTextOfLatestToast());
        assertNull(started(HistoryActivity.class));
        controller.pause().stop().destroy();

        open();
        Board.waitFor(activity, () -> Board.card(activity, "btc") != null);
        shadowOf(activity).clickMenuItem(R.id.itemHistory);
        Intent intent = started(HistoryActivity.class);
        assertNotNull(intent);
        ArrayList<?> data = (ArrayList<?>) intent.getSerializableExtra("data");
        assertEquals(3, data.size());
        // The defaults are the opposite of the expected values, so an absent extra fails each
        // check.
        assertFalse(intent.getBooleanExtra("totp", true));
        assertTrue(intent.getBooleanExtra("emailVerif", false));
        assertTrue(intent.getBooleanExtra("verified", false));
    }

    @Test
    public void aRejectedTokenLogsTheUserOut() throws Exception {
        controller = Board.start("tok-revoked", Board.EMAIL);
        activity = controller.get();
        // A rejected token finishes the screen; the wait ends once isFinishing turns true.
        Board.waitFor(activity, activity::isFinishing);
        // Logout opens the welcome screen and clears the stored token.
        assertNotNull(started(WelcomeActivity.class));
        assertEquals("", DBHelper.getTokenEnc());
    }
}
