/*
 * Follows a Firebase push from delivery to the screen it opens. receive() starts
 * MyFirebaseMessagingService with the delivery intent for a message and returns every notification
 * the shadowed NotificationManager holds. The test then reads the notification's PendingIntent,
 * starts WelcomeActivity with it, and checks that WelcomeActivity passes on to MainActivityNew
 * with the push flag set.
 */
package com.valvomex.app.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvomex.app.MyFirebaseMessagingService;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;
import com.valvomex.app.activities.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Before
    public void setUp() {
        StandIn.reset();
        MainTests.loggedIn();
    }

    private static List<Notification> receive(RemoteMessage message) {
        Context context = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, then startCommand(0, 1) calls onStartCommand with
        // the delivery intent, flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                FirebaseMessagingService.deliveryIntent(context, MyFirebaseMessagingService.class, message))
                .create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushBecomesANotificationThatOpensTheDashboard() {
        // The message carries data p=1 and a notification with a title, a body and the click
        // action OPEN_DASH; the asserts below check that both the data and the click action reach
        // the tap intent.
        List<Notification> shown = receive(new RemoteMessage(Collections.singletonMap("p", "1"),
                new RemoteMessage.Notification("Payout sent", "0.5 XMR is on its way", "OPEN_DASH")));
        assertEquals(1, shown.size());
        ShadowNotification notification = shadowOf(shown.get(0));
        assertEquals("Payout sent", notification.getContentTitle().toString());
        assertEquals("0.5 XMR is on its way", notification.getContentText().toString());

        // getSavedIntent reads back the intent wrapped in the notification's PendingIntent without
        // firing it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("OPEN_DASH", tap.getAction());
        assertEquals("OPEN_DASH", tap.getStringExtra("click_action"));
        assertEquals("1", tap.getStringExtra("p"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("push", false));
    }
}
