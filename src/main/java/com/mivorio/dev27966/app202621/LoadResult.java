package com.mivorio.dev27966.app202621;

/** What a track-info lookup gave: its status (0 when it loaded) and its result. */
public class LoadResult {
    public final int status;
    public final Object response;

    LoadResult(int status, Object response) {
        this.status = status;
        this.response = response;
    }

    /** A LoadTask's outcome: status 0 with the result, or -1 with the failure. */
    static LoadResult of(LoadTask.Reason reason, Object result) {
        return new LoadResult(reason == LoadTask.Reason.LOADED ? 0 : -1, result);
    }

    /** The listener stats it holds, or none. */
    ListenerStats stats() {
        return response instanceof ListenerStats ? (ListenerStats) response : ListenerStats.none();
    }
}
