/*
 * Keeps one audio cache map in memory, hands file work to helper services through intents, and
 * turns their local broadcasts back into item states and its own broadcasts. Loads go through
 * AudioCacheLoader and saves through AudioCacheSaver, with the map passed in the static registry.
 * Downloads go through FileDownloader, and AudioCacheUpdater handles downloads that belong to
 * another cache file. Fields shared across these paths decide which results apply:
 * currentFilename, pendingUrls, activeDownloads, the pending save and load names, and the change
 * and save timestamps. onCreate must run first, because it sets the broadcast manager, the cache
 * directory and the receivers the later calls rely on.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheControl method forwards to the current cacheMap. Once onDestroy has cleared the
 * map, these methods return empty or false results.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String SHARED_PREFERENCES =
            "AudioCacheService";

    /**
     * Capacity passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Static registry of maps keyed by cache filename, shared by every instance of the service. It
     * stays null until the first putCacheMap, and getCacheMap treats null as empty. It is a
     * ConcurrentHashMap, so other threads can read entries while this service writes them.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the calls to showForegroundNotification that have not yet been matched by a finished,
     * cancelled or failed download, or by a download call that started none. When it drops to
     * zero, the service saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchToCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent names no file, and each download
     * carries it so replies can be matched to this cache.
     */
    String currentFilename = "";
    /**
     * Name of the file a saver is writing. It blocks a second saver for the same name and is
     * cleared when the saver reports back, as well as in onCreate and onDestroy. Before onCreate
     * it is null, and equals(null) is false, so the first save is not blocked.
     */
    private String pendingSaveFilename;
    /**
     * Name of the file a loader is reading. It blocks a second load of the same file and is
     * cleared by the loader replies. A LOADED reply for a merge does not clear it.
     */
    private String loadingFilename;

    /**
     * A file to load once the pending save ends. Each of the three saver replies loads it and then
     * empties it, and loadFile empties it when it starts that file directly.
     */
    private String queuedFilename = "";

    /**
     * Updated by every item status change and by each completed load. isChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the pending save started. SAVED makes it lastSaveTime, so a change made while the file
     * was being written still counts as unsaved.
     */
    private long pendingSaveTime;

    /**
     * The four receivers are created and registered once in onCreate, and onDestroy unregisters
     * them and sets them to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URLs whose download was started here or reported as DOWNLOADING. It holds no duplicates and
     * goes back to null when emptied. A terminal reply lowers activeDownloads only when its URL is
     * in this set or belongs to the current cache.
     */
    private Set<String> pendingUrls;

    /**
     * Assigned in onCreate. All broadcasts sent and received here stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;


    /**
     * Given to every map this service creates or adopts. It turns each file deletion result into a
     * DELETED broadcast, or an ERROR broadcast that carries a readable message.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else  {
                broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This initial map has no statusListener until onCreate attaches one. onCreate replaces it
     * only when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Optional extra listener. When it is set, it receives each status change after the broadcast
     * has gone out.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Attached to every map the service uses, so any item state change marks the cache as unsaved
     * and is sent as STATUS_CHANGE, carrying the state's enum name and the item key.
     */
    private AudioCacheControl.StatusListener statusListener =
            new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChange(String key, CacheItem.CacheItemState state) {

            // Stamping the time here is what lets saveCurrentIfChanged see edits made through any
            // path that changes a status.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(
                    "com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILE", key);

            localBroadcastManager.sendBroadcast(broadcastIntent);

            if(listener != null) {
                listener.onStatusChange(key, state);
            }
        }
    };


    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the notification that is shown, so one notification covers all downloads.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes showForegroundNotification for a download call that started no download.
     */
    private void hideForegroundNotification() {

        activeDownloads--;

        // Clamping at zero keeps any extra decrements from leaving the counter negative. Otherwise
        // the next download would not bring the service back into the foreground correctly.
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // The save is started before the service leaves the foreground, so the states from the
            // finished downloads are written out.
            saveCurrentIfChanged();

            stopForeground(true);
        }
    }


    /**
     * A null or empty filename is ignored. A null map removes that name's entry, which lets
     * callers unregister a map. The registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        return filename != null && filename.length() > 0 && cacheMaps != null ?
                                                                    cacheMaps.get(filename) : null;
    }

    /**
     * Stores the flag "notfound_" plus the filename as true in the service's preferences. apply()
     * writes it asynchronously, so nothing here waits for the disk.
     */
    private static void markNotFound(Context context, String filename) {

        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                                                        SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if((preferences != null)) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    private void saveCurrentIfChanged() {

        // Starts a save only when a status change or a load has happened after the last confirmed
        // save began. With no changes since the last save, no saver service is started.
        if(isChangedSinceSave()) {

            startSaver(currentFilename, cacheMap);
        }
    }


    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading. The result
     * arrives later through AudioCacheLoaderReceiver. loadingFilename is set before the start, so
     * that receiver can match the reply to this request.
     */
    final void loadFile(final String filename) {

        if(filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME", filename);

                loadingFilename = filename;
                startService(intent);

                // Starting the queued file here means the saver replies will not load it a second
                // time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Does nothing for a missing name or map, or while a save of the same name is still pending.
     * The timestamp is taken before the saver starts, so a change made during the write is later
     * than it.
     */
    private void startSaver(final String filename, AudioCacheMap cacheMap) {

        if(filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(pendingSaveFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // the saver picks the map up from the static registry
                putCacheMap(filename, cacheMap);

                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME", filename);

                pendingSaveFilename = filename;
                pendingSaveTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later, and
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Makes the map registered under filename the current one. If none is registered, a fresh
     * empty map is created and registered, and a load is started. For example, with no entry for
     * "a", the current map becomes a new empty one and loadFile("a") runs. saveCurrent is not used
     * on that path. If a map is registered, it takes over this service's listeners and, when
     * saveCurrent is set, receives the old map's entries through merge before it replaces the old
     * map.
     */
    final void switchToCache(String filename, boolean saveCurrent) {

        AudioCacheMap newCacheMap = getCacheMap(filename);

        if(newCacheMap == null) {

            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            // The fresh map needs the status listener, or its changes would never reach broadcasts
            // or the change timestamp.
            cacheMap.statusListener = statusListener;

            putCacheMap(filename, cacheMap);

            loadFile(filename);

        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;

            if(saveCurrent && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        // currentFilename is updated on both paths, so later saves and downloads are tagged with
        // the new file.
        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name. That can differ from currentFilename when
     * SAVE_CACHE names a file explicitly.
     */
    final void saveCache(final String filename) {

        startSaver(filename, cacheMap);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later, rather than
     * onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }


    /**
     * Each bind returns a new LocalBinder that wraps this instance, for clients in the same
     * process.
     */
    @Override
    public IBinder onBind(final Intent intent) {

        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters the receivers first, so no late replies act on a service that is being
     * destroyed. Clearing pendingSaveFilename also lets the final save-if-changed start a saver,
     * even if an earlier save of the same file was still pending.
     */
    @Override
    public void onDestroy() {

        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // The listeners are removed because the map can stay in the static registry after the
        // service is gone, and it must no longer call back into this instance.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because the receivers registered below and every broadcast
        // helper use it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ConnectivityChecker.context = getApplicationContext();
        // Sets the static directory that AudioCacheMap uses for paths. This must happen before any
        // download generates a path or creates the cache directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";

            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);

        }

        // The shared EMPTY map is never used as a working map, and the fresh map gets the status
        // listener on the next line.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once. The null checks keep a repeated onCreate on the
        // same instance from registering a duplicate.
        if(downloaderReceiver == null) {

            final IntentFilter filter = new IntentFilter(
                    "com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {

            final IntentFilter filter = new IntentFilter(
                    "com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Once the saver receiver is listening, no earlier save is treated as pending, so
                // the first save can start.
                pendingSaveFilename = "";
            }
        }
        if(loaderReceiver == null) {

            final IntentFilter filter = new IntentFilter(
                    "com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                // The same applies to loads: any older load no longer blocks a new one.
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Chooses one of the known actions. START and SET_ITEM only make sure the service is running,
     * and an unknown action is ignored. For example, SAVE_CACHE with no extras saves under
     * currentFilename without checking for changes. With ONLY_IF_CHANGED set to true, it saves
     * only when isChangedSinceSave is true.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        String filename;

        String action= intent.getAction();

        if(action.equals("com.MiraLor.coldplay.allsongsoffline.AudioCache.action.START")) {

        } else if(action.equals("com.MiraLor.coldplay.allsongsoffline.AudioCache.action.SAVE_CACHE")) {

            filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean saveIfChanged = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.ONLY_IF_CHANGED", false);

            if(saveIfChanged == false || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if(action.equals("com.MiraLor.coldplay.allsongsoffline.AudioCache.action.LOAD_CACHE")) {

            filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
            if(filename == null || filename.length() <= 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // LOAD_CACHE with no filename reloads currentFilename. If that is also empty, loadFile
            // does nothing.
            loadFile(filename);

        } else if(action.equals("com.MiraLor.coldplay.allsongsoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if(action.equals("com.MiraLor.coldplay.allsongsoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        }  else if(action.equals("com.MiraLor.coldplay.allsongsoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY means the system does not restart a killed service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * A single builder is kept and reused. Its content text and progress persist between builds,
     * which is why download resets the text to "" and the PROGRESS handler sets both text and
     * progress each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if(notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Creates the set on first use. Adding a URL that is already present leaves the set unchanged.
     */
    private void addPendingUrl(final String fromUri) {

        if(pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Tells listeners that a download request was met by a file already on disk, giving its path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcast with an empty FILE and no message, used when no details are available.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcast that names the item key and carries a readable message.
     */
    final void broadcastErrorMessage(final String key, final String message) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILE", key);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both for downloads into the current map and for downloads that AudioCacheUpdater
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a load has actually been applied to the current map, or merged into it.
     */
    final void broadcastLoaded(final String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and cancelled loads, so listeners see just the filename.
     */
    final void broadcastCancelled(final String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a cached audio file has been removed, whether through deleteCached or the map's
     * delete listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Both timestamps start at 0, so a new service reports no change. For example, if a save
     * starts at 1000, a change happens at 1500 and SAVED then sets lastSaveTime to 1000, the check
     * 1500 > 1000 is still true.
     */
    private boolean isChangedSinceSave() {

        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null URL and whenever no download is tracked, because pendingUrls is then null.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }


    /**
     * Each of these delegating methods checks cacheMap first, because onDestroy sets it to null
     * while bound clients may still make calls.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemState status) {

        if(cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String key, int progress, CacheItem.CacheItemState status) {

        if(cacheMap != null) {
            cacheMap.setItemStatusWithProgress(key, progress, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {

        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The pinned flag is stored as the map's cached flag, so pinning and downloading mark an item
     * in the same way.
     */
    @Override
    public final void setPinned(String key, boolean pinned) {
        if(cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when no map exists, so callers need no null
        // check.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {

        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @Override
    public final String getCachedPath(String key) {

        // Returns an empty string, not null, when there is no map.
        return cacheMap != null ? cacheMap.getCachedPath(key) : "";
    }

    @Override
    public final String getPartialPath(String key) {

        return cacheMap != null ? cacheMap.getPartialPath(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean queueDownload(final String fromUri) {

        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with its file on
     * disk (unless overwrite is requested), or when a download was started. Returns false without
     * a map, without a URL, or without connectivity. The foreground notification is shown before
     * any of these checks, so every call that gets past the pending test raises activeDownloads;
     * a call that starts no download lowers it again.
     */
    @Override
    public final boolean download(final String fromUri, boolean overwrite,
                boolean autoplay, PendingIntent autoplayIntent) {

        // Returning before the notification step leaves activeDownloads unchanged, so a repeated
        // request for the same URL counts only once.
        if(isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cached entry whose file has disappeared falls through to a fresh download, instead
            // of reporting an item that is missing.
            if(overwrite == false && cacheMap.isCached(fromUri)) {
                final String cachedPath = cacheMap.getCachedPath(fromUri);

                final File file = new File(cachedPath);
                if (file.exists()) {

                    // READY marks an item that is usable without downloading. The early hide
                    // balances the show above.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    hideForegroundNotification();
                    return true;
                }
            }

            // Without connectivity, the code falls through to the common failure exit.
            if(ConnectivityChecker.isAvailable()) {

                cacheMap.setItemStatus(fromUri, CacheItem.CacheItemState.QUEUED);

                // mkdirs is harmless when the directory already exists, and its result is not
                // checked.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();

                // The path is stored in the map before the intent is built, so TO_PATH is read
                // back through getCachedPath from the value just stored.
                final String partialPath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, partialPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name in its broadcasts, and FileDownloaderReceiver
                // compares it with currentFilename to decide whether a reply belongs to the
                // current cache.
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.TIMESTAMP", System.currentTimeMillis());


                if (autoplayIntent != null) {
                    intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite argument decides only whether the cache check above is skipped.
                // The downloader always receives false here. Responses of type text/html are
                // listed as unacceptable to it.
                intent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.MiraLor.coldplay.allsongsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The URL is marked pending after the service start, so any later request for it
                // returns early, and the receivers treat its replies as active.
                addPendingUrl(fromUri);

                return true;
            }
        }

        // Reached with no map, an empty URL, or no connectivity. Lowering the counter balances the
        // show at the start of the method.
        hideForegroundNotification();
        return false;
    }

    /**
     * Returns true whenever the item is marked cached and the service is online, even if the path
     * is empty or the deletion later fails. If the file still exists, a FileDeleteTask removes it,
     * and the map is updated only in its callback. If the file is already gone, the map is updated
     * right away and nothing is broadcast.
     */
    @Override
    public final boolean deleteCached(String fromUri) {

        if(cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {

                if (ConnectivityChecker.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {

                        final String filename = fromUri;

                        final String fullPath = cacheMap.getCachedPath(filename);

                        if (fullPath != null && fullPath.length() > 0) {

                            final File file = new File(fullPath);

                            if (file.exists()) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public final void onDeleteResult(boolean success) {
                                                if (success) {
                                                    // After a successful deletion, the entry stays in
                                                    // the map as READY but no longer cached.
                                                    cacheMap.setCached(filename, false);
                                                    cacheMap.setItemStatus(filename, CacheItem.CacheItemState.READY);

                                                    broadcastDeleted(filename, fullPath);
                                                } else {
                                                    broadcastErrorMessage(filename,
                                                            getString(R.string.unable_to_delete_file,
                                                                    fullPath));
                                                }
                                            }
                                        });
                                deleteTask.execute(new String[]{fullPath});
                            } else {
                                cacheMap.setCached(filename, false);
                                cacheMap.setItemStatus(filename, CacheItem.CacheItemState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Handles FileDownloader replies. Each reply is applied to the current map when it carries the
     * current cache's filename, or when the current map already holds its URL. DOWNLOADED,
     * CANCELLED and ERROR each end a download, and lower activeDownloads only for an active one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while cache "a" was current, with the service now on
            // "b", gives isForCurrent false. The reply is then handled locally only if map "b"
            // also has the URL.
            boolean isForCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH");

                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Tracking the URL here makes its later terminal reply count as active.
                        addPendingUrl(fromUri);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // This is a separate if, not an else-if, but the action names are distinct, so only
            // one branch of the chain below runs for any broadcast.
            if("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isForCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH");

                        // The item is marked cached before its status changes, so listeners
                        // reacting to DOWNLOADED already see it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is swallowed, so an autoplay target that is no
                        // longer valid does not stop the rest of the bookkeeping.
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // active must be read before the URL is removed from pendingUrls, because
                        // isPending would be false afterward.
                        boolean active = isForCurrent || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (active) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the block above handled the URL, so a file that
                    // belongs to another cache is also recorded in that cache's saved file.
                    if(isForCurrent == false) {

                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH");

                        // All three values must be non-empty. Otherwise the updater is not
                        // started, and the download is not recorded in the other cache.
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                           fromUri != null && !fromUri.isEmpty() &&
                           toPath != null && !toPath.isEmpty()) {

                            Intent updateIntent = new Intent("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, such as the autoplay ones, and
                                // then sets the cache name, key and path explicitly under the
                                // updater's extra names.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.MiraLor.coldplay.allsongsoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.MiraLor.coldplay.allsongsoffline.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.TO_PATH");
                        String filename = "";
                        if (filePath != null) {
                            filename = filePath;

                            // Keeps the part after the last slash, falling back to a backslash.
                            // For example, "/files/audio_cache/song.mp3" becomes "song.mp3". A
                            // path with neither separator is kept whole.
                            int position = filename.lastIndexOf('/');
                            if (position < 0) {
                                position = filename.lastIndexOf('\\');
                            }
                            if (position >= 0) {
                                filename = filename.substring(position + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Posting with the foreground id updates the foreground notification in
                        // place, without touching activeDownloads.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            } else if("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        // The status is always set to CANCELLED. The pending set and the counter
                        // change only for an active download.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemState.CANCELLED);

                        boolean active = isForCurrent || isPending(fromUri);

                        if (active) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemState.ERROR);

                        String message = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the URL. Without one, the generic
                        // error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILE", fromUri);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        boolean active = isForCurrent || isPending(fromUri);

                        if (active) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a saver reply only when it names the save that is pending, so stale replies for
     * other names are ignored. Each outcome clears the pending name and then loads any queued
     * file, which keeps a load from starting during a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveFilename)) {

                    // Records when the confirmed save started. Later changes compare against this
                    // value in isChangedSinceSave.
                    lastSaveTime = pendingSaveTime;

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.MiraLor.coldplay.allsongsoffline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the pending name first lets the queued load, or a later save of the
                    // same file, go ahead.
                    pendingSaveFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {

                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }

            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);

                    pendingSaveFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {

                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();

                    pendingSaveFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {

                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader replies. A normal LOADED reply is used only when it names currentFilename,
     * and then switches to the registered map, merging in the current entries. A merge-and-delete
     * reply instead folds another file's map into this cache and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                if(filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.MERGE_AND_DELETE", false);

                    boolean done = false;

                    if(mergeAndDelete) {

                        // Merging the current file into itself is skipped. The merge also needs
                        // the loader to have registered a map under that name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {

                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {

                                    // The current entries are merged into the loaded map, and the
                                    // loaded map then becomes current. It is registered under
                                    // currentFilename, not under the name of the file it came
                                    // from.
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFilename, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The source file is deleted only if it exists
                                // there.
                                File file = getFileStreamPath(filename);
                                final String fullPath = file.getAbsolutePath();
                                if (file.exists()) {

                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public final void onDeleteResult(boolean success) {
                                                    // the result of deleting the merged file is ignored
                                                }
                                            });
                                    deleteTask.execute(new String[]{fullPath});
                                }

                                // The merged file is flagged as not found and dropped from the
                                // registry, so its name no longer maps to the adopted map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                done = true;
                            }
                        }

                    } else {
                        if (filename.equals(currentFilename)) {

                            switchToCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            done = true;
                        }
                    }

                    if(done) {
                        // Stamping a change here makes the next save-if-changed write out the
                        // merged or loaded contents.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // After a merge, loadingFilename is left unchanged, because that reply was
                        // not for the load it tracks.
                        if (!mergeAndDelete) {
                            loadingFilename = "";
                        }
                    }
                }

            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.MERGE_AND_DELETE", false);

                // A merge source that is missing is only flagged, and sends no error. For a normal
                // load, only a reply naming the load in progress raises the error.
                if(mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped. A normal load error is reported only for
                // the file that is loading.
                if(!mergeAndDelete) {

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which are for downloads recorded in another cache file.
     * Only a URL still in pendingUrls lowers activeDownloads. A SAVED reply broadcasts DOWNLOADED
     * either way, while CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.PATH");

                    // Autoplay runs on a SAVED reply whether or not the URL is still pending here.
                    // A cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.MiraLor.coldplay.allsongsoffline.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean active = isPending(fromUri);

                    if (active) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Within the active branch, DOWNLOADED is broadcast before the counter
                        // drops, so listeners hear about it before a possible save and
                        // stopForeground.
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {

                    // A cancelled update changes only the pending set and counter, and sends no
                    // broadcast.
                    boolean active = isPending(fromUri);

                    if (active) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }

                    }
                }
            } else if("com.MiraLor.coldplay.allsongsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.MiraLor.coldplay.allsongsoffline.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {

                    // An update error is handled in the same way: only an active download lowers
                    // the counter.
                    boolean active = isPending(fromUri);

                    if (active) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
