/*
 * Walks the main activity's navigation drawer to the calculator and checks its two tabs. The hash
 * rate tab is shown first with its rate field, and the prices tab appears after the second tab is
 * selected. Fragment swaps are polled with waitFor instead of being asserted at once.
 */
package com.valvomex.app.calculator;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.fragments.CalculatorFragment;
import com.valvomex.app.fragments.HashRateFragment;
import com.valvomex.app.fragments.PricesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valvomex.app.calculator.CalcTests.CALCULATOR;
import static com.valvomex.app.calculator.CalcTests.openMain;
import static com.valvomex.app.calculator.CalcTests.shownTab;
import static com.valvomex.app.calculator.CalcTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalculatorScreenTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @Test
    public void drawerOpensCalculatorWithRewardsAndPricesTabs() throws Exception {
        MainActivityNew main = openMain(5);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The row view comes from the drawer's own adapter at index CALCULATOR, and that index is
        // also passed as both position and id, as a real tap on that row would pass them.
        drawer.performItemClick(drawer.getAdapter().getView(CALCULATOR, null, drawer), CALCULATOR, CALCULATOR);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CalculatorFragment);
        CalculatorFragment calculator = (CalculatorFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TabLayout tabs = calculator.getView().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(shownTab(calculator) instanceof HashRateFragment);
        // isShown needs the view and all of its parents to be visible, so this also proves the
        // hash rate tab is on screen.
        assertTrue(shownTab(calculator).getView().findViewById(R.id.etHash).isShown());

        // The test waits for the shown fragment to become PricesFragment rather than checking
        // right after the selection.
        tabs.getTabAt(1).select();
        waitFor(() -> shownTab(calculator) instanceof PricesFragment);
        assertTrue(shownTab(calculator).getView().findViewById(R.id.recycler).isShown());
    }
}
