/*
 * Handles only the SET_DOWNLOADED action and ignores any other action without a broadcast. It uses
 * the map AudioCacheService already holds for the file, else reads the file, else starts an empty
 * map at the default capacity. It then marks KEY downloaded at PATH and writes the whole map back.
 * The SAVED reply carries KEY, PATH and the request's AUTOPLAY flag and intent, while ERROR
 * carries only KEY.
 */
package com.mivorio.dev27966.app202621;

import android.content.Intent;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is downloaded at
 * PATH in the file AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends CacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent result = new Intent().putExtra(PREFIX + "extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: recording the first download creates
                    // it.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            // setState comes last, so a status listener on the map hears DOWNLOADED only after the
            // path and flag are already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            writeMap(filename, map);
            broadcast("SAVED", result.putExtra(PREFIX + "extra.PATH", path)
                    .putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast("ERROR", result);
        }
    }
}
