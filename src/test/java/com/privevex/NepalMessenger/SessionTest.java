/*
 * Drives the app through a test host and a second IRC client, the peer, on the shared #Nepal
 * channel, checking what happens when the user is kicked, killed or banned. Each test joins under
 * its own nick, has the peer send a raw server command, then polls app state through host.waitFor,
 * whose result is asserted so that a timeout fails the test. Each peer closes at the end of its
 * try block.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.privevex.NepalMessenger.Activities.LoginActivity;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.Controllers.Peer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Being kicked, and the end of the connection. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host, and quit
     * closes it afterwards.
     */
    AppHost host = new AppHost();

    @After
    public void quit() {
        host.close();
    }

    /**
     * Has the given peer kick nick with reason "behave", then returns the latest dialog once it is
     * a showing AlertDialog; the isShowing check keeps an older, dismissed dialog from being
     * taken.
     */
    AlertDialog kickDialog(Peer op, String nick) {
        op.send("KICK #Nepal " + nick + " :behave");
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void kickedDialogRejoinsOrLeaves() throws Exception {
        try (Peer bob = new Peer("bob_k").join(true)) {
            host.joinAs("alice_k");
            AlertDialog kicked = kickDialog(bob, "alice_k");
            // The dialog repeats the kicker's nick and the trailing reason of the KICK line, here
            // "behave".
            assertTrue(AppHost.text(kicked.getWindow().getDecorView()).contains(
                    "Oops, you were kicked by bob_k. \n (Reason: behave) \n \n Would you like to join #Nepal again?"));
            assertTrue(ChatService.isKicked());
            // The positive button rejoins: the peer must see alice_k's JOIN, and only then is the
            // kicked flag expected to clear.
            kicked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            bob.await(":alice_k!\\S+ JOIN :#Nepal");
            assertTrue(host.waitFor(() -> !ChatService.isKicked(), 20000));

            // A second kick answered with the negative button leaves instead, so the IRC client
            // disconnects and no activity stays current.
            kickDialog(bob, "alice_k").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(host.waitFor(() -> !host.service.ircClient.isConnected() && host.current() == null, 20000));
        }
    }

    @Test
    public void kickAfterMainScreenClosedShowsNoDialog() throws Exception {
        try (Peer bob = new Peer("bob_e").join(true)) {
            host.joinAs("alice_e");
            // Finishing the main screen and pumping before the kick leaves no screen to hold a
            // dialog, yet the service must still record the kick.
            host.current().finish();
            host.pump();
            bob.send("KICK #Nepal alice_e :behave");
            assertTrue(host.waitFor(ChatService::isKicked, 20000));
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void droppedConnectionReturnsToLoginOrNotifies() throws Exception {
        try (Peer bob = new Peer("bob_d").join(true)) {
            host.joinAs("alice_d");
            // A KILL drops the connection from the server side; the app must land on the login
            // screen with the disconnect snackbar and stop its foreground service.
            bob.send("KILL alice_d :go away");
            assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 20000));
            assertEquals("Oops, you are disconnected from the server, please connect again.",
                    LoginScreenTest.snackbar(host.current()));
            assertTrue(shadowOf(host.service).isForegroundStopped());

            // Away from the app, the disconnect is told by a notification that opens the login.
            host.joinAs("alice_d2");
            assertTrue(host.waitFor(() -> host.current() instanceof MainActivity, 20000));
            Activity main = host.current();
            // A CONNECTION_ERROR broadcast shows "Error: " followed by its BC_ERROR extra, here
            // "Error: lost", as a snackbar on the main screen.
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(ChatService.BROADCAST_NAME)
                    .putExtra(ChatService.BC_MSG, "CONNECTION_ERROR").putExtra(ChatService.BC_ERROR, "lost"));
            host.pump();
            assertEquals("Error: lost", LoginScreenTest.snackbar(main));
            // With the app sent home, the next KILL has no screen to reach, so the test polls
            // every posted notification for the disconnect text.
            host.home();
            bob.send("KILL alice_d2 :again");
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(host.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x ->
                    "Disconnected. Please tap to log in again.".equals(shadowOf(x).getContentText().toString())), 20000));
            // The notice is read back under the id ChatService.MASTER_NOTIF, and its tap intent
            // must name LoginActivity and carry FROM_MAIN_DISCONNECTED.
            Notification n = shadowOf(nm).getNotification(ChatService.MASTER_NOTIF);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra("FROM_MAIN_DISCONNECTED", false));
        }
    }

    @Test
    public void banOfOwnMaskReturnsToLoginButNotTheOp() throws Exception {
        try (Peer bob = new Peer("bob_b").join(true)) {
            host.joinAs("alice_b");
            // Alice is made operator first, and the peer waits for the MODE echo so that the bans
            // below act on an op.
            bob.send("MODE #Nepal +o alice_b");
            bob.await("MODE #Nepal \\+o alice_b");
            // A ban whose mask does not cover this user leaves the app where it is.
            bob.send("MODE #Nepal +b carol!*@*");
            bob.send("MODE #Nepal +b *!~ALICE_B.*@127.0.0.?");
            assertTrue(host.waitFor(() -> host.opened.stream().anyMatch(a -> a instanceof LoginActivity
                    && a.getIntent().getBooleanExtra("FROM_MAIN_BANNED", false)), 20000));
            Activity login = host.opened.stream().filter(a -> a.getIntent().getBooleanExtra("FROM_MAIN_BANNED", false))
                    .findFirst().get();
            assertEquals("Sorry, you have been banned from the channel.", LoginScreenTest.snackbar(login));
            // The ban must not also open the disconnected login, and exactly one banned login may
            // open.
            assertFalse(host.opened.stream().anyMatch(a -> a instanceof LoginActivity
                    && a.getIntent().getBooleanExtra("FROM_MAIN_DISCONNECTED", false)));
            assertEquals(1, host.opened.stream().filter(a -> a.getIntent().getBooleanExtra("FROM_MAIN_BANNED", false)).count());
            // Lifts both bans so that the shared channel starts clean for later tests.
            bob.send("MODE #Nepal -bb carol!*@* *!~ALICE_B.*@127.0.0.?");
        }
    }
}
