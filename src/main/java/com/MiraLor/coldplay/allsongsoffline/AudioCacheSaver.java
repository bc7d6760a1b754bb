package com.MiraLor.coldplay.allsongsoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private storage, and broadcasts SAVED, ERROR or CANCELLED with FILENAME. It runs in the
 * foreground.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final String EXTRA_FILENAME = "com.MiraLor.coldplay.allsongsoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered under the name or the save fails.
        String result = "ERROR";
        // Checked once before saving, so a stop during the save still ends in SAVED.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(broadcast("com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
