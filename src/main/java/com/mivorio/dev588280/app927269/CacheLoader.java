/*
 * Declares only a callback that reports a key's new cache state.
 */
package com.mivorio.dev588280.app927269;

public interface CacheLoader {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
