package com.mivorio.dev27966.app202621;

/** What the cache knows of one URI. */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    /** The file is downloaded. */
    public final boolean available;
    /** Name of the file inside the cache directory, or "". */
    public final String fileName;
    public final CacheState state;

    CacheItem(boolean available, String fileName, CacheState state) {
        this.available = available;
        this.fileName = fileName;
        this.state = state;
    }

    public static CacheItem empty() {
        return new CacheItem(false, "", CacheState.NONE);
    }
}
