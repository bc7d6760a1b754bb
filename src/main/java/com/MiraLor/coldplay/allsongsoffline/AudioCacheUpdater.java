package com.MiraLor.coldplay.allsongsoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded and cached at PATH, in the
 * map registered under that name, else in the file's own, and saves the file. It broadcasts SAVED,
 * ERROR or CANCELLED with the start intent's extras. It runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    static final String ACTION_SET_DOWNLOADED = "com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.MiraLor.coldplay.allsongsoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        // ERROR stays the result when the file cannot be read or the save fails.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // With no registered map, the file's map is used; with no file either, a new map
                // is made, so the first download creates the file.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // The path and the cached flag are set before the status, so a listener told of
                // DOWNLOADED finds both in place.
                map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
                map.setCached(key, true);
                map.setItemStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                // A registered map is changed in memory and written to the file, so the two agree.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(broadcast("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast." + result)
                .putExtras(intent.getExtras()));
    }
}
