package com.mivorio.dev27966.app202621;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: records the local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) {
        forgetEarlierTests();
        Broadcasts broadcasts = new Broadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    /**
     * LocalBroadcastManager is a static singleton, so receivers of an earlier test's services
     * would still get this test's broadcasts; a new application gets a new manager.
     */
    private static void forgetEarlierTests() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            java.lang.reflect.Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && context.get(manager) != RuntimeEnvironment.getApplication())
                instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, after running what the main looper has queued. */
    List<String> actions() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction());
        return actions;
    }

    Intent last(String action) {
        actions();
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(action))
                return received.get(i);
        return null;
    }
}
