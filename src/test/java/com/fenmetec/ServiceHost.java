/*
 * Keeps one Robolectric controller per service class in a map, which service() fills lazily,
 * deliver() reads and destroy() empties. Starts come from the shadow application's queue of
 * started services: deliver() drains that queue, idling the main looper before and after each
 * start, and runUntil() repeats deliver() until a test's condition is met. hostScreenServices()
 * must run before a screen binds, since the shadow hands out only the binders registered with it.
 * Broadcasts collected by the receiver set up in the constructor are what await() searches.
 */
package com.fenmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Does the Android system's part for the app's services, in the tests and the start: each service
 * is created once and its binder handed to the clients that bind it, each intent that the app
 * starts goes to its service (an IntentService's job runs here, in place of its worker thread),
 * the main looper runs, and each media file plays for one second.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** The local broadcasts heard, of the actions given. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Removing an entry in destroy() means the next service() call for that class builds and
     * creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intent.FilterComparison compares action, data, type, component and categories but not
     * extras, so a started intent with extras still matches the bind intent recorded here.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    ServiceHost(String... heardActions) {
        // The second argument is a zero preparation delay, so prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : heardActions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts pile up in arrival order and are never cleared, so await() also sees
                // those heard before it was called.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The service of this type, made on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate only the first time; later calls for the same class return that
        // same instance.
        return (T) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Clients that bind the service of this type with an intent of this action (null for none)
     * get its binder. Robolectric records a bind as a start too: one that only binds is not
     * delivered as a start.
     */
    private void bindable(Class<? extends Service> type, String action, boolean onlyBinds) {
        Intent intent = new Intent(action, null, app, type);
        // The binder is taken from onBind once, at registration, and every later bind with a
        // matching intent gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
        if (onlyBinds) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
    }

    /** Makes the services that a screen binds: the audio service and the cache. */
    void hostScreenServices() {
        bindable(AudioService.class, "com.fenmetec.audio.action.START", true);
        bindable(AudioService.class, "com.fenmetec.audio.action.PLAY", false);
        bindable(AudioCacheService.class, null, true);
    }

    /** Hands each started intent to its service, until none is left. */
    void deliver() throws Exception {
        // onHandleIntent is protected, so reflection is what lets it run synchronously on the test
        // thread.
        Method handleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handleIntent.setAccessible(true);
        // Idling first runs posted work that may itself start services, so those starts are queued
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Starts made while a service handles an intent join the same queue, so the loop keeps
        // going until nothing new was started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            // The class comes from the intent's explicit component, so every started intent must
            // name its component.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                handleIntent.invoke(service, intent);
            } else {
                // Every start is given flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the system, waiting for worker threads, until found gives what it looks for; fails
     * after ten seconds without it.
     */
    <T> T runUntil(String what, Supplier<T> found) throws Exception {
        // Polls every 5 ms against a wall-clock deadline 10000 ms after the call, running
        // deliver() before each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            deliver();
            T result = found.get();
            if (result != null) {
                return result;
            }
        }
        // For example, await("X") that times out fails with "no X".
        throw new AssertionError("no " + what);
    }

    /** Runs the system until a broadcast of this action is heard. */
    Intent await(String action) throws Exception {
        return runUntil(action, () -> broadcasts.stream().filter(intent -> action.equals(intent.getAction()))
                .findFirst().orElse(null));
    }

    /** Ends the services of these types, or all with none given, as the system does. */
    @SafeVarargs
    final void destroy(Class<? extends Service>... types) {
        // The key set is copied because services.remove changes the map while the loop walks it.
        for (Class<?> type : types.length > 0 ? Arrays.asList(types) : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.remove(type);
            if (controller != null) {
                controller.destroy();
            }
        }
    }
}
