/*
 * Checks the lobby list against live channel traffic. Peers in #Nepal send messages, a notice,
 * joins, mode changes, a nick change, a kick, a part and a quit, and each must appear as a row in
 * the app's own wording. The second test sends events while the main screen is stopped and checks
 * they show once, from the lobby cache, when it resumes.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.Peer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    AppHost host = new AppHost();

    @After
    public void quit() {
        host.close();
    }

    /**
     * Waits up to 20 s for a lobby row containing the text and fails listing the rows it saw.
     */
    void row(String text) {
        host.awaitRow(R.id.chat_list_rv, text);
    }

    @Test
    public void channelEventsShowAsRowsAndSendPostsToChannel() throws Exception {
        // bob becomes an operator so he may set every channel mode on carol, owner included; carol
        // stays outside until she joins.
        try (Peer bob = new Peer("bob_l").join(true); Peer carol = new Peer("carol_l")) {
            host.joinAs("alice_l");
            // The server sets a user mode on connect; it shows live or from the lobby cache.
            row("alice_l sets mode");

            bob.send("PRIVMSG #Nepal :hello all");
            row("bob_l hello all");
            bob.send("NOTICE alice_l :psst");
            row("NOTICE psst");
            carol.join(false);
            row("carol_l has joined the channel #Nepal");
            // Five mode letters in one line, each with its own target, must give five separate
            // rows.
            bob.send("MODE #Nepal +qaohv carol_l carol_l carol_l carol_l carol_l");
            for (String mode : new String[]{"owner to", "Super Op to", "Op to", "half Op to", "voice to"})
                row("bob_l has given " + mode + " carol_l");
            bob.send("MODE #Nepal -o carol_l");
            row("bob_l has taken Op from carol_l");
            carol.send("NICK carol_n");
            row("carol_l is now known as carol_n");
            bob.send("KICK #Nepal carol_n :bye");
            row("carol_n was kicked from #Nepal. (Reason: bye )");
            // carol rejoins after the kick so she can part, then rejoins again so her quit is seen
            // in the channel.
            carol.join(false);
            carol.send("PART #Nepal");
            row("carol_n has parted the channel #Nepal");
            carol.join(false);
            carol.send("QUIT :gone");
            // Only the start is checked; the reason that follows is left to the server.
            row("carol_n has quit.(Reason: ");

            EditText input = host.current().findViewById(R.id.msgEdit);
            int rows = host.rows(R.id.chat_list_rv).size();
            // Sending with an empty input must add no row.
            host.current().findViewById(R.id.sendButton).performClick();
            host.pump();
            assertEquals(rows, host.rows(R.id.chat_list_rv).size());
            input.setText("hi bob");
            host.current().findViewById(R.id.sendButton).performClick();
            row("alice_l hi bob");
            bob.await("PRIVMSG #Nepal :hi bob");
            // A sent message clears the input.
            assertEquals("", input.getText().toString());
        }
    }

    @Test
    public void eventsWhileNoLobbyIsAttachedShowOnceWhenItOpens() throws Exception {
        try (Peer bob = new Peer("bob_c").join(false)) {
            host.joinAs("alice_c");
            host.home();
            bob.send("PRIVMSG #Nepal :while away");
            bob.send("PART #Nepal");
            bob.join(false);
            // Two seconds without pumping, so the three events arrive while the screen stays
            // stopped.
            Thread.sleep(2000);
            host.back();
            row("bob_c while away");
            row("bob_c has parted the channel #Nepal");
            row("bob_c has joined the channel #Nepal");
            host.home();
            host.back();
            // A second home and back must not replay cached lines: the message still shows once.
            assertEquals(1, host.rows(R.id.chat_list_rv).stream().filter(r -> r.contains("while away")).count());
            assertTrue(host.current() instanceof MainActivity);
        }
    }
}
