package com.MiraLor.coldplay.allsongsoffline;

/**
 * One track's entry in an AudioCacheMap.
 */
public class CacheItem {

    /**
     * The cache file stores states by name, so renaming a constant makes older files fail to load.
     */
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The file's path, or empty while none is given.
     */
    public String path = "";
    /**
     * Whether the file is kept in the cache (pinned).
     */
    public boolean cached;
    public CacheItemState state = CacheItemState.READY;
    /**
     * Download progress.
     */
    public int progress;

    /**
     * The item for a key that a map does not hold.
     */
    public static CacheItem empty() {
        // A new instance each call, so a caller that changes it affects nobody else.
        return new CacheItem();
    }
}
