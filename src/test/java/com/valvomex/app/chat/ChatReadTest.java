/*
 * Reads the English room: the first page of history, an older page loaded on scrolling to the top,
 * and the jump-to-bottom button. It also covers messages pushed, deleted or flushed through
 * control calls, each followed by waiting on the row count.
 */
package com.valvomex.app.chat;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.valvomex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: reading a room: history, older pages, pushed messages, jump down, delete and flush. */
@RunWith(RobolectricTestRunner.class)
public class ChatReadTest extends ChatSupport {

    private boolean atBottom() {
        // The list is at the bottom when the last visible row is the last row.
        return ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition() == rows() - 1;
    }

    private void scrollUp() throws InterruptedException {
        // A scroll far larger than the list reaches the top, where older messages are requested.
        list().scrollBy(0, -100000);
        settle();
    }

    private void animate() {
        // Runs two seconds of main-looper time so that scroll animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void historyOlderPagesAndPushedMessages() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        assertEquals(20, rows());
        assertEquals("Message 6 in English", rowText(0).toString());
        assertEquals("Message 25 in English", rowText(19).toString());
        assertTrue(atBottom());

        // the older page goes into the list on the main thread, where the list is told of it
        list().scrollBy(0, -100000);
        // The sleep gives the older page time to arrive, yet the row count stays at 20 until the
        // main thread applies it.
        Thread.sleep(1000);
        assertEquals(20, rows());
        waitFor(() -> rows() == 25);
        assertEquals("Message 1 in English", rowText(0).toString());
        View fab = room().getView().findViewById(R.id.fabToBot);
        assertTrue(fab.isShown());
        // History starts at message 1, so scrolling up again adds nothing and the loading view
        // stays hidden.
        scrollUp();
        scrollUp();
        assertEquals(25, rows());
        assertEquals(View.GONE, room().getView().findViewById(R.id.rlLoading).getVisibility());

        fab.performClick();
        animate();
        assertTrue(atBottom());

        // A message from another user is pushed into the room, and because the list was at the
        // bottom it stays there after the animation.
        control("/standin/chat/post", "{\"email\":\"other@example.com\",\"room\":\"en\",\"text\":\"fresh block found\"}");
        waitFor(() -> rows() == 26);
        animate();
        assertEquals("fresh block found", rowText(25).toString());
        assertEquals("other", rowName(25));
        assertTrue(atBottom());
    }

    @Test
    public void deletedMessagesGoAndFlushedRoomEmpties() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        // Deleting id 25 removes the last row and leaves ids 6 to 24, so row 15 is message 21.
        control("/standin/chat/delete", "{\"room\":\"en\",\"id\":25}");
        waitFor(() -> rows() == 19);
        assertEquals("Message 21 in English", rowText(15).toString());
        assertEquals("see #quote  for the answer", rowText(18).toString());

        control("/standin/chat/flush", "{\"room\":\"en\"}");
        waitFor(() -> rows() == 0);
    }
}
