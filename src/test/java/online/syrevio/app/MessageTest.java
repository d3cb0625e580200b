package online.syrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 9: a message push is shown while the app is in the background, and opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Before
    public void setUp() throws Exception {
        Phone.server();
    }

    @Test
    public void messagePushShownOnlyInBackground() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.firebase().onMessageReceived(Phone.push("type", "message", "chatId", "1003", "title", "Ann", "body", "hi"));
        assertNull(shadowOf(nm).getNotification(5003));

        app.pause().stop();
        Phone.firebase().onMessageReceived(Phone.push("type", "message", "chatId", "1003", "title", "Ann", "body", "hi"));
        Notification n = shadowOf(nm).getNotification(5003);
        assertEquals("syrevio_messages", n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1003, open.getIntExtra("open_chat_id", 0));

        Phone.firebase().onMessageReceived(Phone.push("type", "message", "chatId", "4"));
        n = shadowOf(nm).getNotification(5004);
        assertEquals("syrevio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New message", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
