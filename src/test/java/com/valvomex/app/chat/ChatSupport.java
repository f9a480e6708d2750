/*
 * Gives the chat tests one way to reach a signed-in chat screen. signIn resets StandIn, stores
 * credentials and waits for the chat binder. openChat then builds BaseActivity, adds ChatFragment
 * and waits for its room tabs. The view helpers read through the pager's current page, so they
 * only work after openChat has run and the room's view exists. The screen field is torn down
 * before each new screen and after every test, and control drives StandIn over HTTP on the
 * loopback address.
 */
package com.valvomex.app.chat;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valvomex.app.MainLooper;
import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.BaseActivity;
import com.valvomex.app.fragments.ChatFragment;
import com.valvomex.app.fragments.ChatRoomFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Opens the chat screen as the drawer does, signed in as a user of the stand-in. */
abstract class ChatSupport {
    ActivityController<BaseActivity> screen;
    BaseActivity activity;
    ChatFragment chat;

    /** App binds ChatService for real, as on a device. */
    @BeforeClass
    public static void realBinding() {
        // Set for the whole class and cleared after it, so other test classes in the same run do
        // not inherit real service binding.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void noRealBinding() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Closes the screen, so its rooms stop polling the service. */
    @After
    public void closeChat() {
        // Runs the lifecycle down in order; the null check covers a test that fails before
        // openChat.
        if (screen != null) screen.pause().stop().destroy();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        MainLooper.waitFor(30000, done::getAsBoolean);
    }

    static void settle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep followed by a main-looper drain, about 300 ms in all, give
        // work posted from other threads time to arrive and run; a single drain would miss posts
        // that land after it.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void signIn(String token, String email) throws Exception {
        // Resetting first keeps StandIn state left by an earlier test out of this one.
        StandIn.reset();
        DBHelper.saveUserCredentials(token, email);
        // Waits until App reports a chat binder, so the rooms have a service to talk to once the
        // screen opens.
        waitFor(() -> App.getChatBinder() != null);
    }

    /** Shows ChatFragment and waits for its room tabs. */
    void openChat() throws Exception {
        // Destroys a screen left from an earlier call, so only one set of rooms is live.
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = screen.get();
        chat = new ChatFragment();
        // commitNow adds the fragment synchronously, so its view exists when tabs() reads it in
        // the wait below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        waitFor(() -> tabs().getTabCount() > 0);
    }

    TabLayout tabs() {
        return chat.getView().findViewById(R.id.sliding_tabs);
    }

    ViewPager pager() {
        return chat.getView().findViewById(R.id.pager);
    }

    String tabName(int i) {
        return ((TextView) tabs().getTabAt(i).getCustomView().findViewById(R.id.tvName)).getText().toString();
    }

    ChatRoomFragment room() {
        // Asks the pager's adapter for the fragment of the page now shown; list, rows and the row
        // helpers all go through this.
        return (ChatRoomFragment) ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem());
    }

    RecyclerView list() {
        return room().getView().findViewById(R.id.rvChat);
    }

    int rows() {
        return list().getAdapter().getItemCount();
    }

    /** The room's history is on screen. */
    void waitForHistory() throws Exception {
        // The view check comes first because rows() dereferences the room's view, which is null
        // until the page is created; settle then lets binding finish.
        waitFor(() -> room().getView() != null && rows() > 0);
        settle();
    }

    /** The row as the list binds it. */
    RecyclerView.ViewHolder row(int position) {
        RecyclerView.Adapter adapter = list().getAdapter();
        // Builds and binds a fresh holder instead of reading a laid-out child, so any position can
        // be read whether or not it is on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    CharSequence rowText(int position) {
        return ((TextView) row(position).itemView.findViewById(R.id.tvMessage)).getText();
    }

    String rowName(int position) {
        return ((TextView) row(position).itemView.findViewById(R.id.tvName)).getText().toString();
    }

    /** POSTs a JSON body to a control route of the stand-in. */
    static void control(String path, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.port() + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test; the reply body is not read.
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }
}
