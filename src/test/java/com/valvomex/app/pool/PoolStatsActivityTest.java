package com.valvomex.app.pool;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.PoolStatDetailActivity;
import com.valvomex.app.activities.PoolStatsActivity;
import com.valvomex.app.models.PoolStatItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoolStatsActivityTest {

    private static final List<String> MONERO_RATES = Arrays.asList("40 MH/s", "41 MH/s", "42 MH/s");

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lays the screen out and gives the rows of its list, each as its texts joined by "|". */
    static List<String> rows(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 6000);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (View v : texts(recycler.getChildAt(i))) {
                if (row.length() > 0) row.append('|');
                row.append(((TextView) v).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static List<View> texts(View row) {
        List<View> out = new ArrayList<>();
        for (int id : new int[]{R.id.tvName, R.id.tvMPool, R.id.tvWPool, R.id.tv5, R.id.tvId, R.id.tv3, R.id.tvTrans2}) {
            View v = row.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE) out.add(v);
        }
        return out;
    }

    private static String row(Activity activity, String name) {
        for (String r : rows(activity)) if (r.startsWith(name + "|")) return r;
        return "";
    }

    @Test
    public void coinRowsFilledFromPoolAndNetworkFeeds() throws Exception {
        PoolStatsActivity activity = Robolectric.buildActivity(PoolStatsActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(11, recycler.getAdapter().getItemCount());

        waitFor(() -> row(activity, "Ethereum (ETH)").matches("Ethereum \\(ETH\\)\\|(412|405|418) GH/s\\|180 TH/s\\|1870"));
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        assertEquals("Bitcoin (BTC)|2.4 PH/s|36 PH/s|38", row(activity, "Bitcoin (BTC)"));
        assertTrue(row(activity, "Zcash (ZEC)").matches("Zcash \\(ZEC\\)\\|(152|148|155) kSol/s\\|3.8 GSol/s\\|412"));
        String monero = row(activity, "Monero (XMR)");
        assertTrue(monero, MONERO_RATES.contains(monero.split("\\|")[1]));
        assertTrue(monero, monero.endsWith("|2904"));
    }

    @Test
    public void timerRecomputesPoolRatesFromTheDeliveredList() throws Exception {
        TestScheduler time = new TestScheduler();
        ActivityController<PoolStatsActivity> controller = Robolectric.buildActivity(PoolStatsActivity.class).create();
        // the feeds' pipeline keeps the real scheduler; the timer started from onResume on runs on test time
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        PoolStatsActivity activity = controller.start().postCreate(null).resume().visible().get();
        long t0 = System.currentTimeMillis();
        waitFor(() -> row(activity, "Monero (XMR)").endsWith("|2904"));
        System.out.println("TIMING wait " + (System.currentTimeMillis() - t0));

        Set<String> seen = new HashSet<>();
        for (int tick = 0; tick < 20; tick++) {
            time.advanceTimeBy(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(row(activity, "Monero (XMR)").split("\\|")[1]);
        }
        System.out.println("TIMING ticks " + (System.currentTimeMillis() - t0));
        assertTrue(seen.toString(), MONERO_RATES.containsAll(seen) && seen.size() > 1);
    }

    @Test
    public void tappingCoinOpensItsBlocksAndTappingBlockOpensExplorer() throws Exception {
        PoolStatsActivity stats = Robolectric.buildActivity(PoolStatsActivity.class).setup().get();
        waitFor(() -> row(stats, "Ethereum (ETH)").endsWith("TH/s|1870"));
        RecyclerView list = stats.findViewById(R.id.recycler);
        String ethRow = row(stats, "Ethereum (ETH)");
        list.getChildAt(1).performClick();
        Intent open = shadowOf(stats).getNextStartedActivity();
        assertEquals(PoolStatDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("eth", ((PoolStatItem) open.getSerializableExtra("data")).getCode());

        PoolStatDetailActivity detail = Robolectric.buildActivity(PoolStatDetailActivity.class, open).setup().get();
        waitFor(() -> rows(detail).size() == 3);
        assertEquals(View.GONE, detail.findViewById(R.id.rlLoading).getVisibility());
        assertEquals(ethRow.split("\\|")[1], ((TextView) detail.findViewById(R.id.tvMarry)).getText().toString());
        assertEquals("180 TH/s", ((TextView) detail.findViewById(R.id.tvWorld)).getText().toString());
        assertEquals("2 hrs ago", ((TextView) detail.findViewById(R.id.tvLastBLock)).getText().toString());
        List<String> blocks = rows(detail);
        // highest first; the pending block shows no unlock time
        assertTrue(blocks.get(0), blocks.get(0).matches("#5820187\\|0x7a2c.*"));
        assertTrue(blocks.get(1), blocks.get(1).matches("(?s)#5820114\\|.*\\(2 hrs ago\\)\\|0x5e8a.*"));
        assertTrue(blocks.get(2), blocks.get(2).matches("(?s)#5819950\\|.*\\(6 hrs ago\\)\\|0x2d4f.*"));

        RecyclerView blockList = detail.findViewById(R.id.recycler);
        blockList.getChildAt(1).findViewById(R.id.rlHash).performClick();
        Intent browse = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://mining.example/blockchain/eth/block/0x5e8a1c3f7b9d2e4a6c8f0b1d3e5a7c9f2b4d6e8a0c1f3b5d7e9a2c4f6b8d0e1a",
                browse.getDataString());
    }

    @Test
    public void moneroBlocksAreAskedAsMroAndLinkedAsXmr() throws Exception {
        PoolStatItem monero = new PoolStatItem("Monero", "xmr");
        Intent open = new Intent().putExtra("data", monero);
        PoolStatDetailActivity detail = Robolectric.buildActivity(PoolStatDetailActivity.class, open).setup().get();
        waitFor(() -> rows(detail).size() == 4);
        assertTrue(rows(detail).get(0).startsWith("#1561377|"));
        RecyclerView blockList = detail.findViewById(R.id.recycler);
        blockList.getChildAt(0).findViewById(R.id.rlHash).performClick();
        assertEquals("https://mining.example/blockchain/xmr/block/3b7e0c94a1f2d5e8b6c3a9d0f7e4b1c8a5d2e9f6b3c0a7d4e1f8b5c2a9d6e3f0",
                shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
