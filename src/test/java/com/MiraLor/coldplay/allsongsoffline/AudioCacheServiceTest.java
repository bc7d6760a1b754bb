/*
 * Robolectric tests of AudioCacheService as a bound client sees it: item status changes and their
 * broadcasts, queries on the current map, deleting cached files, eviction past capacity and a
 * failed deletion. Each test listens on a fresh LocalBroadcastManager before binding a new service
 * through Host, so every broadcast the service sends is caught. The broadcast and extra names are
 * spelled out as strings, and the worker tests reuse them.
 */
package com.MiraLor.coldplay.allsongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix of the app's action, broadcast and extra names; an extra is read as EXTRA plus
     * its name, such as FILE or TO_PATH.
     */
    static final String PREFIX = "com.MiraLor.coldplay.allsongsoffline.";
    static final String STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
    static final String DELETED = PREFIX + "AudioCache.broadcast.DELETED";
    static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    static final String EXTRA = PREFIX + "extra.";

    private Broadcasts broadcasts;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        broadcasts = Broadcasts.listen(STATUS_CHANGE, DELETED, ERROR);
        cache = Host.bindAudioCache();
    }

    /**
     * Creates a real empty file at the map's generated path for the key, records it as the key's
     * path and pins the key, so there is something on disk to delete.
     */
    private File cachedFile(String key) throws Exception {
        File file = new File(cache.cacheMap.generatePath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.cacheMap.setPath(key, file.getPath());
        cache.setPinned(key, true);
        return file;
    }

    @Test
    public void statusChangesChangeTheItemAndAreBroadcast() {
        cache.setItemStatus("song", CacheItem.CacheItemState.QUEUED);
        cache.setItemStatusWithProgress("song", 40, CacheItem.CacheItemState.DOWNLOADING);
        cache.setProgress("song", 70);

        CacheItem item = cache.getItem("song");
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, item.state);
        assertEquals(70, item.progress);
        // Three changes yield only two status broadcasts, so one of these calls changes the item
        // without broadcasting; the item ends with state DOWNLOADING and progress 70.
        assertEquals(Arrays.asList(STATUS_CHANGE, STATUS_CHANGE), broadcasts.actions());
        Intent last = broadcasts.last(STATUS_CHANGE);
        assertEquals("song", last.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", last.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void queriesAnswerFromTheCurrentMap() {
        assertFalse(cache.hasItem("song"));
        // An unknown key still yields an item, in READY state, and an empty cached path, while
        // hasItem stays false.
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem("song").state);
        assertEquals("", cache.getCachedPath("song"));

        cache.setPinned("song", true);
        cache.cacheMap.setPath("song", "/music/song.mp3");

        assertTrue(cache.hasItem("song"));
        assertTrue(cache.isCached("song"));
        assertEquals("/music/song.mp3", cache.getCachedPath("song"));
        // The partial path is the cached path plus .part, and generated paths sit in audio_cache
        // under the app's files directory.
        assertEquals("/music/song.mp3.part", cache.getPartialPath("song"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache").getPath(),
                cache.getCacheDirectory());
        assertTrue(cache.cacheMap.generatePath("song").startsWith(cache.getCacheDirectory() + File.separator));
    }

    @Test
    public void deleteCachedDeletesTheFileOnlyWhenOnline() throws Exception {
        File file = cachedFile("song");
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network deleteCached returns false and leaves the file; the saved network
        // info is put back for the second call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.deleteCached("song"));
        assertTrue(file.exists());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(cache.deleteCached("song"));
        Intent deleted = broadcasts.last(DELETED);
        assertEquals("song", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached("song"));
    }

    @Test
    public void theDeleteActionDeletesACachedFile() throws Exception {
        File file = cachedFile("song");

        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", "song"), 0, 1);

        assertEquals(file.getPath(), broadcasts.last(DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void aMapPastItsCapacityDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        File oldest = cachedFile("oldest");
        // Pinning defaultCacheSize minus one more keys fills the map to its capacity with oldest
        // still there; the next pin evicts oldest, deleting its file and broadcasting DELETED with
        // its path.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); ++i) {
            cache.setPinned("song" + i, true);
        }
        assertTrue(oldest.exists());

        cache.setPinned("one too many", true);

        assertFalse(cache.hasItem("oldest"));
        assertFalse(oldest.exists());
        assertEquals(oldest.getPath(), broadcasts.last(DELETED).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFailedDeletionIsAnErrorWithItsMessage() throws Exception {
        // The cached file is replaced by a non-empty directory at the same path, so deleting it
        // fails.
        File folder = cachedFile("song");
        folder.delete();
        new File(folder, "inside").mkdirs();
        // A one-entry map sharing the service's delete listener takes song by merge; adding newer
        // evicts song, and the failed deletion must come back as an ERROR with the
        // unable_to_delete_file message and no DELETED broadcast.
        AudioCacheMap map = new AudioCacheMap(1, cache.cacheMap.deleteListener);
        map.merge(cache.cacheMap);

        map.setCached("newer", true);

        Intent error = broadcasts.last(ERROR);
        assertEquals("song", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
        assertNull(broadcasts.last(DELETED));
    }
}
