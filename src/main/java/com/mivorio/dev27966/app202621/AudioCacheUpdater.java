package com.mivorio.dev27966.app202621;

import android.content.Intent;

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
        if (!(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        Intent result = new Intent().putExtra(P + "extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            writeMap(filename, map);
            broadcast("SAVED", result.putExtra(P + "extra.PATH", path)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                    .putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast("ERROR", result);
        }
    }
}
