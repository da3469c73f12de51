/*
 * Tests the main screen's drawer after @Before joins alice_m. Store and share items must hand
 * their intents to other apps, which AppHost collects in outside, or toast when nothing can take
 * them. Nick change, quit message and log-out must reach the server, checked by a Peer in the
 * channel.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.Peer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    AppHost host = new AppHost();

    @Before
    public void logIn() {
        host.joinAs("alice_m");
    }

    @After
    public void quit() {
        host.close();
    }

    /**
     * The newest intent the app aimed at another app.
     */
    Intent lastOutside() {
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void storeAndShareItemsStartIntentsOrToast() {
        DrawerLayout drawer = host.current().findViewById(R.id.drawer);
        host.current().findViewById(R.id.drawer_ic).performClick();
        // Robolectric draws no frames: run the drawer's settling as frames would.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.START); i++) {
            // Up to 50 steps of 20 ms, one second in all, each followed by computeScroll to move
            // the drawer's scroller on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        host.drawer(R.id.rate_app);
        assertEquals("market://details?id=com.privevex.NepalMessenger", lastOutside().getDataString());
        host.drawer(R.id.other_apps);
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertTrue(lastOutside().getDataString().startsWith("https://play.google.com/store/apps/developer"));
        host.drawer(R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, lastOutside().getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.privevex.NepalMessenger",
                ((Intent) lastOutside().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Robolectric now throws ActivityNotFoundException for intents no installed app resolves,
        // so the same items must fall back to toasts.
        shadowOf(host.app).checkActivities(true);
        host.drawer(R.id.rate_app);
        // The leading space is part of the app's text.
        assertEquals(" Unable to find app in Google Play", ShadowToast.getTextOfLatestToast());
        host.drawer(R.id.other_apps);
        assertEquals(" Unable to find in Google Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nickAndQuitMessageReachTheServer() throws Exception {
        try (Peer bob = new Peer("bob_m").join(false)) {
            host.drawer(R.id.change_nick);
            // An empty answer must be refused with a toast and no NICK sent.
            host.answer("");
            assertEquals("You cannot set a blank nick!", ShadowToast.getTextOfLatestToast());
            host.drawer(R.id.change_nick);
            host.answer("alice_m2");
            host.awaitRow(R.id.chat_list_rv, "alice_m is now known as alice_m2");
            // The peer must see NICK from the old nick's prefix; \S+ covers the user and host
            // part.
            bob.await(":alice_m!\\S+ NICK :alice_m2");

            host.drawer(R.id.set_quit_message);
            host.answer("");
            assertEquals("You cannot set a blank quit message!", ShadowToast.getTextOfLatestToast());
            host.drawer(R.id.set_quit_message);
            host.answer("see you all");
            host.drawer(R.id.log_out);
            // No fields to fill: this only confirms the log-out dialog.
            host.answer();
            // The pattern allows text before the reason that the server puts into the quit
            // message.
            bob.await(":alice_m2!\\S+ QUIT :.*see you all");
            // Once every activity has finished and pump has popped it, no screen is left.
            assertTrue(host.waitFor(() -> host.current() == null, 10000));
        }
    }
}
