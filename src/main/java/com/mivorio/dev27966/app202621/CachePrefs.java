package com.mivorio.dev27966.app202621;

/** The cache settings of this build. */
final class CachePrefs {

    private CachePrefs() {
    }

    static boolean isCachingEnabled() {
        return true;
    }

    /** Cached files are checked on disk before they count as available. */
    static boolean verifyCachedFiles() {
        return true;
    }

    /** Queued downloads are started again by a screen's cache sync. */
    static boolean deferredDownloadsEnabled() {
        return false;
    }
}
