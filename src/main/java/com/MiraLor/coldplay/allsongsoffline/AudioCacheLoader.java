/*
 * Handles its intents one at a time on the IntentService worker thread, so reading the file never
 * blocks the main thread; the broadcast action is a fixed prefix plus the result word.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map in FILENAME, registers it with AudioCacheService.putCacheMap, and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    private static final String EXTRA_FILENAME = "com.MiraLor.coldplay.allsongsoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.MiraLor.coldplay.allsongsoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // onDestroy sets cancelled when the worker is stopped; a map read after that is
            // dropped and never registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends; otherwise a missing file would be
            // reported as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // MERGE_AND_DELETE is not used here, only echoed back (false when absent) for whoever
        // handles the broadcast.
        send(broadcast("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
