/*
 * Supplies increasing int codes from one process-wide atomic counter.
 */
package com.torvalin.djhaning;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so the system merges none of them.
 */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() { }

    /**
     * Returns 1000, then 1001, and so on; getAndIncrement gives concurrent callers different
     * values.
     */
    public static int nextRequestCode() {
        return next.getAndIncrement();
    }
}
