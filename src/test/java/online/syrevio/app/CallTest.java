package online.syrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import online.syrevio.server.ChatServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 5 to 8: a call push rings, the ringing screen, Decline on the notification, the caller hanging up. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        CallStore.appForeground = false;
        JSONObject t = Phone.login("ann");
        CallStore.saveTokens(app, t.getString("token"), t.getString("refreshToken"));
    }

    private Notification ring(String... data) {
        Phone.firebase().onMessageReceived(Phone.push(data));
        phone.runStartedServices();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712);
    }

    private boolean ringing() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    private Activity screen(Notification n) {
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
    }

    @Test
    public void callPushRingsWithFullScreenAndActions() {
        Notification n = ring("type", "call", "chatId", "12", "chatType", "group", "chatName", "Team", "callerName", "Ann");
        assertEquals(NotifChannels.CALLS, n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming call · Team", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ringing());
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(12, full.getIntExtra("chatId", 0));
        assertEquals("ANSWER", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        Intent decline = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(CallActionReceiver.ACTION_DECLINE, decline.getAction());
        assertEquals(12, decline.getIntExtra("chatId", 0));
    }

    @Test
    public void callPushIgnoredInForegroundOrWithoutChat() {
        assertNull(ring("type", "call", "callerName", "Ann"));
        CallStore.appForeground = true;
        assertNull(ring("type", "call", "chatId", "12", "callerName", "Ann"));
    }

    @Test
    public void screenShowsCallerThenAvatarAndAnswers() throws Exception {
        Activity s = screen(ring("type", "call", "chatId", "12", "callerName", "ann", "callerAvatar", "ann"));
        assertEquals("ann", ((TextView) s.findViewById(R.id.callerName)).getText().toString());
        assertEquals("Incoming voice call", ((TextView) s.findViewById(R.id.callerSub)).getText().toString());
        assertEquals("A", ((TextView) s.findViewById(R.id.avatarLetter)).getText().toString());
        Phone.await(() -> s.findViewById(R.id.avatarImg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.findViewById(R.id.avatarLetter).getVisibility());

        s.findViewById(R.id.btnAnswer).performClick();
        phone.runStartedServices();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(12, main.getIntExtra("accept_chat_id", 0));
        assertTrue(s.isFinishing());
        assertFalse(ringing());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712));
    }

    @Test
    public void answerActionAnswersAtOnce() throws Exception {
        Notification n = ring("type", "call", "chatId", "12", "callerName", "Ann");
        Intent answer = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Activity s = Robolectric.buildActivity(IncomingCallActivity.class, answer).setup().get();
        assertTrue(s.isFinishing());
        assertEquals(12, shadowOf(app).getNextStartedActivity().getIntExtra("accept_chat_id", 0));
    }

    @Test
    public void callerHangingUpStopsTheRingAndClosesOnlyItsChat() throws Exception {
        Activity s = screen(ring("type", "call", "chatId", "12", "callerName", "Ann"));
        app.sendBroadcast(new Intent("online.syrevio.app.CANCEL_CALL").setPackage(app.getPackageName()).putExtra("chatId", 99));
        phone.runStartedServices();
        assertFalse(s.isFinishing());
        Phone.firebase().onMessageReceived(Phone.push("type", "call_cancel", "chatId", "12"));
        phone.runStartedServices();
        assertTrue(s.isFinishing());
        assertFalse(ringing());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712));
        // A closed screen no longer declines when its 35 s run out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        Thread.sleep(200);
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void declineAndTimeoutTellTheServer() throws Exception {
        Activity s = screen(ring("type", "call", "chatId", "12", "callerName", "Ann"));
        s.findViewById(R.id.btnDecline).performClick();
        assertTrue(s.isFinishing());
        Phone.await(() -> !server.events.isEmpty());

        Activity unanswered = screen(ring("type", "call", "chatId", "13", "callerName", "Ann"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertTrue(unanswered.isFinishing());
        Phone.await(() -> server.events.size() > 1);
        assertEquals("[ann declined chat 12, ann declined chat 13]", server.events.toString());
    }

    @Test
    public void notificationDeclineEndsTheCall() throws Exception {
        Notification n = ring("type", "call", "chatId", "12", "callerName", "Ann");
        Activity s = screen(n);
        // The receiver holds the broadcast open (goAsync) until the server has the decline.
        Intent decline = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        StringBuilder serverAtFinish = new StringBuilder();
        app.sendOrderedBroadcast(decline, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { serverAtFinish.append(server.events); }
        }, null, 0, null, null);
        phone.runStartedServices();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712));
        assertFalse(ringing());
        assertTrue(s.isFinishing());
        assertTrue(shadowOf(shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
                .filter(r -> r instanceof CallActionReceiver).findFirst().get()).wentAsync());
        Phone.await(() -> serverAtFinish.length() > 0);
        assertEquals("[ann declined chat 12]", serverAtFinish.toString());
    }
}
