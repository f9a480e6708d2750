/*
 * Checks the long-press menu on chat messages (Mention, Quote, Copy), that the menu acts only in
 * the room being shown, and two display rules. Tapping a quote highlights the quoted row, and
 * mentions of the signed-in user are coloured. Each test signs in, opens the chat and waits for
 * the history through ChatSupport helpers. pick scrolls a row into view, long-presses its text and
 * clicks a menu entry, settling the UI before and after.
 */
package com.valvomex.app.chat;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.valvomex.app.R;
import com.valvomex.app.fragments.ChatRoomFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: long-press actions, following a quote, coloured mentions. Rows 0..19 hold ids 6..25. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageActionsTest extends ChatSupport {

    /** Long-presses the row's text and picks the context menu entry. */
    private void pick(int position, String action) throws InterruptedException {
        // The row has no view holder until it is scrolled into view and laid out, which settle
        // allows to happen.
        list().scrollToPosition(position);
        settle();
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvMessage).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mention", menu.getListView().getAdapter().getItem(0).toString());
        // The menu order is Mention, Quote, Copy, and any other action name maps to index 2; the
        // assert below checks that the entry's text matches.
        int index = action.equals("Mention") ? 0 : action.equals("Quote") ? 1 : 2;
        assertEquals(action, menu.getListView().getAdapter().getItem(index).toString());
        shadowOf(menu).clickOnItem(index);
        settle();
    }

    private int background(int position) {
        // The row background is a ColorDrawable, and 0 is its colour once no highlight is left.
        return ((ColorDrawable) row(position).itemView.getBackground()).getColor();
    }

    @Test
    public void copyMentionAndQuoteFromTheMenu() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        EditText input = room().getView().findViewById(R.id.etMessage);

        pick(14, "Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Where is the block explorer?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // A mention inserts the author's name with a space on each side. A quote then appends a
        // bracketed reference and leaves the cursor at the end of the text.
        pick(17, "Mention");
        assertEquals(" @carol ", input.getText().toString());
        pick(14, "Quote");
        assertEquals(" @carol  [-xfw5an] ", input.getText().toString());
        assertEquals(input.length(), input.getSelectionEnd());
    }

    /** The pager keeps the room beside the shown one: its earlier long-press is not acted on again. */
    @Test
    public void menuActsInTheShownRoomOnly() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        // Keeps the first room's fragment so its input can still be checked after switching tabs.
        ChatRoomFragment english = room();
        pick(17, "Mention");

        tabs().getTabAt(1).select();
        waitForHistory();
        pick(1, "Mention");
        assertEquals(" @olga ", ((EditText) room().getView().findViewById(R.id.etMessage)).getText().toString());
        // The first room's input keeps only its own mention, so the second pick was not also
        // applied there.
        assertEquals(" @carol ", ((EditText) english.getView().findViewById(R.id.etMessage)).getText().toString());
    }

    @Test
    public void tappingAQuoteHighlightsTheQuotedMessageAndOwnMentionsAreColoured() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitForHistory();
        int mention = ContextCompat.getColor(activity, R.color.colorMention);

        // Row 17 mentions the signed-in user, so it has exactly one coloured span, in
        // colorMention, covering @miner.
        Spanned text = (Spanned) rowText(17);
        ForegroundColorSpan[] coloured = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, coloured.length);
        assertEquals(mention, coloured[0].getForegroundColor());
        assertEquals("@miner", text.subSequence(text.getSpanStart(coloured[0]), text.getSpanEnd(coloured[0])).toString());

        list().scrollToPosition(18);
        settle();
        // Row 18 quotes row 14. Tapping its text highlights row 14 in colorQuote, and after two
        // more seconds on the main looper the highlight is gone.
        list().findViewHolderForAdapterPosition(18).itemView.findViewById(R.id.tvMessage).performClick();
        waitFor(() -> background(14) == ContextCompat.getColor(activity, R.color.colorQuote));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, background(14));
    }
}
