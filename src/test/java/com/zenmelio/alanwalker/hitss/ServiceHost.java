/*
 * One instance per test owns the created Service objects in a class-keyed map, so binds, started
 * intents and restarts all reach the same instance. The constructor must run before any screen is
 * built or any receiver is registered, because it drops the broadcast manager singleton. After a
 * screen has started, runStartedServices drains Robolectric's started-intent queue through
 * service(). The static helpers drive a screen's context menu, read its list, idle the main
 * looper, poll for background work and serve HTTP on a loopback port.
 */
package com.zenmelio.alanwalker.hitss;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: it creates each service once, hands its binder to bindService, and runs the
 * started intents on it. The screens' AudioService and AudioCacheService binds are served from
 * the start. Each test class makes one per test, so no static state of an earlier test is left.
 */
final class ServiceHost {
    /**
     * The action of AudioCacheService's bind intent; like AudioService's START it ends in
     * ".action.START", so runNextStartedService passes over it.
     */
    private static final String CACHE_START = "com.zenmelio.alanwalker.hitss.AudioCache.action.START";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each class to its one live instance; service() adds entries and restart replaces them.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    ServiceHost() {
        // Statics outlive a test class: the broadcast manager (an earlier test's screens and
        // services would still hear this test's broadcasts), the cache-map registry and the
        // managers' current playlists.
        try {
            // Clearing the singleton makes the next getInstance build a fresh manager with no
            // receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test rather than leaving an earlier test's receivers in
            // place.
            throw new AssertionError(e);
        }
        for (String file : new String[] {"audio_cache.dat", "Audio556030_cache.dat", "Audio556033_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
        Audio556030_PlaylistManager.setCurrentPlaylist(null);
        Audio556033_PlaylistManager.setCurrentPlaylist(null);
        // Bind handlers are registered only after the statics are cleared, so the new services
        // start from the reset state.
        restart(AudioService.class);
        restart(AudioCacheService.class);
    }

    /** The running instance of the service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once; later calls return the cached instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Destroys the running instance, if any, and puts a new one in its place, as a new process
     * does; a bound service's bindService intents reach the new one.
     */
    <T extends Service> T restart(Class<T> serviceClass) {
        // Removed first, so service() below builds a new instance instead of returning the old
        // one.
        Service old = services.remove(serviceClass);
        if (old != null) {
            // onDestroy is called directly; there is no unbind and no Robolectric lifecycle.
            old.onDestroy();
        }
        T service = service(serviceClass);
        // AudioService is bound with both START and PLAY actions; any other class, here
        // AudioCacheService, with the cache START action.
        String[] actions = serviceClass == AudioService.class ? new String[] {AudioService.ACTION_START,
                AudioService.ACTION_PLAY} : new String[] {CACHE_START};
        for (String action : actions) {
            // The intent must match the screens' bind intent in action and component for
            // Robolectric's lookup to find it.
            Intent intent = new Intent(action, null, app, serviceClass);
            // Every later bindService with this intent receives the new instance's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
        return service;
    }

    /**
     * Runs the next started intent, then idles the main looper; false when none is left.
     * Robolectric also records bindService intents as started; the START actions are the screens'
     * binds, which Android does not deliver to onStartCommand, so they are passed over.
     */
    boolean runNextStartedService() throws Exception {
        // Idles first, so work posted by the previous step can queue further starts before the
        // next one is read.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // A null action counts as a plain start; START-action binds are consumed but not run.
        if (intent.getAction() == null || !intent.getAction().endsWith(".action.START")) {
            // Goes through service(), so a started service shares its instance with the binds.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // onHandleIntent is protected and normally runs on a worker thread; invoked by
                // reflection on the test thread, the work is finished when the call returns.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                // Flags 0 and startId 1 for every call.
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
        // Also true for a skipped bind, so the loop keeps going until the queue is empty.
        return true;
    }

    /** Runs every started intent, idling the main looper after each, until none is left. */
    void runStartedServices() throws Exception {
        while (runNextStartedService()) {
            // every intent in turn
        }
    }

    /** Records the local broadcasts with these actions, in the order they are sent. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // The list is filled as each broadcast is delivered, so callers read it after idling.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The broadcasts' actions without their prefix, e.g. "SAVED". */
    static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // PREFIX + "ERROR" gives "ERROR"; an action without a dot stays whole, since
            // lastIndexOf returns -1.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    static void idle() {
        // Runs every task queued on the main looper, including ones those tasks post.
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads work. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the final assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Picks the item of the given group in the track context menu of the row at position. */
    static void choose(Activity screen, int group, int position) {
        // The row position is the item id and the group selects the menu entry.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** The track the screen's list shows at position, or null. */
    static AudioItem shown(Activity screen, int position) {
        // Returns the adapter's own item, so tests can change its fields in place before choosing
        // it.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** A started HTTP server on 127.0.0.1 with the handler at "/". */
    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
