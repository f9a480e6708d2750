/*
 * Checks the prices tab of the calculator: price rows in BTC, USD and EUR, and a row expanding
 * into a LineChart of price history with a touch marker and 24 hour, 7 day and 30 day ranges. It
 * also checks the percent change text and colour, and that recreating the view lists each coin
 * once. setUp opens the calculator, selects the second tab and waits until its fragment has a
 * view, then keeps the fragment, its view and the recycler for the tests. The row and chartPoints
 * helpers read from laid-out view holders, so they only reach rows the recycler has bound.
 */
package com.valvomex.app.calculator;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.fragments.CalculatorFragment;
import com.valvomex.app.models.ChartMarkerItem;
import com.valvomex.app.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.valvomex.app.calculator.CalcTests.choose;
import static com.valvomex.app.calculator.CalcTests.openCalculator;
import static com.valvomex.app.calculator.CalcTests.rowText;
import static com.valvomex.app.calculator.CalcTests.shownTab;
import static com.valvomex.app.calculator.CalcTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Gives the recycler and the charts a known screen size of 360 by 800 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PricesTest {
    private static final int XMR = 2; // Bitcoin, Ethereum, Monero...
    private static final int ETH = 1;

    private Fragment prices;
    private View screen;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        CalculatorFragment calculator = openCalculator();
        ((TabLayout) calculator.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        // The tab's fragment may not have its view yet when the tab is selected, so the test waits
        // for it before reading any views.
        waitFor(() -> shownTab(calculator).getView() != null);
        prices = shownTab(calculator);
        screen = prices.getView();
        recycler = screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // this only works for rows that are laid out.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<Entry> chartPoints(int position) {
        LineChart chart = row(position).findViewById(R.id.chart2);
        // Returns the entries of the first data set, the only one the assertions look at.
        return chart.getData().getDataSetByIndex(0).getValues();
    }

    @Test
    public void pricesShownInUsdThenEur() throws Exception {
        // stubs/data/calculator.json: Monero at 150 USD, Bitcoin at 40000 USD, 0.92 EUR a USD
        waitFor(() -> rowText(recycler, XMR, R.id.tvPrice).equals("0.00375"));
        assertEquals("BTC", ((TextView) screen.findViewById(R.id.tvCuName)).getText().toString());
        // Bitcoin in BTC is left out
        assertEquals(0, row(0).findViewById(R.id.root).getLayoutParams().height);

        // Menu entry 1 is USD, so Monero shows its 150 USD price.
        choose(screen, R.id.llMenu, 1);
        waitFor(() -> rowText(recycler, XMR, R.id.tvPrice).equals("150.0"));
        assertEquals("Monero (XMR)", rowText(recycler, XMR, R.id.tvName));
        assertEquals("USD", ((TextView) screen.findViewById(R.id.tvCuName)).getText().toString());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(0).findViewById(R.id.root).getLayoutParams().height);

        choose(screen, R.id.llMenu, 2);
        // Menu entry 2 is EUR, so Monero shows 150 * 0.92 = 138.0, and the chosen index 2 is what
        // DBHelper keeps as the last coin.
        waitFor(() -> rowText(recycler, XMR, R.id.tvPrice).equals("138.0"));
        assertEquals(2, DBHelper.getLastCoin());
    }

    @Test
    public void rowExpandsToChartOfHistoryWithMarkerAndRanges() throws Exception {
        choose(screen, R.id.llMenu, 1);
        waitFor(() -> rowText(recycler, XMR, R.id.tvPrice).equals("150.0"));

        // Clicking the row swaps its brief content for the full content and shows the 7 day chart.
        // That chart has 60 points, the last at the current 150 USD, and each point carries a
        // ChartMarkerItem with the currency.
        row(XMR).performClick();
        waitFor(() -> row(XMR).findViewById(R.id.fullContent).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(XMR).findViewById(R.id.briefContent).getVisibility());
        assertEquals("Last 7 days", rowText(recycler, XMR, R.id.tv2));
        List<Entry> week = chartPoints(XMR);
        assertEquals(60, week.size());
        assertEquals(150f, week.get(59).getY(), 0f);
        assertEquals("USD", ((ChartMarkerItem) week.get(59).getData()).getCurrency());

        // the marker shows the touched point
        LineChart chart2 = row(XMR).findViewById(R.id.chart2);
        // An ACTION_DOWN at x = width - 1, y = 50 lands at the right edge, nearest the last point,
        // so the marker shows that point's price and currency.
        chart2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart2.getWidth() - 1, 50, 0));
        assertEquals("150.0 USD", ((TextView) chart2.getMarker().findViewById(R.id.tvContent)).getText().toString());

        // The 24 hour range reuses the tail of the week's points, so the list must equal the
        // week's last day.size() entries.
        row(XMR).findViewById(R.id.btn24).performClick();
        waitFor(() -> rowText(recycler, XMR, R.id.tv2).equals("Last 24 hours"));
        List<Entry> day = chartPoints(XMR);
        assertTrue(day.size() > 1 && day.size() < week.size());
        assertEquals(week.subList(week.size() - day.size(), week.size()), day);
        // the 24 h subset: the hourly points at most a day (x in thousands of seconds) before the last one
        float last = week.get(week.size() - 1).getX();
        assertTrue(last - day.get(0).getX() <= 86.4f);
        assertTrue(last - week.get(week.size() - day.size() - 1).getX() > 86.4f);

        // For the 30 day range the test also waits for the loading view to be hidden before
        // reading the chart.
        row(XMR).findViewById(R.id.btn30).performClick();
        waitFor(() -> rowText(recycler, XMR, R.id.tv2).equals("Last 30 days")
                && row(XMR).findViewById(R.id.rlLoading).getVisibility() == View.GONE);
        List<Entry> month = chartPoints(XMR);
        Entry today = month.get(month.size() - 1);
        assertEquals(150f, today.getY(), 0f);
        assertTrue(month.size() > 5);
        // the month axis is labelled with the points' own dates
        String date = new SimpleDateFormat("dd.MM").format(new Date(((ChartMarkerItem) today.getData()).getTime() * 1000));
        assertEquals(date, ((LineChart) row(XMR).findViewById(R.id.chart2)).getXAxis().format(today.getX()));
    }

    /** The change is 100 * (last / first - 1) over the shown range: a rise is "+" and green, a fall red. */
    @Test
    public void changeComesFromFirstAndLastPointOfTheRange() throws Exception {
        choose(screen, R.id.llMenu, 1);
        waitFor(() -> rowText(recycler, XMR, R.id.tvPrice).equals("150.0") && !rowText(recycler, ETH, R.id.tvPrice).isEmpty());
        for (int position : new int[]{XMR, ETH}) {
            List<Entry> points = chartPoints(position);
            // Example: a range from 120 to 150 gives 100 * (150 / 120 - 1) = 25, shown with a
            // leading + in colorChanges2. A fall keeps the number's own minus sign and uses
            // colorChanges.
            float change = 100f * (points.get(points.size() - 1).getY() / points.get(0).getY() - 1f);
            String text = Utils.doubleToString(Double.valueOf(change), 1, 2);
            TextView percent = row(position).findViewById(R.id.tvPercent);
            assertEquals(change > 0 ? "+" + text + "%" : text + "%", percent.getText().toString());
            assertEquals(ContextCompat.getColor(percent.getContext(), change > 0 ? R.color.colorChanges2 : R.color.colorChanges),
                    percent.getCurrentTextColor());
        }
        // The data make Monero rise and Ethereum fall, so the loop above covers both branches.
        assertTrue(rowText(recycler, XMR, R.id.tvPercent).startsWith("+"));
        assertTrue(rowText(recycler, ETH, R.id.tvPercent).startsWith("-"));
    }

    @Test
    public void viewMadeAgainListsEachCoinOnce() {
        // Detaching and attaching with commitNow recreates the fragment's view at once, and the
        // new list must still hold 10 items rather than a second copy of the coins.
        prices.getFragmentManager().beginTransaction().detach(prices).commitNow();
        prices.getFragmentManager().beginTransaction().attach(prices).commitNow();
        assertEquals(10, ((RecyclerView) prices.getView().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
