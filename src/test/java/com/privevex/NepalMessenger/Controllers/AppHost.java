package com.privevex.NepalMessenger.Controllers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privevex.NepalMessenger.Activities.LoginActivity;
import com.privevex.NepalMessenger.R;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric, and no more: one ChatService instance for
 * both bindService and startService, its binder handed to every bind, and each activity the app
 * starts opened in turn (the finished one is closed). Intents for other apps are kept in outside.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ChatService service;
    public final List<Intent> outside = new ArrayList<>();
    /** Every activity opened, in order. */
    public final List<Activity> opened = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int startId;

    public AppHost() {
        // A new process: the cache and Snackbar singletons start empty, as they would on Android
        // (a Snackbar left by an earlier test would otherwise hold the queue forever).
        ChatCache.mInstance = null;
        try {
            Field snackbars = Class.forName("android.support.design.widget.SnackbarManager")
                    .getDeclaredField("sSnackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service = Robolectric.buildService(ChatService.class).create().get();
        // Android knows the app's sound file; Robolectric's player is told its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.long_ring), new ShadowMediaPlayer.MediaInfo(300, 0));
        Intent bind = new Intent(app, ChatService.class);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatService.class), service.onBind(bind));
    }

    /** Opens an activity as the launcher, or a tapped notification, does. */
    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        open(intent.setClass(app, cls));
        pump();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper and hands on what the app started, until nothing is left. */
    public void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                // Robolectric lists bindService intents here too; the app's binds carry no
                // extras and its starts always do.
                if (started.getExtras() != null)
                    service.onStartCommand(started, 0, ++startId);
                continue;
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null) {
                ComponentName c = next.getComponent();
                if (c != null && c.getPackageName().equals(app.getPackageName()))
                    open(next);
                else
                    outside.add(next);
                continue;
            }
            if (current() != null && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                continue;
            }
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        if (current() != null)
            stack.peek().pause().stop();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            opened.add(current());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the login screen, types the nick and password and taps Log In, as a user does. */
    public Activity logIn(String nick, String pass) {
        Activity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.nickEt)).setText(nick);
        ((EditText) login.findViewById(R.id.passwordEt)).setText(pass);
        login.findViewById(R.id.loginBtn).performClick();
        pump();
        return login;
    }

    /** Logs in as a user does and waits until the app has joined #Nepal. */
    public void joinAs(String nick) {
        logIn(nick, "");
        if (!waitFor(() -> service.getCurrentChannel() != null, 30000))
            throw new AssertionError(nick + " joined no channel");
    }

    /** Quits the IRC connection, if any, and waits for it to close. */
    public void close() {
        if (service.ircClient != null && service.ircClient.isConnected()) {
            service.ircClient.stopBotReconnect();
            service.quitService();
            waitFor(() -> !service.ircClient.isConnected(), 10000);
        }
    }

    /** Pumps until the condition holds; the IRC threads deliver through the main looper. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        pump();
        return condition.getAsBoolean();
    }

    /** Waits (20 s at most) for a row of that list on the current screen to contain the text. */
    public void awaitRow(int listId, String text) {
        if (!waitFor(() -> current() != null && current().findViewById(listId) != null
                && rows(listId).stream().anyMatch(r -> r.contains(text)), 20000))
            throw new AssertionError("no row with " + text + " in " + rows(listId));
    }

    /** Taps an item of the main screen's drawer menu. */
    public void drawer(int itemId) {
        ((NavigationView) current().findViewById(R.id.nav)).getMenu().performIdentifierAction(itemId, 0);
        pump();
    }

    /** Fills the latest dialog's text fields in order and taps its positive button. */
    public void answer(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++)
            fields.get(i).setText(texts[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
    }

    private static void collect(View v, List<EditText> fields) {
        if (v instanceof EditText)
            fields.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), fields);
    }

    /** The user leaves the app (Home): the top activity is paused and stopped. */
    public void home() {
        stack.peek().pause().stop();
        pump();
    }

    /** The user comes back to the app: the top activity starts and resumes again. */
    public void back() {
        stack.peek().restart().start().resume();
        pump();
    }

    /** The visible text of a view tree, one line a view. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The text of each row of a list, as its adapter renders it, flattened to one line. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        return rows;
    }

    /** The rows of the list with that id on the current screen. */
    public List<String> rows(int listId) {
        return rows((ListView) current().findViewById(listId));
    }

    public String screen() {
        Activity a = current();
        return a == null ? "" : "== " + a.getClass().getSimpleName() + "\n" + text(a.getWindow().getDecorView());
    }
}
