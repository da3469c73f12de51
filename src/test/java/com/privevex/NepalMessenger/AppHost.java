package com.privevex.NepalMessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privevex.NepalMessenger.Controllers.ChatService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the app under Robolectric, and no more: one ChatService instance for
 * both bindService and startService, its binder handed to every bind, and each activity the app
 * starts opened in turn (the finished one is closed). Intents for other apps are kept in outside.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ChatService service = Robolectric.buildService(ChatService.class).create().get();
    public final List<Intent> outside = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int startId;

    public AppHost() {
        Intent bind = new Intent(app, ChatService.class);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatService.class), service.onBind(bind));
    }

    /** Opens the launcher activity, as the launcher does. */
    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        open(intent.setClass(app, cls));
        pump();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper and hands on what the app started, until nothing is left. */
    @SuppressWarnings("unchecked")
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
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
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

    /** The visible text of a view tree, one line a view. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    public String screen() {
        Activity a = current();
        return a == null ? "" : "== " + a.getClass().getSimpleName() + "\n" + text(a.getWindow().getDecorView());
    }
}
