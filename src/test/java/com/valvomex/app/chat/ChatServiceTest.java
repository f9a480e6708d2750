/*
 * Tests ChatService in four situations. Started directly, it runs in the foreground with a
 * notification on channel 2 and asks to be restarted. Bound through App, it logs in with the
 * stored token and reports the user and rooms to its subscribers. A rejected token sends the user
 * back to WelcomeActivity with the stored token cleared, and a destroyed service delivers no more
 * events. Subscribers are added before startSocket so the first login and room list are captured.
 */
package com.valvomex.app.chat;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.activities.BaseActivity;
import com.valvomex.app.activities.WelcomeActivity;
import com.valvomex.app.fragments.ChatFragment;
import com.valvomex.app.models.RoomItem;
import com.valvomex.app.models.SocketEvent;
import com.valvomex.app.services.ChatService;
import com.valvomex.app.views.ChatUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the chat service, its login with the stored token, and a failed login. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest extends ChatSupport {

    @Test
    public void startedServiceStaysUpInForegroundOnChannel2() {
        // Creates the service and sends one start command with flags 0 and start id 1.
        ServiceController<ChatService> controller = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("2", notification.getChannelId());
        assertFalse(service.isForegroundStopped());
        assertFalse(service.isStoppedBySelf());
        // A further start command returns START_STICKY, which asks the system to recreate the
        // service if it is killed.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 2));
    }

    @Test
    public void appBindsServiceWhichLogsInWithStoredTokenThenGetsRooms() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        ChatService service = App.getChatBinder().getService();
        // The lists are filled from the service's callbacks while the test thread polls them,
        // hence copy-on-write lists.
        List<ChatUserInfo> logins = new CopyOnWriteArrayList<>();
        List<List<RoomItem>> rooms = new CopyOnWriteArrayList<>();
        service.subscribeUserAuth(logins::add);
        service.subscribeGetRooms(rooms::add);
        service.startSocket();
        waitFor(() -> !rooms.isEmpty());

        ChatUserInfo user = service.getUserInfo();
        // The auth subscriber received the same user object that the service now holds.
        assertEquals(user, logins.get(0));
        assertEquals("miner", user.getName());
        // The signed-in user has a limit of 140 and may write.
        assertEquals(140, user.getLimit());
        assertTrue(user.canWrite());
        assertEquals("en", rooms.get(0).get(0).getCode());
        assertEquals("English", rooms.get(0).get(0).getName());
    }

    @Test
    public void failedChatLoginLogsTheUserOut() throws Exception {
        signIn("tok-unknown", "ghost@example.com");
        // A BaseActivity hosting a ChatFragment is enough to start the chat login.
        screen = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = screen.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatFragment()).commitNow();
        // The failed login finishes the activity, opens WelcomeActivity and clears the stored
        // token.
        waitFor(() -> activity.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", DBHelper.getTokenEnc());
    }

    @Test
    public void destroyedServiceClosesItsConnection() throws Exception {
        signIn("tok-miner-1", "miner@example.com");
        // The service is created but never sent a start command, unlike in the first test.
        ServiceController<ChatService> controller = Robolectric.buildService(ChatService.class).create();
        ChatService service = controller.get();
        List<List<RoomItem>> rooms = new CopyOnWriteArrayList<>();
        List<SocketEvent> events = new CopyOnWriteArrayList<>();
        service.subscribeGetRooms(rooms::add);
        service.startSocket();
        waitFor(() -> !rooms.isEmpty());
        service.subscribeOthersEvents(events::add, "en");
        // The unmute event's arrival shows that the subscription is live before the service is
        // destroyed.
        control("/standin/chat/unmute", "{\"email\":\"miner@example.com\"}");
        waitFor(() -> events.size() == 1);

        controller.destroy();
        // After destroy, a mute must not reach the subscriber; the sleep and settle give it time
        // to arrive if the connection were still open.
        control("/standin/chat/mute", "{\"email\":\"miner@example.com\",\"ms\":600000}");
        Thread.sleep(500);
        settle();
        assertEquals(1, events.size());
    }
}
