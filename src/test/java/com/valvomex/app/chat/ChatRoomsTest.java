/*
 * Checks that the chat rooms become pager tabs with names and flag icons, and which tab opens
 * first. It also checks that switching tabs changes the service's selected channel and the stored
 * last chat. The start tab comes from DBHelper's last chat when set, else from the saved
 * language's room, else the first room. The last test makes the room list arrive twice and counts
 * logged openRoom events to check that one tab selection opens one room.
 */
package com.valvomex.app.chat;

import android.support.v4.view.PagerAdapter;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the rooms become tabs; the start tab and room switching. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomsTest extends ChatSupport {

    private int flag(int tab) {
        ImageView icon = tabs().getTabAt(tab).getCustomView().findViewById(R.id.ivIcon);
        // Compares icons by the resource id each drawable was created from, as Robolectric records
        // it.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void roomsAreTabsStartingAtUserLanguageAndSwitchingJoinsAndRemembers() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        // The saved language pt makes index 2, the Portuguese room, the start tab.
        DBHelper.saveLang("pt");
        openChat();

        assertEquals(4, tabs().getTabCount());
        assertEquals("English", tabName(0));
        assertEquals("Chinese", tabName(3));
        assertEquals(R.drawable.ic_amer, flag(0));
        assertEquals(R.drawable.ic_rus, flag(1));
        assertEquals(R.drawable.ic_china, flag(3));
        assertEquals(2, pager().getCurrentItem());
        waitFor(() -> "pt".equals(App.getChatBinder().getService().getSelectedChannelId()));

        // Selecting a tab joins its room in the service and stores ru as the last chat.
        tabs().getTabAt(1).select();
        waitFor(() -> "ru".equals(App.getChatBinder().getService().getSelectedChannelId()));
        assertEquals(1, pager().getCurrentItem());
        assertEquals("ru", DBHelper.getLastChat());
        waitForHistory();
        assertEquals("Privet", rowText(0).toString());
        // The ru room starts with three messages, so the pushed one becomes the fourth row.
        control("/standin/chat/post", "{\"email\":\"other@example.com\",\"room\":\"ru\",\"text\":\"Zdravstvuyte\"}");
        waitFor(() -> rows() == 4);
        assertEquals("Zdravstvuyte", rowText(3).toString());

        // Paging directly has the same effect as tapping the tab.
        pager().setCurrentItem(0);
        waitFor(() -> "en".equals(App.getChatBinder().getService().getSelectedChannelId()));
        assertEquals("en", DBHelper.getLastChat());
    }

    @Test
    public void lastUsedRoomComesFirstElseFirstRoom() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        // The last chat cn outranks the language and opens the fourth tab.
        DBHelper.setLastChat("cn");
        openChat();
        assertEquals(3, pager().getCurrentItem());
        waitFor(() -> room().getView() != null);
        settle();
        // A pushed message reaching the list shows the cn room was actually joined.
        control("/standin/chat/post", "{\"email\":\"other@example.com\",\"room\":\"cn\",\"text\":\"ni hao\"}");
        waitFor(() -> rows() == 1);

        // With no last chat and a language that has no room, the first room opens.
        DBHelper.setLastChat("");
        DBHelper.saveLang("hi");
        openChat();
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void roomListComingAgainStillOpensARoomOnce() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        openChat();
        waitFor(() -> room().getView() != null);
        PagerAdapter first = pager().getAdapter();
        // an unban makes the service log in again, and the room list comes again
        control("/standin/chat/unban", "{\"email\":\"miner@example.com\"}");
        waitFor(() -> pager().getAdapter() != first);
        long opened = openRoomEvents();

        tabs().getTabAt(1).select();
        settle();
        // One selection must log exactly one openRoom event, even after the room list has come
        // twice.
        assertEquals(opened + 1, openRoomEvents());
    }

    private static long openRoomEvents() {
        return Answers.getInstance().getLogged().stream().filter(e -> e.getName().equals("openRoom")).count();
    }
}
