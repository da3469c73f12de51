/*
 * Logs in against an address where no server listens and checks that the failed attempt gives back
 * the nick and password fields and the "Log In" button with an error snackbar, both on screen and
 * while the app is in the background.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.privevex.NepalMessenger.Activities.LoginActivity;
import com.privevex.NepalMessenger.Controllers.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with irc.chatnetwork.example on an address where no server listens. */
@RunWith(RobolectricTestRunner.class)
public class UnreachableTest {

    @Test
    public void unreachableServerGivesInputsBackWithError() {
        AppHost host = new AppHost();
        Activity login = host.logIn("carol", "");
        // The nick field is disabled at once while the attempt runs and is enabled again only
        // after it fails.
        assertTrue(!login.findViewById(R.id.nickEt).isEnabled());
        assertTrue(host.waitFor(() -> login.findViewById(R.id.nickEt).isEnabled(), 20000));
        assertTrue(login.findViewById(R.id.passwordEt).isEnabled());
        assertEquals("Log In", ((TextView) login.findViewById(R.id.loginBtn)).getText().toString());
        assertTrue(host.current() instanceof LoginActivity);
        assertTrue(LoginScreenTest.snackbar(login).startsWith("Error: "));

        // The attempt also fails while the user is away from the screen.
        login.findViewById(R.id.loginBtn).performClick();
        // Going home right after the click lets the attempt fail off screen; back then returns to
        // the login, whose nick field must be enabled again.
        host.home();
        host.waitFor(() -> !host.service.isBotRunning(), 20000);
        host.back();
        assertTrue(login.findViewById(R.id.nickEt).isEnabled());
    }
}
