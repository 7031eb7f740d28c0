/*
 * Stands in for the Android system's handling of services in Robolectric tests. bind creates a
 * service and registers its binder so an Activity's bindService connects to it, and record
 * collects local broadcasts. await repeatedly drains the application's queue of started-service
 * intents into startCommand calls on one cached controller per class, then idles the main looper
 * and polls the caller's condition. All state is static and tied to the current application: every
 * entry point passes through app(), which calls reset when the application has changed.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for started and bound services under Robolectric (PAUSED looper mode):
 * one instance per service class, every started intent delivered to it by await.
 * State belongs to the test's application and is forgotten when a new test's application appears,
 * at the test's first Host call: make it before the test creates any component (or reset in @Before).
 */
final class Host {

    /**
     * The timeout is measured by wall clock because IntentService work runs on real threads; with
     * 5 ms sleeps this allows roughly 2000 rounds before the AssertionError.
     */
    private static final long TIMEOUT_MILLIS = 10000;

    /**
     * Keeps one controller per service class, so repeated starts of a class reach the same
     * instance with rising start ids.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    /** Classes given to bind: Robolectric lists an Activity's bindService intent among started ones. */
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * The application this static state belongs to, compared by identity in app() to detect a new
     * test.
     */
    private static Application app;
    /**
     * Incremented before each delivered start and not cleared by reset, so ids keep rising across
     * tests.
     */
    private static int startId;

    private Host() {
    }

    /** Forgets the services and receivers of the previous test; done by itself for each new application. */
    static void reset() {
        controllers.clear();
        bound.clear();
        // A new process on Android: the previous test's services stay registered in the old one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Recorded last, so later app() calls see this application as current and don't reset
        // again.
        app = RuntimeEnvironment.getApplication();
    }

    private static Application app() {
        // Robolectric builds a fresh Application for each test, so a mismatch means the maps still
        // hold another test's services.
        if (app != RuntimeEnvironment.getApplication()) {
            reset();
        }
        return app;
    }

    /** Creates the service, connects an Activity's bindService to its binder, and keeps it for started intents. */
    static <T extends Service> T bind(final Class<T> cls) {
        // Uses the same plain intent that await later recognizes as this bind and skips.
        final T service = controller(cls, new Intent(app(), cls)).get();
        // The binder comes straight from onBind and is registered under the component name, so
        // bindService from the activity resolves to it.
        final IBinder binder = service.onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        // Marks the class so that await does not turn its bindService intent into a startCommand.
        bound.add(cls);
        return service;
    }

    /** The live list of local broadcasts (category DEFAULT) with one of these actions. */
    static List<Intent> record(final String... actions) {
        // Returned to the caller and appended to by the receiver on the main looper, so its size
        // grows while await idles the looper.
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        };
        // Registers with the manager of the current application; reset drops that manager, so
        // receivers registered before a reset receive nothing afterwards.
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        return received;
    }

    /**
     * Delivers every started service intent (startForegroundService ones too) and runs the main
     * looper until the condition holds; IntentServices work meanwhile on their own threads.
     */
    static void await(final BooleanSupplier until) {
        // The deadline is computed once, and the condition is checked before it, so a condition
        // that holds on the last round still returns.
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            Intent intent;
            // Drains the queue completely, including starts enqueued during a startCommand, before
            // idling the looper.
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                final Class<? extends Service> cls = serviceClass(intent);
                // Robolectric lists bindService's intent among started ones: a bind is no start.
                // Only a bound class's plain intent is one: started intents of other classes may
                // differ in their extras alone, which filterEquals ignores.
                if (!(bound.contains(cls) && intent.filterEquals(new Intent(app, cls)))) {
                    // The first intent of a class creates the service with that intent; each
                    // delivery then gets the next id, 1, 2, 3 and so on.
                    controller(cls, intent).withIntent(intent).startCommand(0, ++startId);
                }
            }
            // Runs posted main-thread work, such as local broadcasts and results posted by service
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the services");
            }
            try {
                // A short real sleep gives background threads time to post their results before
                // the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of a service class, or null if none was started or bound. */
    static <T> T service(final Class<T> cls) {
        final ServiceController<? extends Service> controller = controllers.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(final Class<T> cls, final Intent intent) {
        // Called for its side effect: it resets the static state first if the test's application
        // changed, so another test's controller is never reused.
        app();
        ServiceController<T> controller = (ServiceController<T>) controllers.get(cls);
        if (controller == null) {
            // create() runs onCreate once; later intents are set per delivery with withIntent.
            controller = Robolectric.buildService(cls, intent).create();
            controllers.put(cls, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(final Intent intent) {
        // Only explicit intents can be mapped to a class, so an implicit start fails the test
        // instead of being dropped.
        if (intent.getComponent() == null) {
            throw new AssertionError("started service intent without a component: " + intent);
        }
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
