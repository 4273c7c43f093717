/*
 * Hands out increasing ints from one shared atomic counter: the first call returns 1, the next 2,
 * and so on, even across threads.
 */
package com.fenmetec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids unique within the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
