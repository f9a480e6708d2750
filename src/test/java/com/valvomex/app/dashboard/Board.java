package com.valvomex.app.dashboard;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the dashboard tests: the Wallet screen of MainActivityNew, its cards and the
 * stand-in. The tests run on a tall screen (w400dp-h1200dp), so that every card is laid out.
 */
public final class Board {
    static final String EMAIL = "miner@example.com";
    static final String TOKEN = "tok-miner-1";

    private Board() {
    }

    /** Signs the user in as the log-in screen leaves it and opens the main screen (Wallet first). */
    static ActivityController<MainActivityNew> start(String token, String email) {
        DBHelper.saveUserCredentials(token, email);
        DBHelper.setPincodeCanceled();
        ActivityController<MainActivityNew> c = Robolectric.buildActivity(MainActivityNew.class).setup();
        idle(c.get());
        return c;
    }

    /** Runs the main looper and lays the screen out, so the list binds its cards. */
    static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 20 s: prices reach the cards on the fragment's 5 s tick) for the condition. */
    static void waitFor(Activity activity, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle(activity);
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The card whose ticker is shown as given, or null. */
    static View card(Activity activity, String ticker) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (ticker.equals(text(child, R.id.tvName))) return child;
        }
        return null;
    }

    /** The tickers of the cards, top to bottom. */
    static String tickers(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (b.length() > 0) b.append(',');
            b.append(text(list.getChildAt(i), R.id.tvName));
        }
        return b.toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The card's balance as shown, whole part and fraction joined. */
    static String balance(View card) {
        return text(card, R.id.tvCurBalance) + text(card, R.id.tvCurBalance1);
    }

    /** The header total as shown, with its currency. */
    static String total(Activity activity) {
        View root = activity.findViewById(R.id.llHeader);
        return text(root, R.id.tvCurBalance) + text(root, R.id.tvCurBalance1) + " " + text(root, R.id.tvCuName);
    }

    /** Changes the user's state on the stand-in, which pushes it again; gives the clients reached. */
    public static int push(String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.port()
                + "/standin/dashboard/push").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        byte[] body = new byte[200];
        int n = con.getInputStream().read(body);
        con.disconnect();
        String reply = new String(body, 0, n, StandardCharsets.UTF_8);
        return Integer.parseInt(reply.replaceAll("\\D", ""));
    }
}
