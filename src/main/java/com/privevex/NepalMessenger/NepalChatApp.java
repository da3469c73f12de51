/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.privevex.NepalMessenger;

import android.app.Application;

public class NepalChatApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
