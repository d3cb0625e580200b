package online.syrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import online.syrevio.server.ChatServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 4: tokens, the authed POST with its one refresh, push registration. */
@RunWith(RobolectricTestRunner.class)
public class CallStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndKept() throws Exception {
        String refresh = Phone.login("ann").getString("refreshToken");
        CallStore.saveTokens(ctx, "expired-access-token", refresh);
        assertTrue(CallStore.postAuthed(ctx, "/api/voice/5/decline", new JSONObject()));
        assertEquals("[ann declined chat 5]", server.events.toString());
        assertNotEquals("expired-access-token", CallStore.getToken(ctx));
        assertNotEquals(refresh, CallStore.getRefresh(ctx));

        // The old refresh token is spent: a second failure can't refresh again.
        CallStore.saveTokens(ctx, "expired-access-token", refresh);
        assertFalse(CallStore.postAuthed(ctx, "/api/voice/6/decline", new JSONObject()));
    }

    @Test
    public void cookieIsTheFallbackAndNoTokenSendsNothing() throws Exception {
        assertFalse(CallStore.postAuthed(ctx, "/api/voice/5/decline", new JSONObject()));
        CookieManager.getInstance().setCookie(CallStore.SERVER, "token=" + Phone.login("bob").getString("token"));
        assertTrue(CallStore.postAuthed(ctx, "/api/voice/5/decline", new JSONObject()));
        assertEquals("[bob declined chat 5]", server.events.toString());
    }

    @Test
    public void newFcmTokenIsRegisteredOnlyWhenLoggedIn() throws Exception {
        SyrevioFirebaseMessagingService fcm = Phone.firebase();
        fcm.onNewToken("fcm-logged-out");
        Thread.sleep(300);
        JSONObject t = Phone.login("ann");
        CallStore.saveTokens(ctx, t.getString("token"), t.getString("refreshToken"));
        fcm.onNewToken("fcm-logged-in");
        Phone.await(() -> !server.events.isEmpty());
        Thread.sleep(300);
        assertEquals("[ann registered fcm token fcm-logged-in]", server.events.toString());
    }
}
