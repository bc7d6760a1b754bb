/*
 * End-to-end Robolectric tests of the audio cache's worker services against a local HTTP server.
 * They cover a song download into the cache, an HTML answer, saving and reloading a cache file, a
 * missing cache file, and a download that ends after the service has switched cache files. The
 * service only queues its workers, so each test runs them one at a time with Host.runNext, in the
 * order the service started them. Results are read from local broadcasts and the service's
 * queries.
 */
package com.MiraLor.coldplay.allsongsoffline;

import static com.MiraLor.coldplay.allsongsoffline.AudioCacheServiceTest.ERROR;
import static com.MiraLor.coldplay.allsongsoffline.AudioCacheServiceTest.EXTRA;
import static com.MiraLor.coldplay.allsongsoffline.AudioCacheServiceTest.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    /**
     * A 100,000-byte body, filled with sevens in setUp, is served as the mp3 so the downloaded
     * file can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Broadcasts broadcasts;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        // The login path answers 200 with an HTML content type, which the download is expected to
        // treat as an error rather than a song.
        server.createContext("/login", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        broadcasts = Broadcasts.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "SAVED", CACHE + "LOADED", ERROR);
        cache = Host.bindAudioCache();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadCachesTheFileShowsProgressAndSavesTheCurrentCacheFile() throws Exception {
        // Switching cache files starts an AudioCacheLoader, which must be run first because
        // runNext takes started services in order.
        cache.switchToCache("downloads.cache", false);
        Host.runNext(AudioCacheLoader.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the download notification each time a progress broadcast arrives, so the last
        // one can be checked for the full byte count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // Drops the broadcasts from loading, so the action list starts with the download.
        broadcasts.received.clear();

        String song = url("/song.mp3");
        assertTrue(cache.download(song, false, false, null));
        Host.runNext(FileDownloader.class);

        assertEquals(Arrays.asList(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED"), broadcasts.actions());
        Intent downloaded = broadcasts.last(CACHE + "DOWNLOADED");
        assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(song));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(song).state);
        // The last progress notification reports all 100,000 bytes; once done, the service has
        // left the foreground and the notification is gone.
        assertEquals(SONG.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // The finished download starts an AudioCacheSaver that writes the current cache file,
        // downloads.cache.
        Host.runNext(AudioCacheSaver.class);
        assertEquals("downloads.cache", broadcasts.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Downloading the cached song again still returns true and broadcasts ALREADY_IN_CACHE
        // with the existing path.
        assertTrue(cache.download(song, false, false, null));
        assertEquals(file.getPath(), broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndOfflineNothingStarts() {
        String page = url("/login");
        assertTrue(cache.download(page, false, false, null));
        Host.runNext(FileDownloader.class);

        // After the HTML answer the item is in ERROR, and neither the final file nor its .part
        // file is left on disk.
        assertNotNull(broadcasts.last(ERROR));
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getCachedPath(page)).exists());
        assertFalse(new File(cache.getPartialPath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, download returns false, no service is started and the service stays out of the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/song.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aSavedCacheFileLoadsBackIntoANewService() {
        cache.switchToCache("saved.cache", false);
        Host.runNext(AudioCacheLoader.class);
        cache.setPinned("song", true);
        // The SAVE_CACHE action names the file to write in the FILENAME extra.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 1);
        Host.runNext(AudioCacheSaver.class);
        assertEquals("saved.cache", broadcasts.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: only the file remains.
        AudioCacheService.putCacheMap("saved.cache", null);
        // With the static map for saved.cache cleared, the new service can get song back only by
        // loading the file.
        AudioCacheService another = Host.bindAudioCache();
        another.switchToCache("saved.cache", false);
        // Pinned before the loader runs, meanwhile is still cached after the load, so loading
        // keeps entries that were added while it was pending.
        another.setPinned("meanwhile", true);
        assertFalse(another.isCached("song"));
        Host.runNext(AudioCacheLoader.class);

        assertEquals("saved.cache", broadcasts.last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(another.isCached("song"));
        assertTrue(another.isCached("meanwhile"));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() {
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 1);
        Host.runNext(AudioCacheLoader.class);

        // A missing cache file yields an ERROR broadcast and nothing else, not LOADED.
        assertEquals(Arrays.asList(ERROR), broadcasts.actions());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        cache.switchToCache("first.cache", false);
        Host.runNext(AudioCacheLoader.class);
        String song = url("/song.mp3");
        // The autoplay extra carries a PendingIntent for a PLAY broadcast, which is expected to be
        // sent once the download ends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // Switching before the download runs means the finished download belongs to first.cache,
        // not to the now-current second.cache.
        cache.switchToCache("second.cache", false);

        Host.runNext(FileDownloader.class);
        // The loader started by the switch runs next, then an AudioCacheUpdater that records the
        // download in first.cache's saved file.
        Host.runNext(AudioCacheLoader.class);
        Host.runNext(AudioCacheUpdater.class);

        assertEquals(song, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The current map lacks the song, while loading first.cache from disk shows it cached.
        assertFalse(cache.hasItem(song));
        assertTrue(AudioCacheMap.load(app, "first.cache").isCached(song));
    }
}
