package com.mivorio.dev27966.app202621;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: does what the system does with the next service the app started. */
final class StartedServices {

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the next started service, which must be of the given class, on this thread. */
    static <T extends IntentService> T runNext(Class<T> type) throws Exception {
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return run(type, intent);
    }

    /** Runs a started service on this thread. */
    static <T extends IntentService> T run(Class<T> type, Intent intent) throws Exception {
        T service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Lets background work (AsyncTasks) finish and its results reach the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
