package com.mivorio.dev27966.app202621;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ within a run of the app. */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
