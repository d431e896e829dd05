/*
 * Declares only a nested callback through which cache clients learn a uri's new CacheStatus.
 */
package com.torvalin.djhaning;

/**
 * What a cache service offers its clients; AudioCacheService implements it.
 */
public interface CacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
