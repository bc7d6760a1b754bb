package com.MiraLor.coldplay.allsongsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Map from a track's URL (the key) to its cache item, bounded by a capacity: past it, the least
 * recently used entry is dropped and its file deleted. Its file form is JSON, oldest entry first.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared placeholder for no map; nothing is written to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the cached files, in the app's own storage. AudioCacheService sets it when it
     * starts.
     */
    static String directory = "";

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: each get or put moves the entry to the end, so the eldest is the least
        // recently used. getItem, isCached and getCachedPath refresh recency; hasItem does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The size passes capacity by one only inside a put. With capacity 2, adding a
                // third key evicts the one touched longest ago.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // The entry leaves the map even when its file cannot be deleted; the listener
                // hears only of files that existed.
                File file = new File(eldest.getValue().path);
                FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                if (file.exists()) {
                    boolean success = file.delete();
                    if (listener != null) {
                        // This runs inside put, which the map's own methods call while holding its
                        // lock.
                        listener.onFileDeleted(eldest.getKey(), eldest.getValue().path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Where a download in progress writes the file that ends at path.
     */
    static String partialPath(String path) {
        // A path with no file has no partial path. For example, "/d/abc" gives "/d/abc.part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * The item for key, added if the map lacks it.
     */
    private CacheItem item(String key) {
        // Callers hold the lock. Adding an item may evict the eldest one and delete its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheItemState state) {
        // The volatile field is read once, so the listener checked is the one called.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // Notified outside the lock, so a listener that calls back into this map cannot block on
        // it.
        statusChanged(key, state);
    }

    public void setItemStatusWithProgress(String key, int progress, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        statusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives a fresh item each call; changing it does not change the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The item's path, whether or not it is cached yet; empty for an unknown key.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getPartialPath(String key) {
        return partialPath(getCachedPath(key));
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A new file path in the directory for key.
     */
    public String generatePath(String key) {
        // The random part keeps names distinct for keys with one hash and for repeated downloads
        // of one key. A key whose hash is 31 gives "1f-" followed by a UUID.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + UUID.randomUUID()).getPath();
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so two maps merging into each other never hold both locks.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries already here win. Field values are copied, not the item, and each added
                // entry may evict the eldest and delete its file.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = item(entry.getKey());
                    item.path = entry.getValue().path;
                    item.cached = entry.getValue().cached;
                    item.state = entry.getValue().state;
                    item.progress = entry.getValue().progress;
                }
            }
        }
    }

    /**
     * Writes the map to a file in the app's private storage.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // Iteration follows access order, so the file lists the oldest entry first and
                // load rebuilds the same order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("cached", item.cached).put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map from a file in the app's private storage.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file is not a cache map
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // The capacity comes from the current default, not the file. Entries past it are evicted
        // while loading, oldest first, and their files deleted with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown state name, which is why
                // it is caught below.
                item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
