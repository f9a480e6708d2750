/*
 * Drives writing in a chat room end to end. A typed and sent message shows as a new row and
 * reaches a second socket client joined to room "en". An empty send does nothing, and the input
 * caps its length. Mute and ban, set through StandIn's control routes, disable the input and the
 * send button until lifted, and one user is muted from the start.
 */
package com.valvomex.app.chat;

import android.view.View;
import android.widget.EditText;

import com.valvomex.app.Hosts;
import com.valvomex.app.R;
import com.valvomex.app.SocketActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: writing: sending, the other members' copy, empty text, the limit, mute and ban. */
@RunWith(RobolectricTestRunner.class)
public class ChatWriteTest extends ChatSupport {

    private EditText input() {
        return room().getView().findViewById(R.id.etMessage);
    }

    private View send() {
        return room().getView().findViewById(R.id.ivSend);
    }

    private boolean canWrite() {
        // canWrite and cannotWrite are not negations of each other: a state with only one of the
        // two views enabled satisfies neither, so a wait cannot pass on a half-updated view.
        return input().isEnabled() && send().isEnabled();
    }

    private boolean cannotWrite() {
        return !input().isEnabled() && !send().isEnabled();
    }

    /** Another member of room "en", as a second chat client. */
    private Socket otherMember(List<String> pushes) throws Exception {
        IO.Options options = new IO.Options();
        options.transports = SocketActions.TRANSPORT;
        Socket socket = IO.socket(Hosts.map(SocketActions.CHAT_URL), options);
        AtomicBoolean joined = new AtomicBoolean();
        // Listeners are added before connect so no push is missed; they run on the socket's
        // thread, hence the AtomicBoolean here and the thread-safe list passed in by the caller.
        socket.on("s19", args -> pushes.add(args[0].toString()));
        // Authenticates with its own token and joins "en" only inside that reply; joined turns
        // true inside the join reply.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("s24", "tok-other-2",
                (Ack) auth -> socket.emit("s32", "en", (Ack) join -> joined.set(true))));
        socket.connect();
        waitFor(joined::get);
        return socket;
    }

    @Test
    public void sentMessageShowsAndReachesOtherMembersButEmptyTextIsNotSent() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        List<String> pushes = new CopyOnWriteArrayList<>();
        Socket other = otherMember(pushes);

        input().setText("gm everyone @other");
        send().performClick();
        // The input is cleared at the click, before the server answers.
        assertEquals("", input().getText().toString());
        // History fills rows 0 to 19, so the sent message is row 20 and the count becomes 21.
        waitFor(() -> rows() == 21 && !pushes.isEmpty());
        assertEquals("gm everyone @other", rowText(20).toString());
        assertEquals("miner", rowName(20));
        assertTrue(pushes.get(0).contains("\"s49\"") && pushes.get(0).contains("gm everyone @other"));

        // Sends again with the now empty input: after settle, neither the list nor the other
        // client's pushes grow.
        send().performClick();
        settle();
        assertEquals(21, rows());
        assertEquals(1, pushes.size());
        other.disconnect();

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 200; i++) longText.append('x');
        input().setText(longText);
        // 200 characters typed, 140 kept.
        assertEquals(140, input().length());
    }

    @Test
    public void muteAndBanDisableTheInputUntilLifted() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        assertTrue(canWrite());

        control("/standin/chat/mute", "{\"email\":\"miner@example.com\",\"ms\":600000}");
        waitFor(this::cannotWrite);
        control("/standin/chat/unmute", "{\"email\":\"miner@example.com\"}");
        waitFor(this::canWrite);

        control("/standin/chat/ban", "{\"email\":\"miner@example.com\",\"ms\":600000}");
        waitFor(this::cannotWrite);
        control("/standin/chat/unban", "{\"email\":\"miner@example.com\"}");
        // The view check guards input(), which reads the room's view.
        waitFor(() -> room().getView() != null && canWrite());
    }

    @Test
    public void userMutedInChatDataCannotWrite() throws Exception {
        signIn("tok-totp-3", "totp@example.com");
        openChat();
        waitForHistory();
        assertTrue(cannotWrite());
        // The disabled input is also drawn at alpha 0.4.
        assertEquals(0.4f, input().getAlpha(), 0.01f);
    }
}
