/*
 * Tests AudioCacheMap's merge and its least-recently-used eviction, building each map with a
 * delete listener that records in a shared list the keys it is called with.
 */
package com.MiraLor.coldplay.allsongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();

    private AudioCacheMap map(int capacity) {
        return new AudioCacheMap(capacity, (key, path, success) -> deleted.add(key));
    }

    @Test
    public void mergeAddsOnlyTheEntriesThisMapLacks() {
        AudioCacheMap mine = map(10);
        mine.setPath("shared", "/mine.mp3");
        AudioCacheMap other = map(10);
        other.setPath("shared", "/other.mp3");
        other.setPath("new", "/new.mp3");
        other.setCached("new", true);

        // Merge keeps this map's own path for a key both maps hold, and copies over only the keys
        // the other map has alone.
        mine.merge(other);

        assertEquals("/mine.mp3", mine.getCachedPath("shared"));
        assertEquals("/new.mp3", mine.getCachedPath("new"));
        assertTrue(mine.isCached("new"));
        // Changing the other map afterwards must not reach this map, so merged entries keep their
        // own state.
        other.setCached("new", false);
        assertTrue(mine.isCached("new"));
    }

    @Test
    public void theLeastRecentlyUsedEntryGoesFirst() {
        AudioCacheMap map = map(2);
        map.setCached("a", true);
        map.setCached("b", true);
        // Reading a marks it as used, so with capacity 2 adding c evicts b, the least recently
        // used, and keeps a.
        map.getItem("a");

        map.setCached("c", true);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("c"));
    }
}
