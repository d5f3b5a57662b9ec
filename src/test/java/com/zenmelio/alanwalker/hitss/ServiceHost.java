package com.zenmelio.alanwalker.hitss;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: it creates each service once, hands its binder to bindService, and runs the
 * started intents on it. The screens' AudioService and AudioCacheService binds are served from
 * the start.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    ServiceHost() {
        // The broadcast manager is a static of the support library, so receivers of an earlier
        // test's screens and services would still hear this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bindable(AudioService.class, "com.zenmelio.alanwalker.hitss.audio.action.START",
                "com.zenmelio.alanwalker.hitss.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.zenmelio.alanwalker.hitss.AudioCache.action.START");
    }

    /** The running instance of the service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Lets bindService with these actions reach the service's binder. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /**
     * Runs every started intent, idling the main looper after each, until none is left.
     * Robolectric also records bindService intents as started; the START actions are the screens'
     * binds, which Android does not deliver to onStartCommand, so they are passed over.
     */
    void runStartedServices() throws Exception {
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
                continue;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(getMainLooper()).idle();
        }
    }
}
