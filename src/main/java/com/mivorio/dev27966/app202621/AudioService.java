package com.mivorio.dev27966.app202621;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Plays a playlist. */
public class AudioService extends Service {

    /** A playlist manager loaded this playlist from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    /**
     * A playlist manager expanded this playlist; the screen that asked for it hands the expanded
     * list over itself, so only a base that already holds tracks is taken here.
     */
    static void onPlaylistExpanded(Playlist base) {
        takePlaylist(base);
    }

    /**
     * On the main thread, the running service takes a playlist with the id of the one it plays,
     * keeping its current track.
     */
    private static void takePlaylist(final Playlist playlist) {
        if (playlist == null || playlist.size() == 0)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = running;
                if (service == null || service.playlist == null || service.playlist == playlist
                        || !android.text.TextUtils.equals(service.playlist.id, playlist.id))
                    return;
                AudioItem current = service.playlist.getCurrentItem();
                if (current != null)
                    playlist.setCurrentIndex(playlist.indexOf(current));
                service.playlist = playlist;
            }
        });
    }

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
