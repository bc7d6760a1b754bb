package com.MiraLor.coldplay.allsongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do the audio cache's work off the main thread and answer by local
 * broadcast. A worker that is stopped before its work ends is cancelled.
 */
abstract class AudioCacheWorker extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the worker thread in onHandleIntent, hence
     * volatile.
     */
    protected volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * For a worker started as a foreground service: it shows a notification on the "audio_cache"
     * channel.
     */
    final void startInForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so work still in progress sees it and stops at its next
        // check.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast of the action, in the default category.
     */
    static Intent broadcast(String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }

    final void send(Intent broadcastIntent) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
