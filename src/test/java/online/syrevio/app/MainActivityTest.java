package online.syrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the web app, the foreground flag, the page's tokens, the chat to open. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.server();
    }

    @Test
    public void showsWebAppWhileForeground() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(CallStore.SERVER, shadowOf(Phone.web(c.get())).getLastLoadedUrl());
        assertTrue(CallStore.appForeground);
        c.pause();
        assertFalse(CallStore.appForeground);
        c.resume();
        assertTrue(CallStore.appForeground);
    }

    @Test
    public void pageHandsOverAndDropsTokens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.bridge(main).saveTokens("access-token-1", "refresh-token-1");
        assertEquals("access-token-1", CallStore.getToken(RuntimeEnvironment.getApplication()));
        Phone.bridge(main).clear();
        assertNull(CallStore.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pageIsToldWhichChat() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_chat_id", 7);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(CallStore.SERVER + "/?open_chat_id=7", shadowOf(Phone.web(c.get())).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("accept_chat_id", 9));
        assertEquals(CallStore.SERVER + "/?accept_chat_id=9", shadowOf(Phone.web(c.get())).getLastLoadedUrl());
    }
}
