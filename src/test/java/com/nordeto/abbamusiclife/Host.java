/*
 * Plays the system's part for services under Robolectric. The shadow application only records the
 * intents the app starts; next takes them in order, deliver builds one ServiceController per
 * service class on first use and replays each intent to it with a rising start id. idle drains
 * every IntentService's worker looper first and the main looper after, so whatever a worker posts
 * to the main thread runs in the same pass. runServices and waitFor repeat this until nothing new
 * is started, and listen records local broadcasts into a list.
 */
package com.nordeto.abbamusiclife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which records the services that the app starts without
 * running them: hands each started intent on to one instance of its service, and idles that
 * service's worker and the main looper.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so every intent for one service reaches the same created
     * instance, as with a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts across all services; each startCommand gets the next value, starting from 1.
     */
    private int startId;

    Host() {
        // The support library's instance outlives each test's application, with the receivers
        // of the services that earlier tests created.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Hands on every intent that the app has started, and those that they start, until none is
     * left.
     */
    void runServices() {
        idle();
        // Delivering may start further intents, which this loop keeps taking until next returns
        // null.
        for (Intent intent = next(); intent != null; intent = next()) {
            deliver(intent);
            idle();
        }
    }

    Intent next() {
        // Removes and returns the oldest started intent not yet taken, or null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Starts the intent's service with it, as the system would, without waiting for its worker.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) {
        // The service is built and created only for the first intent naming its class; an unknown
        // class name fails as IllegalStateException.
        ServiceController<? extends Service> controller = services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // Calls onStartCommand with flags 0 and the next start id; for an IntentService this only
        // queues the intent for its worker.
        controller.withIntent(intent).startCommand(0, ++startId);
        // The cast is unchecked: the type the caller expects must match the intent's component
        // class.
        return (T) controller.get();
    }

    /**
     * Waits for the workers of the intent services, then runs what they posted to the main looper.
     */
    void idle() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                // mServiceLooper is the IntentService's private worker looper; idling its shadow
                // runs the intents queued on it.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services and the main looper until the condition holds, for at most ten seconds.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds costs only the
        // final runServices.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            runServices();
            Thread.sleep(10);
        }
        // One more pass after the condition holds or time runs out, so work it set off also
        // finishes; a timeout does not fail here.
        runServices();
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter rejects intents carrying any category it lacks, so this also lets through
        // broadcasts marked CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; the Host constructor clears the shared instance
        // before the next test, which drops it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The returned list grows in arrival order as broadcasts come in; tests index it after
        // running the services.
        return received;
    }
}
