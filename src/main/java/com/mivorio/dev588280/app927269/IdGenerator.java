package com.mivorio.dev588280.app927269;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no two PendingIntents share.
 */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
