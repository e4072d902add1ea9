package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part in tests: under Robolectric startService only records the intent, so
 * this hands each recorded intent to its service, keeping one instance a service class.
 */
final class ServiceRunner {
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Starts each recorded intent in turn, letting the work and the broadcasts it sends finish. */
    int runAll() throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
            idle();
            count++;
        }
        return count;
    }

    /** Hands one intent to its service's onStartCommand, creating the service the first time. */
    Service start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Waits for the services' worker loopers, then delivers what they posted to the main one. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
