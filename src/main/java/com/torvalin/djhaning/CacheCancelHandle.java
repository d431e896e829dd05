/*
 * cancel raises a flag that isCancelled reports.
 */
package com.torvalin.djhaning;

/**
 * Lets one thread ask a long cache operation running on another to stop.
 */
public interface CacheCancelHandle {
    void cancel();

    boolean isCancelled();
}
