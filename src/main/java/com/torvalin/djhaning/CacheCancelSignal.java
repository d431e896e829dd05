/*
 * Cancellation flag shared between threads; volatile makes one thread's cancel visible to the
 * thread polling it.
 */
package com.torvalin.djhaning;

public class CacheCancelSignal implements CacheCancelHandle {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
