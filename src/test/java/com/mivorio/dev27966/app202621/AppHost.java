package com.mivorio.dev27966.app202621;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper and start harness: Robolectric stands for the device, and this does what the system
 * would: starts a screen through its launcher intent, binds the real AudioService, and runs the
 * services the app starts.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> running = new HashMap<>();

    AppHost() {
        // Background work runs at once, so each step of a test sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        running.put(AudioService.class, audioService);
    }

    /** The screen's launcher intent, as the home screen would send it. */
    Intent launcherIntent(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                return new Intent(main).setClassName(app, info.activityInfo.name);
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(String screen) throws Exception {
        Intent intent = launcherIntent(screen);
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        settle();
        return controller;
    }

    /** Runs the services the app started, and what they start in turn, until none is left. */
    void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null) {
                service = (Service) Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                if (!(service instanceof IntentService))
                    running.put(type, service);
            }
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets background work finish and its results, and the services they start, run. */
    void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            runServices();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        runServices();
    }
}
