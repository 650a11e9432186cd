package com.mivorio.dev27966.app202621;

/** What a track-info lookup gave: listener stats, tags, or nothing. */
public class LoadResult {
    public final Object response;

    LoadResult(Object response) {
        this.response = response;
    }

    /** The listener stats it holds, or none. */
    ListenerStats stats() {
        return response instanceof ListenerStats ? (ListenerStats) response : ListenerStats.none();
    }
}
