/*
 * Exercises the hash rate tab end to end: typing a rate, switching the rate unit and the currency,
 * and checking that the first row's hour, day and week figures match xmrPerHour. It then reopens
 * the calculator to confirm the rate, unit and currency come back, with the rate also read from
 * DBHelper. A second test counts OkHttp WebSocket threads by name to check that the rates socket
 * closes on pause and opens again on resume.
 */
package com.valvomex.app.calculator;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import static com.valvomex.app.calculator.CalcTests.CALCULATOR;
import static com.valvomex.app.calculator.CalcTests.choose;
import static com.valvomex.app.calculator.CalcTests.openCalculator;
import static com.valvomex.app.calculator.CalcTests.rowText;
import static com.valvomex.app.calculator.CalcTests.shownTab;
import static com.valvomex.app.calculator.CalcTests.startMain;
import static com.valvomex.app.calculator.CalcTests.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MiningRewardsTest {
    // Monero in stubs/data/calculator.json: reward 0.6 XMR (precision 12), difficulty 3e11, fee 1 %, 150 USD.
    private static double xmrPerHour(double hashesPerHour) {
        // Example: 2 H/s for an hour is 7200 hashes, and 0.6 / 3e11 * 0.99 * 7200 = 1.4256e-8 XMR.
        return 600000000000.0 / Math.pow(10, 12) / 300000000000.0 * (1 - 1.0 / 100) * hashesPerHour;
    }

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @Test
    public void rewardsFollowRateUnitAndCurrencyAndComeBack() throws Exception {
        View screen = shownTab(openCalculator()).getView();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Before any rate is typed, the Monero row shows a zero reward.
        waitFor(() -> rowText(recycler, 0, R.id.tvName).equals("Monero (XMR)") && rowText(recycler, 0, R.id.tv1).equals(Utils.doubleToString(0.0)));
        assertEquals(9, recycler.getAdapter().getItemCount());

        ((EditText) screen.findViewById(R.id.etHash)).setText("2");
        // The default unit is H/s, so the typed 2 becomes 2 * 3600 hashes an hour.
        String coins = Utils.doubleToString(xmrPerHour(2.0 * 3600));
        waitFor(() -> rowText(recycler, 0, R.id.tv1).equals(coins));

        // Menu entry 1 switches the unit to kH/s, so the same typed 2 now counts 1000 times as
        // many hashes.
        choose(screen, R.id.llMenu1, 1);
        assertEquals("kH/s", ((TextView) screen.findViewById(R.id.tvCurRate)).getText().toString());
        double hour = xmrPerHour(2.0 * 3600 * 1000);
        waitFor(() -> rowText(recycler, 0, R.id.tv1).equals(Utils.doubleToString(hour)));

        // Menu entry 2 picks USD, which multiplies the coin amount by the 150 USD price.
        choose(screen, R.id.llMenu2, 2);
        assertEquals("USD", ((TextView) screen.findViewById(R.id.tvCuName)).getText().toString());
        String usdHour = Utils.doubleToString(hour * 150.0);
        waitFor(() -> rowText(recycler, 0, R.id.tv1).equals(usdHour));
        // tv2 holds the day (24 hours) and tv3 holds the week (7 days).
        assertEquals(Utils.doubleToString(24.0 * hour * 150.0), rowText(recycler, 0, R.id.tv2));
        assertEquals(Utils.doubleToString(7.0 * (24.0 * hour) * 150.0), rowText(recycler, 0, R.id.tv3));

        // the next start comes back with the same rate, unit and currency
        assertEquals("2", DBHelper.getLastHash());
        // A second openCalculator must show the saved rate, unit and currency, and the same USD
        // figure once the rows load.
        View again = shownTab(openCalculator()).getView();
        assertEquals("2", ((EditText) again.findViewById(R.id.etHash)).getText().toString());
        assertEquals("kH/s", ((TextView) again.findViewById(R.id.tvCurRate)).getText().toString());
        assertEquals("USD", ((TextView) again.findViewById(R.id.tvCuName)).getText().toString());
        RecyclerView recycler2 = again.findViewById(R.id.recycler);
        waitFor(() -> rowText(recycler2, 0, R.id.tv1).equals(usdHour));
    }

    /** The live threads of the rates WebSockets (OkHttp names each after its URL). */
    private static Set<Thread> ratesSockets() {
        Set<Thread> found = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose name starts with this prefix are collected, so sockets to any
            // other address are not counted.
            if (thread.getName().startsWith("OkHttp WebSocket http://127.0.0.1:" + (StandIn.port() + 4))) found.add(thread);
        }
        return found;
    }

    @Test
    public void ratesSocketClosesWhenLeftAndOpensOnReturn() throws Exception {
        // Sockets already alive from earlier tests are recorded first, so the checks compare
        // against that count rather than expect exactly one socket.
        Set<Thread> others = ratesSockets();
        ActivityController<MainActivityNew> main = startMain(CALCULATOR);
        waitFor(() -> ratesSockets().size() == others.size() + 1);
        Set<Thread> first = ratesSockets();
        // removeAll leaves only the thread opened by this start, which is the one whose end is
        // awaited after pause.
        first.removeAll(others);

        main.pause();
        waitFor(() -> !first.iterator().next().isAlive());
        // Resuming must open a new socket, bringing the count back to one above the earlier ones.
        main.resume();
        waitFor(() -> ratesSockets().size() == others.size() + 1);
    }
}
