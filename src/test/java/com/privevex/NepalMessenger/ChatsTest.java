/*
 * Drives the Chats tab end to end. An AppHost logs alice in, Peer connections send her private
 * messages through the IRC server, and the tests read the conversation list, the conversation
 * dialog, toasts, media players and notifications that result. Each test gets a new AppHost from
 * the field, and quit closes its IRC connection afterwards so the next test starts with no live
 * connection. The IRC threads deliver through the main looper, so every check on the screen comes
 * after pump or waitFor.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.privevex.NepalMessenger.Activities.Fragments.ConversationsFragment;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.Peer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    AppHost host = new AppHost();

    @After
    public void quit() {
        host.close();
    }

    /**
     * Finds the conversations fragment among the current activity's fragments and returns its
     * view; get() throws if that screen holds none, so joinAs must have opened the main screen
     * first.
     */
    View chats() {
        return ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConversationsFragment).findFirst().get().getView();
    }

    boolean chatRow(String text) {
        ListView list = chats().findViewById(R.id.user_list_rv);
        // Rows come from the adapter with their lines joined by spaces, so "bob_h first" matches a
        // row whose nick and text sit in separate views; false after 20 s.
        return host.waitFor(() -> AppHost.rows(list).contains(text), 20000);
    }

    String toast() {
        // Newlines in the toast's text become spaces, so a nick and message shown on two lines
        // compare as "carol_h hey".
        return AppHost.text(ShadowToast.getLatestToast().getView()).replace('\n', ' ').trim();
    }

    @Test
    public void chatsListsSendersOpensDialogsAndSlidesInOthers() throws Exception {
        try (Peer bob = new Peer("bob_h"); Peer carol = new Peer("carol_h")) {
            host.joinAs("alice_h");
            ((ViewPager) host.current().findViewById(R.id.viewpager)).setCurrentItem(2);
            host.pump();
            View ad = chats().findViewById(R.id.adView);
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertTrue(((NativeExpressAdView) ad).isLoading());
            assertTrue(((AdView) chats().findViewById(R.id.bottomBanner)).isLoading());

            bob.send("PRIVMSG alice_h :first");
            assertTrue(chatRow("bob_h first"));
            // The first conversation row replaces the ad placeholder, which goes GONE.
            assertEquals(View.GONE, ad.getVisibility());
            ListView list = chats().findViewById(R.id.user_list_rv);
            // Tapping the first row opens bob's conversation as a dialog, so its message list is
            // looked up in the dialog's window, not the activity's.
            list.performItemClick(list.getChildAt(0), 0, 0);
            host.pump();
            ListView pm = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.chat_list_rv);
            // Counted once the dialog is open, so the checks below see only toasts shown after it.
            int toasts = ShadowToast.shownToastCount();

            bob.send("PRIVMSG alice_h :second");
            assertTrue(host.waitFor(() -> AppHost.rows(pm).contains("bob_h second"), 20000));
            carol.send("PRIVMSG alice_h :hey");
            assertTrue(chatRow("carol_h hey"));
            // Exactly one new toast: carol's message, from someone other than the open
            // conversation, slides in; bob's went into his open dialog with none.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("carol_h hey", toast());

            ShadowDialog.getLatestDialog().dismiss();
            host.pump();
            carol.send("PRIVMSG alice_h :again");
            assertTrue(chatRow("carol_h again"));
            // With the dialog dismissed, carol's next message adds a row but no further toast.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void privateMessageAlertsSlideInOrNotify() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each media player's shadow as it is created, so the alert sound's state can be
        // read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try (Peer bob = new Peer("bob_a")) {
            host.joinAs("alice_a");
            bob.send("PRIVMSG alice_a :ring");
            assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() == 1, 20000));
            assertEquals("bob_a ring", toast());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            // AppHost gave the ring a 300 ms length, so one second of idle time plays it to END.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

            // With the top activity stopped, the next message must raise a notification instead of
            // a toast.
            host.home();
            bob.send("PRIVMSG alice_a :are you there");
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(host.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> "are you there".equals(shadowOf(n).getContentText().toString())), 20000));
            // The notification carries the sender as its title and the message as its text.
            Notification n = shadowOf(nm).getAllNotifications().stream()
                    .filter(x -> "bob_a".equals(shadowOf(x).getContentTitle().toString())).findFirst().get();
            // Tapping it must open MainActivity flagged with PRIVATE_MESSAGE_NOTIF.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra("PRIVATE_MESSAGE_NOTIF", false));
        }
    }
}
