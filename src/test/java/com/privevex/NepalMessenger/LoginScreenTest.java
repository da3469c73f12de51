/*
 * Walks the login screen with no server contact: its starting state, the empty-nick error, the
 * snackbars for the two extras the main screen sends back, and the main screen's redirect when not
 * connected. Each new AppHost resets the cache and Snackbar singletons, so every launch in the
 * test shows its own messages.
 */
package com.privevex.NepalMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.privevex.NepalMessenger.Activities.LoginActivity;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Controllers.AppHost;
import com.privevex.NepalMessenger.Controllers.ChatService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * The text of the snackbar shown in that activity's window, or null if none.
     */
    static String snackbar(Activity a) {
        TextView t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void loginScreenStateAndUnconnectedMainScreen() {
        AppHost host = new AppHost();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A master notification left from before launch; the login screen must cancel it.
        nm.notify(ChatService.MASTER_NOTIF, new Notification());

        Activity login = host.launch(LoginActivity.class, new Intent());
        // The screen text must contain the current year.
        assertTrue(host.screen().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertNull(shadowOf(nm).getNotification(ChatService.MASTER_NOTIF));
        assertNull(snackbar(login));

        login.findViewById(R.id.loginBtn).performClick();
        host.pump();
        assertEquals("Error: Nick cannot be empty!", snackbar(login));
        // An empty nick must not start the service.
        assertTrue(shadowOf(host.app).getNextStartedService() == null);

        // A fresh host clears the Snackbar queue the error left, so this message can show.
        Activity disconnected = new AppHost().launch(LoginActivity.class,
                new Intent().putExtra("FROM_MAIN_DISCONNECTED", true));
        assertEquals("Oops, you are disconnected from the server, please connect again.", snackbar(disconnected));
        Activity banned = new AppHost().launch(LoginActivity.class,
                new Intent().putExtra("FROM_MAIN_BANNED", true));
        assertEquals("Sorry, you have been banned from the channel.", snackbar(banned));

        // The main screen without a connection sends the user back to log in.
        AppHost unconnected = new AppHost();
        unconnected.launch(MainActivity.class, new Intent());
        // Without a connection the main screen must hand over to the login screen, flagged as
        // disconnected.
        assertTrue(unconnected.current() instanceof LoginActivity);
        assertTrue(unconnected.current().getIntent().getBooleanExtra("FROM_MAIN_DISCONNECTED", false));
    }
}
