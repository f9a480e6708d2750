/*
 * Checks the dashboard rules first without the feed, then against it. Utils builds cards from a
 * stats payload and fills them from balance and price payloads. A dashboard cached through
 * DBHelper is shown at start and then updated in place. The second test starts MainActivityNew
 * through Board and tears it down itself.
 */
package com.valvomex.app.dashboard;

import android.view.View;

import com.google.gson.Gson;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.models.BoardCurrencies;
import com.valvomex.app.models.BoardCurrencyItem;
import com.valvomex.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules the dashboard rests on: building cards from the feed's payloads, and the card merge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DashboardRulesTest {

    @Test
    public void statsBalanceAndPricesMakeCardsWithTheirBtcValue() {
        // Each currency key becomes a card while "ts" does not, which gives two cards.
        BoardCurrencies cards = Utils.objToJsonArray("{\"mro\":{\"totalMined\":3.5,\"shares\":{\"good\":4}},"
                + "\"btc\":{\"unconfBalance\":0.25},\"ts\":17}", new Gson());
        List<BoardCurrencyItem> list = cards.getList();
        assertEquals(2, list.size());
        assertEquals("mro", list.get(0).getName());
        assertEquals(3.5, list.get(0).getTotalEarned(), 0);
        assertEquals(4, list.get(0).getShares().getGoodShares());
        // A share count missing from the payload reads as -1.
        assertEquals(-1, list.get(0).getShares().getBadShares());
        assertEquals(0.25, list.get(1).getUnconfBalance(), 0);

        Utils.parseBalanceString("{\"mro\":\"2\",\"btc\":0.5,\"eth\":\"9\"}", cards);
        Utils.parsePricesString("{\"xmr\":{\"btc\":0.002,\"usd\":120,\"eur\":100},"
                + "\"btc\":{\"btc\":1,\"usd\":60000,\"eur\":50000}}", cards);
        assertEquals("2", list.get(0).getAccountBalance());
        // The mro card takes its prices from the xmr entry: 2 × 0.002 BTC gives 0.004.
        assertEquals(new BigDecimal("0.004"), list.get(0).getBalanceB());
        assertEquals(new BigDecimal("120"), list.get(0).getBtcToUsd());
        // For the btc card, 0.5 × 1 gives 0.5.
        assertEquals(new BigDecimal("0.5"), list.get(1).getBalanceB());
        assertEquals(new BigDecimal("50000"), list.get(1).getBtcToEur());
    }

    @Test
    public void cachedCardsShowAtOnceAndOnlyTheyAreUpdated() throws Exception {
        StandIn.reset();
        BoardCurrencyItem btc = new BoardCurrencyItem("btc");
        btc.setAccountBalance("0.5");
        List<BoardCurrencyItem> cached = new ArrayList<>();
        cached.add(btc);
        DBHelper.setDashboard(cached);

        ActivityController<MainActivityNew> controller = Board.start(Board.TOKEN, Board.EMAIL);
        MainActivityNew activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        // no loader: the cached card is there before the feed (which may already have updated it)
        assertEquals("btc", Board.tickers(activity));

        // The feed brings the balance to 0.01 BTC, yet the tickers stay "btc", so feed cards
        // absent from the cache are not added.
        Board.waitFor(activity, () -> Board.total(activity).equals("0.01000000 BTC"));
        assertEquals("btc", Board.tickers(activity));
        assertEquals("0.01000000", Board.balance(Board.card(activity, "btc")));
        // This class has no @After, so the screen is destroyed inside the test.
        controller.pause().stop().destroy();
    }
}
