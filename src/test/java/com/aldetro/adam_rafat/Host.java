/*
 * Lets tests run services and screens under Robolectric, where startService is only recorded and
 * nothing runs until a test asks. A test builds a fresh Host, which clears two static singletons,
 * and may call listen to collect local broadcasts. It then calls launch or runStartedServices:
 * launch sets up the binder AudioCacheService hands out, creates the screen and drains the started
 * services. runStartedServices pops each recorded intent and passes it to start. start calls
 * deliver, which reuses one instance per service class, then runs the IntentService worker looper
 * and the main looper so results and broadcasts arrive before the call returns.
 */
package com.aldetro.adam_rafat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, where a started service is only recorded: starts each
 * recorded service (one instance per class, as the system keeps a running service), waits for an
 * IntentService's worker, and delivers what the main looper holds. Also records local broadcasts.
 */
final class Host {
    /**
     * Filled by deliver and never cleared, so every intent for a class reaches the same object and
     * its fields, for as long as this Host lives.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Pre-incremented in deliver, so the first start gets id 1; the count runs across all service
     * classes of this Host.
     */
    private int startId = 0;
    /**
     * Set by launch to the class whose binder Robolectric hands out; runStartedServices skips
     * action-less intents naming this class.
     */
    private String bound = "";
    /**
     * Kept in arrival order; tests treat the last entry as the latest result.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    /** A new host for each test: the static state of the one before is dropped. */
    Host() {
        // LocalBroadcastManager keeps its instance in this static field. With it cleared,
        // getInstance builds a new manager on this test's application, and receivers from an
        // earlier test stop collecting.
        reset(LocalBroadcastManager.class, "mInstance");
        // Clears the cache service's static maps so cache state from an earlier test is not seen.
        reset(AudioCacheService.class, "sCacheMaps");
    }

    /**
     * A missing field becomes an AssertionError, so the test fails at once instead of running on
     * stale static state.
     */
    private static void reset(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts whose action is one of the given ones. */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent only matches when the filter holds every category the intent carries, so
        // broadcasts with the default category need it here; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the manager the constructor has just made fresh, so the receiver lives only as long
        // as this test's manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
        return this;
    }

    /**
     * Same order as broadcasts, so a test can compare it with a List.of of expected actions.
     */
    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts)
            result.add(intent.getAction());
        return result;
    }

    /** Starts the recorded services, and those they start, until none is left. */
    void runStartedServices() {
        Intent intent;
        // Runs work already queued on the main thread first, so services it starts are recorded
        // before the queue is drained.
        idleMain();
        // Services started while one is handled join the same queue and are taken in later rounds;
        // the loop ends only when the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric records bindService too: a bind is no start.
            if (intent.getAction() != null || !bound.equals(intent.getComponent().getClassName()))
                start(intent);
        }
    }

    /** Hands one intent to its service and waits for the work it starts. */
    <T extends Service> T start(Intent intent) {
        // The worker and main-looper idling below wait for the work this delivery set going.
        T service = deliver(intent);
        try {
            // IntentService queues onHandleIntent on its own worker looper, which Robolectric
            // holds paused. Idling that looper runs the work on this thread.
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            // The main-thread idle after it delivers what the work posted there, such as local
            // broadcasts.
            idleMain();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands one intent to its service, as the system does for startService, without waiting. */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) {
        try {
            // The intent must name its component; the class loaded from that name is the key into
            // services.
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                // The first intent for a class builds the service and runs onCreate; later intents
                // skip this and only reach onStartCommand.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            // Flags are always 0 and start ids rise by one across all services.
            service.onStartCommand(intent, 0, ++startId);
            return (T) service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts a screen as its host does: AudioCacheService ready to bind, then create, start,
     * resume and show, and the services that the screen starts.
     */
    <T extends Activity> T launch(Class<T> screen) {
        // This instance only serves binds and is kept apart from services, so a start intent for
        // the same class would build a second object.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric hands this binder to any bindService for the component, so the screen's bind
        // gets the cache above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
        bound = AudioCacheService.class.getName();
        // setup() drives create, start, post-create, resume and visible in that order.
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Drains what the screen started during setup, such as the playlist work, before the
        // screen is returned.
        runStartedServices();
        return activity;
    }

    static void idleMain() {
        // Runs every task queued on the main looper now, including tasks that tasks post while it
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the main looper's work until the condition holds, for work on other threads. */
    static void waitUntil(BooleanSupplier condition) {
        // Allows 15000 ms, checking about every 10 ms plus the idle time. Idling before each check
        // lets results that other threads posted to the main thread land first.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idleMain();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so the caller never sees a condition that did not hold.
        fail("Timed out waiting");
    }
}
