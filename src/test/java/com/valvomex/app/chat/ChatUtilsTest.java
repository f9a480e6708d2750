/*
 * Checks how ChatUtils turns chat rows into MessageItem objects. History arrays go through
 * parseMessagesObservable, a single send reply goes through the JSONArray overload of
 * parseMessage, and socket pushes go through its JSONObject overload. Each case pins a rule with
 * concrete numbers: which rows are dropped, direction, level, mentions, quote offsets and the
 * anchor.
 */
package com.valvomex.app.chat;

import com.valvomex.app.models.MessageItem;
import com.valvomex.app.utils.ChatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The parsing rules of chat rows and pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilsTest {

    @Test
    public void historyRowsGiveOutgoingAnnouncedMentionsQuotesAndAnchors() throws Exception {
        // Rows read as id, sender, level, text and an optional fifth element; the middle row is
        // malformed and is dropped, which is why two items come back.
        JSONArray rows = new JSONArray("[[1,\"miner\",0,\"hi @miner and @bob\"],"
                + "[\"broken\"],"
                + "[2,\"bob\",2,\"see [abc] and [de]\",\"announce\"]]");
        List<MessageItem> items = ChatUtils.parseMessagesObservable(rows, "miner").blockingGet();
        assertEquals(2, items.size());

        MessageItem own = items.get(0);
        assertTrue(own.isOut());
        assertFalse(own.isAnnounced());
        assertEquals(2, own.getNickMentions().size());
        MessageItem.NickMention me = own.getNickMentions().get(0);
        assertTrue(me.isMe());
        // "hi " takes offsets 0 to 2, so "@miner" spans from 3 up to the exclusive end 9.
        assertEquals(3, me.getStart());
        assertEquals(9, me.getEnd());
        assertFalse(own.getNickMentions().get(1).isMe());

        MessageItem announced = items.get(1);
        assertFalse(announced.isOut());
        assertTrue(announced.isAnnounced());
        assertEquals(MessageItem.USER_LEVEL.ADMIN, announced.getUserType());
        // Each bracketed quote becomes "#quote ", seven characters long: the first starts after
        // "see " at 4 and ends at 11, and the second follows " and " at 11 + 5 = 16.
        assertEquals("see #quote  and #quote ", announced.getText());
        assertEquals("[abc]", announced.getQuotes().get(0).getQuoteId());
        assertEquals(4, announced.getQuotes().get(0).getStart());
        assertEquals(11, announced.getQuotes().get(0).getEnd());
        assertEquals(16, announced.getQuotes().get(1).getStart());
        // The anchor is the base-36 hash code of the id and the sender joined by a hyphen.
        assertEquals(Integer.toString("2-bob".hashCode(), 36), announced.getAnchor());
    }

    @Test
    public void sendAckRowIsOneMessage() throws Exception {
        List<MessageItem> sent = ChatUtils.parseMessage(new JSONArray("[7,\"miner\",1,\"@bob look [x1]\"]"), "miner");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).isOut());
        assertEquals(MessageItem.USER_LEVEL.MODERATOR, sent.get(0).getUserType());
        assertFalse(sent.get(0).getNickMentions().get(0).isMe());
        assertEquals("@bob look #quote ", sent.get(0).getText());
        // A malformed row gives an empty list rather than an exception.
        assertTrue(ChatUtils.parseMessage(new JSONArray("[\"x\"]"), "miner").isEmpty());
    }

    @Test
    public void pushedMessagesAreIncomingAndOnlyTypeS49IsRead() throws Exception {
        MessageItem pushed = ChatUtils.parseMessage(new JSONObject("{\"type\":\"s49\",\"payload\":[9,\"miner\",0,\"@miner hi\"]}"), "miner");
        assertEquals(9, pushed.getId());
        // The sender equals the user here, yet the pushed message is still not outgoing.
        assertFalse(pushed.isOut());
        assertFalse(pushed.isAnnounced());
        assertTrue(pushed.getNickMentions().get(0).isMe());
        assertTrue(ChatUtils.parseMessage(new JSONObject("{\"type\":\"s49\",\"payload\":[9,\"a\",2,\"b\",1]}"), "miner").isAnnounced());
        // A push of another type still yields an item, only without text.
        assertNull(ChatUtils.parseMessage(new JSONObject("{\"type\":\"s45\",\"messageId\":\"9\"}"), "miner").getText());
    }
}
