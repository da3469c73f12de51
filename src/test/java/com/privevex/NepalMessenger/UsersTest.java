/*
 * Checks the channel user list and private chat against live IRC peers on #Nepal. rowOf builds a
 * row from the adapter's User items, so it reaches rows that are off screen, while tap clicks only
 * laid-out children and returns the PopupMenu that the click opened. choose fires a menu item's
 * listener directly and pumps, and peers then await the raw server line that the action should
 * produce. The host is closed after each test.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.Peer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pircbotx.PircBotX;
import org.pircbotx.User;
import org.pircbotx.hooks.Listener;
import org.pircbotx.hooks.events.JoinEvent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    AppHost host = new AppHost();

    @After
    public void quit() {
        host.close();
    }

    void row(String text) {
        host.awaitRow(R.id.user_list_rv, text);
    }

    /**
     * Asks the adapter for a fresh view of the matching User item, passing null as the recycled
     * view, so the row need not be on screen; an absent nick fails with the nick as its message.
     */
    View rowOf(String nick) {
        ListView list = host.current().findViewById(R.id.user_list_rv);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((User) list.getAdapter().getItem(i)).getNick().equals(nick))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError(nick);
    }

    int badge(String nick) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, and the resource it was
        // created from tells the op, voice and normal badges apart.
        return shadowOf(((TextView) rowOf(nick).findViewById(R.id.nickTV)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    PopupMenu tap(String nick) {
        ListView list = host.current().findViewById(R.id.user_list_rv);
        // Pumping first lets the list lay out its children; only those visible children are
        // searched.
        host.pump();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.nickTV)).getText().toString().equals(nick)) {
                // Adding the first visible position turns the child index into an adapter
                // position, e.g. child 1 under first visible position 3 is item 4.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                host.pump();
                return ShadowPopupMenu.getLatestPopupMenu();
            }
        throw new AssertionError(nick);
    }

    void choose(PopupMenu menu, int item) {
        // Calls the popup's listener with the item found by id instead of clicking a shown menu,
        // then pumps so the action's work runs.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        host.pump();
    }

    @Test
    public void usersListFollowsTheChannelAndMenusActOnTheServer() throws Exception {
        try (Peer bob = new Peer("bob_u").join(true); Peer carol = new Peer("carol_u")) {
            bob.send("MODE #Nepal +o bob_u");
            // Carol marks herself away before joining, so her away status is already known when
            // alice's list is built.
            carol.send("AWAY :at lunch");
            carol.join(false);
            host.joinAs("alice_u");
            ((ViewPager) host.current().findViewById(R.id.viewpager)).setCurrentItem(0);
            // Rows read nick, login@host, a dash and the real name; alice's own login carries a
            // .nepalchat suffix.
            row("carol_u ~carol_u@127.0.0.1 - Peer carol_u");
            row("alice_u ~alice_u.nepalchat@127.0.0.1 - Nepal Chat - Android App v4.0");
            assertEquals(View.VISIBLE, rowOf("carol_u").findViewById(R.id.awayStatus).getVisibility());
            assertEquals(View.GONE, rowOf("bob_u").findViewById(R.id.awayStatus).getVisibility());
            assertEquals(R.drawable.ic_op, badge("bob_u"));
            assertEquals(R.drawable.ic_normal_user, badge("alice_u"));

            // Dan's join, part and rejoin must each show in the list, and closing his peer at the
            // end of the block must remove him too.
            try (Peer dan = new Peer("dan_u").join(false)) {
                row("dan_u");
                dan.send("PART #Nepal");
                assertTrue(host.waitFor(() -> !host.rows(R.id.user_list_rv).toString().contains("dan_u"), 20000));
                dan.join(false);
                row("dan_u");
            }
            assertTrue(host.waitFor(() -> !host.rows(R.id.user_list_rv).toString().contains("dan_u"), 20000));
            carol.send("NICK carol_v");
            row("carol_v");
            bob.send("MODE #Nepal +v carol_v");
            assertTrue(host.waitFor(() -> badge("carol_v") == R.drawable.ic_voice, 20000));

            // While alice is not an op the menu has two items, and whois lists bob_u's details
            // with User Type Channel Operator.
            PopupMenu general = tap("bob_u");
            assertEquals(2, general.getMenu().size());
            choose(general, R.id.checkWhois);
            String info = AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(info, info.contains("Nick:  bob_u\nReal Name: Peer bob_u\nLogin: ~bob_u\n"
                    + "Hostmask: 127.0.0.1\nServer: irc.chatnetwork.example\nUser Type: Channel Operator"));
            ShadowDialog.getLatestDialog().dismiss();

            // Tapping another user while alice is still not an op returns the very same PopupMenu
            // object.
            assertSame(general, tap("alice_u"));

            bob.send("MODE #Nepal +o alice_u");
            assertTrue(host.waitFor(() -> badge("alice_u") == R.drawable.ic_op, 20000));
            // Once alice is an op, a different menu with four items opens, including kick and ban.
            PopupMenu op = tap("carol_v");
            assertNotSame(general, op);
            assertEquals(4, op.getMenu().size());
            choose(op, R.id.kickUser);
            carol.await("KICK #Nepal carol_v");
            carol.join(false);
            row("carol_v");
            // After the kick and rejoin, carol_v must appear in exactly one row.
            assertEquals(1, host.rows(R.id.user_list_rv).stream().filter(r -> r.startsWith("carol_v")).count());
            choose(tap("carol_v"), R.id.banUser);
            Thread.sleep(2000);
            bob.send("MODE #Nepal b");
            bob.await("367 bob_u #Nepal 127.0.0.1!\\*@\\* alice_u");
            bob.send("MODE #Nepal -b 127.0.0.1!*@*");
        }
    }

    @Test
    public void privateChatSendsReceivesAndKeepsTheConversation() throws Exception {
        try (Peer bob = new Peer("bob_p").join(false)) {
            host.joinAs("alice_p");
            ((ViewPager) host.current().findViewById(R.id.viewpager)).setCurrentItem(0);
            row("bob_p");
            // The PM dialog titles itself with the chosen nick; sending posts a PRIVMSG to bob_p,
            // and his reply joins the list, with rows read as nick then text.
            choose(tap("bob_p"), R.id.sendPM);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View pm = dialog.getWindow().getDecorView();
            assertEquals("bob_p", ((TextView) pm.findViewById(R.id.title)).getText().toString());
            ((EditText) pm.findViewById(R.id.msgEdit)).setText("hello bob");
            pm.findViewById(R.id.sendButton).performClick();
            bob.await("PRIVMSG bob_p :hello bob");
            bob.send("PRIVMSG alice_p :hi alice");
            ListView list = pm.findViewById(R.id.chat_list_rv);
            assertTrue(host.waitFor(() -> AppHost.rows(list).size() == 2, 20000));
            assertEquals(Arrays.asList("alice_p hello bob", "bob_p hi alice"), AppHost.rows(list));
            dialog.dismiss();
            host.pump();

            // Reopening the dialog, and leaving the app and coming back, must keep both lines of
            // the conversation.
            choose(tap("bob_p"), R.id.sendPM);
            ListView again = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.chat_list_rv);
            assertEquals(Arrays.asList("alice_p hello bob", "bob_p hi alice"), AppHost.rows(again));
            host.home();
            host.back();
            assertEquals(Arrays.asList("alice_p hello bob", "bob_p hi alice"), AppHost.rows(again));
        }
    }

    @Test
    public void ownJoinReachingTheListAfterItsUserListAddsNoSecondRow() throws Exception {
        host.joinAs("kiran_j");
        ((ViewPager) host.current().findViewById(R.id.viewpager)).setCurrentItem(0);
        row("kiran_j");
        // The listener threads may hand our own join over after the list; replayed here in that order.
        PircBotX bot = host.service.ircClient;
        JoinEvent join = new JoinEvent(bot, host.service.getCurrentChannel(), bot.getUserBot());
        for (Listener listener : bot.getConfiguration().getListenerManager().getListeners())
            listener.onEvent(join);
        host.pump();
        List<String> rows = host.rows(R.id.user_list_rv);
        assertEquals(rows.toString(), rows.size(), rows.stream().distinct().count());
    }
}
