package com.valvomex.app.calculator;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.fragments.CalculatorFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the calculator tests. */
final class CalcTests {
    static final int CALCULATOR = 3; // the drawer row
    private CalcTests() {
    }

    /** The main screen of a logged-in user (stubs/data/users.json) who left it on the given drawer row. */
    static MainActivityNew openMain(int lastScreen) {
        return startMain(lastScreen).get();
    }

    /** The same, with the controller that pauses and resumes it. */
    static ActivityController<MainActivityNew> startMain(int lastScreen) {
        DBHelper.saveUserCredentials("tok-miner-1", "miner@example.com");
        DBHelper.setPincodeCanceled();
        DBHelper.setLastScreen(lastScreen);
        ActivityController<MainActivityNew> main = Robolectric.buildActivity(MainActivityNew.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The calculator, as the main screen shows it when it was left there. */
    static CalculatorFragment openCalculator() {
        return (CalculatorFragment) openMain(CALCULATOR).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The fragment of the calculator's shown tab. */
    static Fragment shownTab(CalculatorFragment calculator) {
        return calculator.getChildFragmentManager().findFragmentById(R.id.calcContainer);
    }

    /** Opens the popup list with the given label and taps its entry at position. */
    static void choose(View screen, int opener, int position) {
        screen.findViewById(opener).performClick();
        ListView list = screen.findViewById(R.id.lvList);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of the list's row at position ("" while that row is not shown). */
    static String rowText(RecyclerView recycler, int position, int id) {
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and its clock, for layout and animations) until the condition holds (at most 15 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
