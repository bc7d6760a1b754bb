/*
 * Runs playlist load, expand, save and cancel requests as a background service and reports each
 * outcome to the app through local broadcasts. Load, expand and save requests arrive through
 * onHandleIntent, one at a time, while onStartCommand sees a cancel request as soon as it is
 * delivered and flags the running serializer or expander. Every status change goes through
 * setStatus, which keeps it in a field and also writes it to shared preferences, so the static
 * query methods can read it from any context. The loaded or expanded playlist is kept in a static
 * field that expand and save requests then read, so a load must succeed before either can work.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594567051_b945faefe7_PlaylistManager extends IntentService
{
    private static final String PACKAGE = "com.MiraLor.coldplay.allsongsoffline";
    private static final String DOMAIN = "com.MiraLor.coldplay.allsongsoffline.Audioplayer_1594567051_b945faefe7";

    public static final String PLAYLIST_MANAGER_PREFS_NAME = DOMAIN + ".PlaylistManager";

    private static final String ACTION_PREFIX = DOMAIN + ".PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Intent actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";

    // Extra keys
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onHandleIntent writes these on the IntentService worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this stays true for the life of this service instance; a later instance starts
     * again with false.
     */
    private volatile boolean cancelled; // signals all processing should stop
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives any one service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Creates a LOAD Intent for the PlaylistManager service.
     * @return LOAD Intent for the PlaylistManager service
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594567051_b945faefe7_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * Returns null unless the read finishes, is not cancelled or failed, and is fresh enough. A
     * cancelled or failed read sets no status here, so the status stays at whatever the caller
     * set, LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.Serializer();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();

                loader.read(this, filename);
                if (!loader.isCancelled() && (loader.state != Playlist.Serializer.State.FAILED))
                {
                    long age = currentTime - loader.timestamp;

                    // For example, with the default maximum age of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE, while one stamped 1,000 ms ago is FRESH. A
                    // negative age, meaning a timestamp in the future, is also STALE unless the
                    // maximum age is zero or less.
                    if ((maxAgeMs <= 0) || ((age >= 0) && (age <= maxAgeMs)))
                    {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it as currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null)
                setStatus(errorStatus); // will be written to preferences
        }

        return playlist;
    }
    /**
     * Gets last playlist load status.
     * @return The last playlist load status. If no previous status is found, the status will be PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx)
    {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = ctx.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                // The stored text is the enum name that persistStatus wrote, and it is turned back
                // into the constant by name.
                returnedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnedStatus;
    }

    public Audioplayer_1594567051_b945faefe7_PlaylistManager()
    {
        super(Audioplayer_1594567051_b945faefe7_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }
    private void savePlaylist(Playlist pl, String filename)
    {
        // A null playlist, for example a save request sent before any load, or a null or empty
        // filename, is reported as ERROR_SAVING with an ERROR broadcast.
        if ((pl != null) && (filename != null) && !"".equals(filename))
        {
            // The SAVING status matters to onDestroy, which skips cancelling the serializer while
            // a save is running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(pl);
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Every status change both updates the in-memory field and writes it to preferences.
     * broadcastError reads the field, so it has to come after this call.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        persistStatus("STATUS", newStatus);
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }
    private void persistStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously. Because of this, a static status query made right
                // after the call sees the new value.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers always set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * These checks read the status saved in preferences, not the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return loadStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ls = loadStatus(ctx);
        return (ls == PlaylistStatus.LOADING) || (ls == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ls = loadStatus(ctx);
        return (ls == PlaylistStatus.SAVING) || (ls == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // An active read is marked cancelled when the service is destroyed. The check on status
        // leaves an active save alone, so a write is not interrupted.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.state == Playlist.Serializer.State.PENDING) || (loader.state == Playlist.Serializer.State.RUNNING)))
            loader.state = Playlist.Serializer.State.CANCELLED;

        if ((expander != null) &&
                ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING)))
            expander.cancel();

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // IntentService calls this on its worker thread, one intent at a time, in the order
            // they were delivered.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day counts as stale.
                // createLoadIntent always passes zero, which accepts any age.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename))
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);

                    // The expander is checked too, because a cancel that arrived during an earlier
                    // expand request leaves that expander flagged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        Intent intentToBroadcast = new Intent();

                        intentToBroadcast.setAction(PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast is sent, so receivers can
                        // read it through getCurrentPlaylist.
                        currentPlaylist = newPlaylist;

                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(intentToBroadcast);
                    }
                    else
                    {
                        Intent intentToBroadcast = new Intent();

                        intentToBroadcast.setAction(PLAYLIST_NOT_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why no playlist came back.
                        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(intentToBroadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever playlist was last loaded or expanded. If none
                // exists, the request ends as ERROR_EXPANDING with no filename or id.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist != null)
                {
                    String playlistId = srcPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not turn this off, because only the empty string does.
                    // In that case savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.Expander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null)
                            {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These properties are copied from the source playlist, so the
                                // expanded playlist keeps its metadata. The expander itself only
                                // receives the id and name.
                                expander.artist = srcPlaylist.artist;
                                expander.artwork = srcPlaylist.artwork;
                                expander.album = srcPlaylist.album;
                                expander.genre = srcPlaylist.genre;
                                newPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent intentToBroadcast = new Intent();

                        intentToBroadcast.setAction(PLAYLIST_EXPANDED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(intentToBroadcast);

                        // The save runs after the PLAYLIST_EXPANDED broadcast, so a save failure
                        // produces a second, separate ERROR broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, outFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING
                // otherwise.
                setStatus(PlaylistStatus.SAVING);

                Playlist srcPlaylist = currentPlaylist;
                String outFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(srcPlaylist, outFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // This runs on the main thread when the intent is delivered, so it can stop work
            // already in progress on the worker thread. The intent is still passed to super, which
            // queues it, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true; // no more processing should start

                if (loader != null)
                    loader.state = Playlist.Serializer.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // serializer or expander still pending or running.
                stopSelf(); // so the service doesn't hang around
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
