package com.mivorio.dev27966.app202621;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that read and write cache map files in the app's private storage. Those
 * started as foreground services show a notification while they work. A request still running
 * when the service is destroyed ends as CANCELLED.
 */
abstract class CacheFileService extends IntentService {

    static final String PREFIX = "com.mivorio.dev27966.app202621.";

    private final String broadcastPrefix;
    private final boolean foreground;
    volatile boolean destroyed;

    CacheFileService(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = PREFIX + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (foreground)
            stopForeground(true);
        super.onDestroy();
    }

    AudioCacheMap readMap(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
        }
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /** Sends the result; a request that the service's end overtook is reported as CANCELLED. */
    void broadcast(String result, Intent extras) {
        Intent intent = new Intent(broadcastPrefix + (destroyed ? "CANCELLED" : result));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
