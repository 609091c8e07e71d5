package com.cyrazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.LocalServer;

/**
 * Plays the part of the Android host that Robolectric leaves out: it starts the replacement
 * server, runs each service the app starts (IntentServices on their intent), runs AsyncTasks
 * in place, idles the main looper and fires due alarms. No more than the host would do.
 */
public final class Host {
    private static LocalServer server;

    private Host() {
    }

    /** The replacement server on the port that R.string.services_host names, started once. */
    public static synchronized LocalServer server() {
        if (server == null) {
            Context ctx = RuntimeEnvironment.getApplication();
            int port = android.net.Uri.parse(ctx.getString(R.string.services_host)).getPort();
            try {
                server = LocalServer.shared(port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Classes whose static singletons hold the previous test's context and cache. */
    private static final String[] SINGLETON_HOLDERS = {
        "cache.TransactionCache", "data.CalendarProvider",
        "data.ClientStatusProvider", "data.CobrandProvider", "data.DeviceNotificationSettingsProvider",
        "data.FamilyMessageProvider", "data.HouseholdProvider", "data.JournalProvider",
        "data.ListProvider", "data.PendingRemindersProvider", "data.PhoneSettingsProvider",
        "data.PhotoDataProvider", "data.SubscriptionProvider",
    };

    /**
     * Forgets the app's singletons, as a new process would: Robolectric keeps static fields from
     * one test to the next, while each test has a new application and database.
     */
    public static void reset() {
        for (String name : SINGLETON_HOLDERS) {
            try {
                for (Field field : Class.forName("com.cyrazo.android." + name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                            && field.getType().getName().startsWith("com.cyrazo.android.")) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(name, e);
            }
        }
        runTasksInPlace();
    }

    /**
     * A new account on the replacement server, signed in through the app's own
     * AccountFacade.authenticate (the path the sign-in screen takes). Returns the account id.
     */
    public static String signIn(String email, String password, String householdName) {
        String accountId = server().createAccount(email, password, householdName);
        try {
            if (new com.cyrazo.android.data.AccountFacade().authenticate(
                    RuntimeEnvironment.getApplication(), email, password) == null) {
                throw new IllegalStateException("sign-in refused");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return accountId;
    }

    /** AsyncTasks run on the calling thread; their results come through the main looper. */
    public static void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Runs every started service and idles the main looper until nothing more is started or
     * posted. Returns the intents that were handled.
     */
    @SuppressWarnings("unchecked")
    public static List<Intent> pump() {
        List<Intent> handled = new ArrayList<Intent>();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowApp.peekNextStartedService() == null) {
                    break;
                }
                continue;
            }
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
                            .create().handleIntent().destroy();
                    handled.add(intent);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Sends every alarm due at or before the given time, as the alarm manager would: a one-shot alarm goes. */
    public static int fireDueAlarms(long now) throws PendingIntent.CanceledException {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(am);
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(
                shadow.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                if (alarm.interval == 0) {
                    am.cancel(alarm.operation);
                }
                alarm.operation.send();
                fired++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return fired;
    }
}
