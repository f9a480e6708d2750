/*
 * Runs PoolStatsActivity and PoolStatDetailActivity against the Socket.IO and WebSocket feeds of
 * the local StandIn server and reads what the screens show. rows() forces a layout so the
 * RecyclerView binds its children, then turns each row into its visible texts joined by |, and
 * row() picks the row that starts with a coin name. waitFor polls through the main looper, because
 * the feeds answer asynchronously. Rates that vary between polls are matched against sets or
 * patterns, and tearDown resets RxJavaPlugins because one test swaps in a test scheduler.
 */
package com.valvomex.app.pool;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvomex.app.MainLooper;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subjects.Subject;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.WebSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoolStatsActivityTest {

    /**
     * The Monero pool rates the screen may show at any moment; the tests accept any of them, and
     * the timer test needs to see more than one.
     */
    private static final List<String> MONERO_RATES = Arrays.asList("40 MH/s", "41 MH/s", "42 MH/s");

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        MainLooper.waitFor(10000, done::getAsBoolean);
    }

    /** Lays the screen out and gives the rows of its list, each as its texts joined by "|". */
    static List<String> rows(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Without a measure and layout pass a RecyclerView has no child views to read; the 6000 px
        // height lays out rows beyond a normal screenful.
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
        // Only these ids count, and in this order, which fixes the field order of a row string
        // such as Bitcoin (BTC)|2.4 PH/s|36 PH/s|38.
        for (int id : new int[]{R.id.tvName, R.id.tvMPool, R.id.tvWPool, R.id.tv5, R.id.tvId, R.id.tv3, R.id.tvTrans2}) {
            View v = row.findViewById(id);
            // A view is skipped when it or its direct parent is not VISIBLE, so fields a row hides
            // do not appear in the string.
            if (v != null && v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE) out.add(v);
        }
        return out;
    }

    private static String row(Activity activity, String name) {
        // The | after the name stops a name from matching a longer one that starts with it; an
        // empty string means no such row is laid out.
        for (String r : rows(activity)) if (r.startsWith(name + "|")) return r;
        return "";
    }

    @Test
    public void coinRowsFilledFromPoolAndNetworkFeeds() throws Exception {
        PoolStatsActivity activity = Robolectric.buildActivity(PoolStatsActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The adapter holds all 11 coin rows from the start, before any feed has answered.
        assertEquals(11, recycler.getAdapter().getItemCount());

        // The Ethereum row needs data from both the pool feed and the network feed, and its pool
        // rate may be any of three values.
        waitFor(() -> row(activity, "Ethereum (ETH)").matches("Ethereum \\(ETH\\)\\|(412|405|418) GH/s\\|180 TH/s\\|1870"));
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoading).getVisibility());
        assertEquals("Bitcoin (BTC)|2.4 PH/s|36 PH/s|38", row(activity, "Bitcoin (BTC)"));
        assertTrue(row(activity, "Zcash (ZEC)").matches("Zcash \\(ZEC\\)\\|(152|148|155) kSol/s\\|3.8 GSol/s\\|412"));
        String monero = row(activity, "Monero (XMR)");
        assertTrue(monero, MONERO_RATES.contains(monero.split("\\|")[1]));
        assertTrue(monero, monero.endsWith("|468 MH/s|2904"));
        assertTrue(row(activity, "DigitalNote (XDN)").matches("DigitalNote \\(XDN\\)\\|2.[23] MH/s\\|15 MH/s\\|118"));
    }

    @Test
    public void timerRecomputesPoolRatesFromTheDeliveredList() throws Exception {
        TestScheduler time = new TestScheduler();
        ActivityController<PoolStatsActivity> controller = Robolectric.buildActivity(PoolStatsActivity.class).create();
        // the feeds' pipeline keeps the real scheduler; the timer started from onResume on runs on test time
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        PoolStatsActivity activity = controller.start().postCreate(null).resume().visible().get();
        // The feeds' pipeline runs in real time, so the first data is awaited by polling before
        // the test clock is stepped.
        waitFor(() -> row(activity, "Monero (XMR)").endsWith("|2904"));

        Set<String> seen = new HashSet<>();
        // Twelve 15-second steps span three minutes of test time; idling after each step lets a
        // recomputed rate reach the row before it is read.
        for (int tick = 0; tick < 12; tick++) {
            time.advanceTimeBy(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(row(activity, "Monero (XMR)").split("\\|")[1]);
        }
        // Passing needs every seen rate to be a known Monero rate and at least two distinct ones,
        // which shows that the timer changed the value.
        assertTrue(seen.toString(), MONERO_RATES.containsAll(seen) && seen.size() > 1);
    }

    @Test
    public void tappingCoinOpensItsBlocksAndTappingBlockOpensExplorer() throws Exception {
        PoolStatsActivity stats = Robolectric.buildActivity(PoolStatsActivity.class).setup().get();
        waitFor(() -> row(stats, "Monero (XMR)").endsWith("|468 MH/s|2904"));
        String moneroRow = row(stats, "Monero (XMR)");
        RecyclerView list = stats.findViewById(R.id.recycler);
        // a tap between a refresh and the next layout has no row to open
        list.getAdapter().notifyDataSetChanged();
        // Child 6 is the row that opens Monero below; here the click is expected to start nothing.
        list.getChildAt(6).performClick();
        assertNull(shadowOf(stats).getNextStartedActivity());
        // rows() runs a layout pass, after which the same child click does open the detail screen.
        rows(stats);
        list.getChildAt(6).performClick();
        Intent open = shadowOf(stats).getNextStartedActivity();
        assertEquals(PoolStatDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Monero", ((PoolStatItem) open.getSerializableExtra("data")).getName());

        // the blocks of "mro" come from the stand-in's /sioweb block.changes, highest first
        PoolStatDetailActivity detail = Robolectric.buildActivity(PoolStatDetailActivity.class, open).setup().get();
        waitFor(() -> rows(detail).size() == 4);
        assertEquals(View.GONE, detail.findViewById(R.id.rlLoading).getVisibility());
        // The detail header must show the same pool rate as the list row, whichever of the varying
        // values that was.
        assertEquals(moneroRow.split("\\|")[1], ((TextView) detail.findViewById(R.id.tvMarry)).getText().toString());
        assertEquals("468 MH/s", ((TextView) detail.findViewById(R.id.tvWorld)).getText().toString());
        assertEquals("2 hrs ago", ((TextView) detail.findViewById(R.id.tvLastBLock)).getText().toString());
        List<String> blocks = rows(detail);
        // the pending block shows no unlock time
        assertTrue(blocks.get(0), blocks.get(0).matches("#1561377\\|3b7e0c94.*"));
        assertTrue(blocks.get(1), blocks.get(1).matches("(?s)#1561290\\|.*\\(2 hrs ago\\)\\|c4a8e2f6.*"));
        assertTrue(blocks.get(3), blocks.get(3).matches("(?s)#1560988\\|.*\\(27 hrs ago\\)\\|e1d3f5a7.*"));

        RecyclerView blockList = detail.findViewById(R.id.recycler);
        // Tapping the hash area of the second block must open a browser view of that block, with a
        // URL ending in the block's full hash.
        blockList.getChildAt(1).findViewById(R.id.rlHash).performClick();
        Intent browse = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://mining.example/blockchain/xmr/block/c4a8e2f6b0d9c3e7a1f5b9d2c6e0a4f8b2d6c0e4a8f2b6d0c4e8a2f6b0d4c8e2",
                browse.getDataString());
    }

    @Test
    public void leavingBeforeTheFeedsAnswerClosesThemAndTheirPipeline() throws Exception {
        ActivityController<PoolStatsActivity> controller = Robolectric.buildActivity(PoolStatsActivity.class).create();
        // The sockets and the subject are private fields, read by reflection so their state can be
        // checked after destroy().
        Socket io = ReflectionHelpers.getField(controller.get(), "socketIO");
        WebSocket ws = ReflectionHelpers.getField(controller.get(), "socketWS");
        Subject<Object> event = ReflectionHelpers.getField(controller.get(), "event");
        controller.destroy();
        assertFalse(event.hasObservers());
        // The socket's state is read only after a one-second pause, so the check does not count on
        // disconnecting being immediate.
        Thread.sleep(1000);
        assertFalse(io.connected());
        // OkHttp's close returns false when closing has already started or the socket is already
        // closed, so false shows that destroy() closed it.
        assertFalse(ws.close(1000, null));
    }

    @Test
    public void blocksScreenClosesAConnectingSocketWhenLeftAndTakesSocketErrorsOnTheMainThread() throws Exception {
        ActivityController<PoolStatDetailActivity> left = Robolectric.buildActivity(PoolStatDetailActivity.class).create().start();
        Socket connecting = ReflectionHelpers.getField(left.get(), "socket");
        // resume then pause leaves this instance while its socket is still connecting; the final
        // assert expects that socket to be closed.
        left.resume().pause();

        ActivityController<PoolStatDetailActivity> controller = Robolectric.buildActivity(PoolStatDetailActivity.class).setup();
        Socket socket = ReflectionHelpers.getField(controller.get(), "socket");
        // the Socket.IO client calls its listeners on its own thread
        Emitter.Listener onError = socket.listeners(Socket.EVENT_ERROR).get(0);
        Throwable[] thrown = new Throwable[1];
        Thread socketThread = new Thread(() -> {
            try {
                // Any throwable is kept in thrown, because an exception on this thread would not
                // otherwise reach the assert on the test thread.
                onError.call("transport error");
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        socketThread.start();
        socketThread.join();
        assertNull(thrown[0]);
        // Idling runs what the listener handed to the main thread, after which the loading overlay
        // must be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.rlLoading).getVisibility());

        Thread.sleep(1000);
        assertFalse(connecting.connected());
    }
}
