/*
 * Robolectric tests of the playlist manager IntentService. They cover saving and loading a
 * playlist file, and refusing missing, malformed, unnamed or stale files. They also cover
 * expanding the current playlist from string-array resources, errors when an action lacks its
 * inputs, cancelling, and the status helpers that read the manager's preferences. Each test runs
 * the handler directly on an intent and reads the local broadcasts it sends.
 */
package com.MiraLor.coldplay.allsongsoffline;

import static com.MiraLor.coldplay.allsongsoffline.Audioplayer_1594567051_b945faefe7_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        broadcasts = Broadcasts.listen(PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR);
        // The current playlist and AudioService.playlist are static and outlive a test, so both
        // are reset to null before each one.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /**
     * Builds a one-track playlist with every metadata field set, so load and expand can be checked
     * to keep each field.
     */
    private static Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander("pl-1", "Greatest");
        expander.artist = "The Band";
        expander.artwork = "cover.png";
        expander.album = "Live";
        expander.genre = "Rock";
        // addTracks takes parallel arrays of files, titles, descriptions and track types, one
        // element per track.
        return expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"},
                new String[]{"audio"}).build();
    }

    private static Intent intent(String action) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(),
                Audioplayer_1594567051_b945faefe7_PlaylistManager.class);
    }

    /**
     * Creates the service and passes one intent through its handler synchronously.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1594567051_b945faefe7_PlaylistManager.class, intent)
                .create().handleIntent();
    }

    private Intent lastError() {
        return broadcasts.last(ERROR);
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        Playlist saved = playlist();
        setCurrentPlaylist(saved);
        handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
        assertEquals("list.json", broadcasts.last(PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        setCurrentPlaylist(null);
        handle(createLoadIntent(app, "list.json"));

        Intent loaded = broadcasts.last(PLAYLIST_LOADED);
        assertEquals("list.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        // Loading sets both current-playlist slots to the same object and writes FRESH as the load
        // status.
        assertSame(current, AudioService.playlist);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.artist, saved.artwork, saved.album, saved.genre),
                Arrays.asList(current.id, current.name, current.artist, current.artwork, current.album, current.genre));
        Playlist.Track track = current.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "first", "audio"),
                Arrays.asList(track.file, track.title, track.description, track.trackType));
        assertEquals(PlaylistStatus.FRESH, loadStatus(app));
    }

    @Test
    public void loadReportsAMissingFileAFileThatIsNotAPlaylistAndNoName() throws Exception {
        handle(createLoadIntent(app, "missing.json"));
        // A missing file is not an error: it yields PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.last(PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        try (FileOutputStream out = app.openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        broadcasts.received.clear();
        // A file that is not a playlist also ends in PLAYLIST_NOT_LOADED alone, with no ERROR, and
        // leaves the current playlist null.
        handle(createLoadIntent(app, "notes.txt"));
        assertEquals(Arrays.asList(PLAYLIST_NOT_LOADED), broadcasts.actions());
        assertNull(getCurrentPlaylist());

        // An empty filename gives an ERROR broadcast with status ERROR_LOADING.
        handle(createLoadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), lastError().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadRefusesAFileOlderThanTheMaxAge() throws Exception {
        setCurrentPlaylist(playlist());
        handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
        // Sleeping 30 ms makes the saved file older than the 10 ms limit given below.
        Thread.sleep(30);

        // The max-age extra is a long in milliseconds; a file older than it yields
        // PLAYLIST_NOT_LOADED with status STALE.
        handle(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "list.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.last(PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // Without the extra the limit is one day.
        handle(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "list.json"));
        assertEquals("pl-1", broadcasts.last(PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        Playlist source = playlist();
        setCurrentPlaylist(source);

        // The four resource ids name parallel string arrays; with saving requested, the expanded
        // playlist is then written to expanded.json.
        handle(intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.json"));

        // The saved broadcast follows the expanded one, so saving runs after expanding within the
        // same intent.
        assertEquals(Arrays.asList(PLAYLIST_EXPANDED, PLAYLIST_SAVED), broadcasts.actions());
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Expanding keeps the current playlist's id and metadata and takes its tracks from the
        // arrays, in array order.
        assertEquals(Arrays.asList(source.id, source.name, source.artist, source.artwork, source.album, source.genre),
                Arrays.asList(expanded.id, expanded.name, expanded.artist, expanded.artwork, expanded.album, expanded.genre));
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[2], expanded.tracks.get(2).file);
    }

    @Test
    public void expandAndSaveWithoutWhatTheyNeedReportErrors() {
        // Expanding with no current playlist and no resource ids reports ERROR_EXPANDING.
        handle(intent(ACTION_EXPAND));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), lastError().getStringExtra(EXTRA_STATUS));

        // Saving with no current playlist gives ERROR_SAVING, and so does saving without a
        // filename, which is then the only broadcast.
        handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), lastError().getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(playlist());
        broadcasts.received.clear();
        handle(intent(ACTION_SAVE));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), lastError().getStringExtra(EXTRA_STATUS));
        assertEquals(1, broadcasts.actions().size());
    }

    @Test
    public void cancelStopsTheServiceAndLaterLoadsAndExpansions() {
        IntentServiceController<Audioplayer_1594567051_b945faefe7_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1594567051_b945faefe7_PlaylistManager.class).create();
        Audioplayer_1594567051_b945faefe7_PlaylistManager service = controller.get();
        setCurrentPlaylist(playlist());

        // Cancel arrives through onStartCommand and stops the service.
        service.onStartCommand(intent(ACTION_CANCEL), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // After the cancel, loads and expansions end in ERROR broadcasts with CANCELLED_LOADING or
        // CANCELLED_EXPANDING; a cancelled expansion still names the current playlist's id.
        service.onHandleIntent(createLoadIntent(app, "list.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), lastError().getStringExtra(EXTRA_STATUS));
        broadcasts.received.clear();
        service.onHandleIntent(intent(ACTION_EXPAND));
        // Called only to idle the looper, so the cancelled broadcast is in received before it is
        // read by index.
        broadcasts.actions();
        Intent cancelled = broadcasts.received.get(0);
        assertEquals(ERROR, cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), cancelled.getStringExtra(EXTRA_STATUS));
        assertEquals("pl-1", cancelled.getStringExtra(EXTRA_PLAYLIST_ID));
    }

    @Test
    public void statusQueriesAnswerFromTheLastWrittenStatus() {
        // With nothing written, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, loadStatus(app));

        String[] written = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row holds isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the status
        // at the same index; EXPANDING gives true for all three, SAVED for none.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < written.length; ++i) {
            // Writes the raw status name under STATUS in the manager's preferences, where the
            // status helpers read it.
            app.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", written[i]).commit();
            assertEquals(PlaylistStatus.valueOf(written[i]), loadStatus(app));
            assertEquals(expected[i][0], isExpanding(app));
            assertEquals(expected[i][1], isLoadingOrExpanding(app));
            assertEquals(expected[i][2], isSavingOrExpanding(app));
        }
        assertFalse(isExpanding(app));
    }
}
