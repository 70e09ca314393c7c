package com.mivorio.dev588280.app927269;

/**
 * One entry of an AudioCacheMap. The map changes entries only under its own lock; readers get
 * the live entry.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState status = CacheState.NONE;
    /** Name of the cached file inside the map's directory, or null. */
    public String fileName;
    public boolean cached;
    public int progress;
    /** Time of the last change, so mergeFrom can keep the newer entry. */
    long modified;

    /**
     * The shared entry for keys that are not in a map. Callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.cached = cached;
        item.progress = progress;
        item.modified = modified;
        return item;
    }
}
