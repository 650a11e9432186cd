package com.mivorio.dev27966.app202621;

/** The cache's controls, as AudioCacheService offers them. */
public interface CacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
