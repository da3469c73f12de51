/*
 * Logs in with an empty password against the live server and checks the main screen that follows:
 * channel #Nepal, three tabs with Lobby selected, and the service's foreground notification naming
 * the nick. It then relaunches the login screen, which must forward straight to the main screen
 * while connected.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.privevex.NepalMessenger.Activities.LoginActivity;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Controllers.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    AppHost host = new AppHost();

    @After
    public void quit() {
        host.close();
    }

    @Test
    public void logInOpensMainScreenOnLobby() {
        host.logIn("alice_login", "");
        assertTrue(host.waitFor(() -> host.current() instanceof MainActivity, 30000));
        assertTrue(host.waitFor(() -> host.service.getCurrentChannel() != null, 30000));
        assertEquals("#Nepal", host.service.getCurrentChannel().getName());

        TabLayout tabs = host.current().findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Users", tabs.getTabAt(0).getText());
        assertEquals("Lobby", tabs.getTabAt(1).getText());
        assertEquals("Chats", tabs.getTabAt(2).getText());
        assertNotNull(tabs.getTabAt(2).getIcon());
        // The Lobby tab at index 1 is selected after login.
        assertEquals(1, tabs.getSelectedTabPosition());
        // The service's foreground notification reports the nick it connected as.
        assertEquals("Connected as alice_login",
                shadowOf(shadowOf(host.service).getLastForegroundNotification()).getContentText());

        // While connected, the login screen goes straight back to the main screen.
        host.launch(LoginActivity.class, new Intent());
        assertTrue(host.current() instanceof MainActivity);
    }
}
