/*
 * Setters and queries are keyed by the same string an AudioCacheMap uses and mirror that map's
 * methods of the same names, while queueDownload, download and deleteCached take the source URI
 * instead.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {

    interface StatusListener {
        /**
         * AudioCacheMap calls this after releasing its lock, once for each setItemStatus or
         * setItemStatusWithProgress call.
         */
        void onStatusChange(String key, CacheItem.CacheItemState state);
    }

    void setItemStatus(String key, CacheItem.CacheItemState status);

    void setItemStatusWithProgress(String key, int progress, CacheItem.CacheItemState status);

    void setProgress(String key, int progress);

    void setPinned(String key, boolean pinned);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getPartialPath(String key);

    String getCacheDirectory();

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUri);
}
