/*
 * Checks that the app reaches NickServ. One test registers a nick through a Peer and logs in with
 * its password, the other registers from the drawer dialog; both wait for the reply as a lobby
 * row.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;

import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.Peer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs against InspIRCd linked to atheme's NickServ. */
@RunWith(RobolectricTestRunner.class)
public class NickServTest {
    AppHost host = new AppHost();

    @After
    public void quit() {
        host.close();
    }

    @Test
    public void passwordIdentifiesTheUser() throws Exception {
        try (Peer owner = new Peer("dave_ns")) {
            owner.send("NS REGISTER davepass dave@example.com");
            owner.await("registered");
        }
        host.logIn("dave_ns", "davepass");
        host.awaitRow(R.id.chat_list_rv, "You are now identified for");
    }

    @Test
    public void registerNickReachesNickServ() {
        host.joinAs("erin_ns");
        host.drawer(R.id.register_nick);
        // A blank password must be refused with a toast.
        host.answer("erin@example.com", "");
        assertEquals("Email and/or password cannot be blank.", ShadowToast.getTextOfLatestToast());
        host.drawer(R.id.register_nick);
        host.answer("erin@example.com", "erinpass");
        host.awaitRow(R.id.chat_list_rv, "is now registered to");
    }
}
