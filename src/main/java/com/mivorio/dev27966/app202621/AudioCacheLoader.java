/*
 * Reads the map file named by the FILENAME extra and registers it with AudioCacheService unless
 * destroyed is set, though LOADED is still broadcast in that case. Every reply carries the
 * filename and echoes MERGE_AND_DELETE, which is false when absent.
 */
package com.mivorio.dev27966.app202621;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads a cache map file and registers the map with AudioCacheService under its filename. */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent result = new Intent().putExtra(PREFIX + "extra.FILENAME", filename)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        try {
            AudioCacheMap map = readMap(filename);
            if (!destroyed)
                AudioCacheService.putCacheMap(filename, map);
            broadcast("LOADED", result);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so only this earlier catch keeps a missing
            // file apart from other errors.
            broadcast("FILE_NOT_FOUND", result);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast("ERROR", result);
        }
    }
}
