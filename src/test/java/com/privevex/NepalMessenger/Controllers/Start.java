package com.privevex.NepalMessenger.Controllers;

import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: bash server/run.sh start NICK [PASSWORD]. Opens the launcher activity,
 * logs in as a user would and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        AppHost host = new AppHost();
        host.logIn(System.getProperty("nick"), System.getProperty("pass", ""));
        System.out.println(host.screen());
        // Until the main screen opens, or the login screen takes its inputs back after an error.
        host.waitFor(() -> host.current() instanceof MainActivity
                || host.current().findViewById(R.id.nickEt).isEnabled(), 30000);
        host.waitFor(() -> host.service.getCurrentChannel() != null, 10000);
        System.out.println(host.screen());
        host.close();
    }
}
