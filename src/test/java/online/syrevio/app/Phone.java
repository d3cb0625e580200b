package online.syrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import online.syrevio.server.ChatServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the phone and Firebase around the app, and no more. The chat
 * server stand-in runs apart (README).
 *   mvn test -Dtest=Phone -Dsyrevio.server=http://127.0.0.1:PORT -Dpush='type=call,chatId=12,callerName=Ann;type=message,chatId=3,body=hi'
 * The tests use its helpers to do what the phone does.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static ChatServer testServer;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RingService> ring;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = shown.get();
        System.out.println("shown: " + shadowOf(web(main)).getLastLoadedUrl());

        // Log in as the page would and hand the tokens to its interface.
        JSONObject t = login(System.getProperty("user", "ann"));
        bridge(main).saveTokens(t.getString("token"), t.getString("refreshToken"));

        SyrevioFirebaseMessagingService fcm = firebase();
        fcm.onNewToken("fcm-" + UUID.randomUUID());
        shown.pause().stop();
        for (String push : System.getProperty("push", "").split(";")) {
            if (push.isEmpty()) continue;
            System.out.println("push: " + push);
            fcm.onMessageReceived(push(push.split("[,=]")));
            runStartedServices();
            for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification n = s.getNotification();
                StringBuilder actions = new StringBuilder();
                if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append("]");
                System.out.println("notification " + s.getId() + " on " + n.getChannelId() + ": "
                        + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getString(Notification.EXTRA_TEXT) + actions);
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("activity started: " + started + " " + started.getExtras());
            }
        }
        Thread.sleep(1000); // lets the FCM token reach the server
    }

    /** Runs the services the app started, as the phone does: RingService lives until it stops itself. */
    void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service started: " + i + " " + i.getExtras());
            if (ring == null || shadowOf(ring.get()).isStoppedBySelf()) {
                ring = Robolectric.buildService(RingService.class, i).create();
            }
            ring.withIntent(i).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SyrevioFirebaseMessagingService firebase() {
        return Robolectric.buildService(SyrevioFirebaseMessagingService.class).create().get();
    }

    static RemoteMessage push(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    static WebView web(Activity main) {
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.NativeBridge bridge(Activity main) {
        return (MainActivity.NativeBridge) shadowOf(web(main)).getJavascriptInterface("SyrevioNative");
    }

    /** Logs in at the chat server as the page does: {token, refreshToken}. */
    static JSONObject login(String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CallStore.SERVER + "/api/auth/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new JSONObject().put("username", user).toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** The tests' chat server stand-in on loopback; CallStore.SERVER is pointed at it before first use. */
    static ChatServer server() throws Exception {
        if (testServer == null) {
            testServer = new ChatServer(0, 900);
            System.setProperty("syrevio.server", "http://127.0.0.1:" + testServer.port());
        }
        testServer.events.clear();
        return testServer;
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
