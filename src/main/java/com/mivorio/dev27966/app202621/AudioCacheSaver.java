/*
 * Looks up the map AudioCacheService holds for the FILENAME extra, writes it with writeMap, and
 * broadcasts SAVED or ERROR along with the filename. A missing map is turned into an IOException,
 * so it takes the same ERROR path as a failed write.
 */
package com.mivorio.dev27966.app202621;

import android.content.Intent;

import java.io.IOException;

/** Writes the map registered with AudioCacheService under a filename to that file. */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent result = new Intent().putExtra(PREFIX + "extra.FILENAME", filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null)
                throw new IOException("No cache map for " + filename);
            writeMap(filename, map);
            broadcast("SAVED", result);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast("ERROR", result);
        }
    }
}
