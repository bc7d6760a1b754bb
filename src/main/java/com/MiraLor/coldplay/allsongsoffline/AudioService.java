package com.MiraLor.coldplay.allsongsoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The playlist manager tells it of each playlist it loads or expands,
 * and that playlist becomes the one it plays.
 */
public class AudioService extends Service
{
    /**
     * Whichever load or expansion reported last is the playlist used; volatile so every thread
     * sees it.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist pl)
    {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl)
    {
        playlist = pl;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Null means no client can bind to this service.
        return null;
    }
}
