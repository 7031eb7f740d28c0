/*
 * Drives AudioCacheService end to end under Robolectric. Each test binds the service, calls it
 * through the binder as an AudioCacheApi, and starts it with intents built from the same action
 * and extra names a client uses. A local HTTP server serves a fixed body, and the request path
 * picks its behaviour: /slow streams slowly, /missing answers 404, and a .html path answers
 * text/html. The broadcasts named in setUp collect in events, and assertions read those broadcasts
 * and the files on disk after waiting with Host.await.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * The audio cache as the program joins it: AudioCacheService bound and started, its helper
 * services run by Host, files fetched from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These strings must equal the service's own names, because the tests reach it only through
     * intents, extras and broadcasts.
     */
    private static final String PREFIX = "com.example.berbeza_kasta.kalia_siska.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * Every normal reply sends exactly these 20000 bytes, and downloaded files are compared
     * against them byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheApi api;
    private List<Intent> events;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The registry is static, so each name the tests use is registered again with no map;
        // otherwise a map from one test would carry into the next.
        for (final String name : new String[] {"a.cache", "b.cache", "old.cache"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port, which url reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 makes this server send a chunked body, so a /slow reply has no
            // Content-Length. Every other reply declares 20000 bytes, and /missing gets status 404
            // while still sending the body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A /slow reply writes 100 copies with a 100 ms pause after each, about ten
                // seconds in all, which gives a test time to cancel mid-transfer.
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(AUDIO);
                    out.flush();
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        server.start();
        // Recording begins before the service is bound, so broadcasts it sends while starting are
        // recorded too.
        events = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
        Host.bind(AudioCacheService.class);
        // BIND_AUTO_CREATE creates the service when needed, and the callback keeps the service
        // object from the ServiceBinder as api.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                api = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so every test starts only after the callback has set
        // api.
        Host.await(() -> api != null);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges such as a slow
        // transfer.
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a start intent from the service's action and extra prefixes; for example,
     * start("DELETE", "FROM_URI", u) sends the DELETE action with FROM_URI set to u.
     */
    private void start(final String action, final String extra, final String value) {
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    /** The last broadcast of this name, or null. */
    private Intent last(final String name) {
        // Scans from newest to oldest, so a broadcast sent several times yields its latest copy.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals(BROADCAST + name)) {
                return events.get(i);
            }
        }
        return null;
    }

    private Intent await(final String name) {
        // Any matching broadcast already in events satisfies the wait, so callers clear events
        // first when an earlier broadcast of the same name would count.
        Host.await(() -> last(name) != null);
        return last(name);
    }

    private void cache(final String url) {
        // True means the request was accepted. The transfer then runs on its own, and this method
        // returns only once a DOWNLOADED broadcast names this URL.
        assertTrue(api.download(url));
        assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // Clearing events stops this download's broadcasts from satisfying later waits in the same
        // test.
        events.clear();
    }

    @Test
    public void itemSetThroughTheBinderReadsBackAndEachStatusChangeIsBroadcast() {
        api.setItemState("k", CacheItem.Status.QUEUED);
        api.setItemProgress("k", 40, CacheItem.Status.DOWNLOADING);
        api.setItemProgress("k", 60, CacheItem.Status.DOWNLOADING);
        api.setItemSize("k", 100);
        api.setItemFlag("k", true);
        // Only the first two calls change the status, to QUEUED and then to DOWNLOADING, so
        // exactly two STATUS_CHANGE broadcasts are expected. The second progress call, the size
        // and the flag send none.
        Host.await(() -> events.size() == 2);
        assertEquals("QUEUED", events.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", events.get(1).getStringExtra(EXTRA + "STATUS"));
        // The changed item's key travels in the FILE extra.
        assertEquals("k", events.get(1).getStringExtra(EXTRA + "FILE"));
        final CacheItem item = api.getItem("k");
        assertEquals(60, item.progress);
        assertEquals(100, item.size);
        // setItemFlag made k cached, while an unknown key is neither present nor cached.
        assertTrue(api.hasItem("k") && api.isCached("k"));
        assertFalse(api.hasItem("other") || api.isCached("other"));

        cache(url("/a.mp3"));
        final String fileName = api.getItemFileName(url("/a.mp3"));
        // An item's path is its file name resolved inside the cache directory.
        assertEquals(new File(api.getCacheDirectory(), fileName).getPath(), api.getItemPath(url("/a.mp3")));
    }

    @Test
    public void downloadFetchesEachUrlAutoplaysAndSavesTheMapWhenTheLastEnds() throws IOException {
        // Makes a.cache the current file, so the map saved at the end can be read back from it.
        api.switchCurrentFile("a.cache");
        // Only the first download carries AUTOPLAY and the PendingIntent, so exactly one autoplay
        // broadcast is expected.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        start("DOWNLOAD", "FROM_URI", url("/b.mp3"));
        // The map is expected to be saved once both downloads have finished, so SAVED marks the
        // end of the test's work.
        Host.await(() -> last("SAVED") != null);
        for (final String url : new String[] {url("/a.mp3"), url("/b.mp3")}) {
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getItemPath(url)).toPath()));
            assertTrue(api.isCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
        }
        // shadowOf(app) lists broadcasts sent through the application context, which is where the
        // PendingIntent's broadcast is recorded.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "autoplay".equals(i.getAction())).count());
        assertEquals("a.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading a.cache from disk shows the saved map includes the second URL as well.
        assertTrue(AudioCacheMap.load(app, "a.cache").isCached(url("/b.mp3")));
    }

    @Test
    public void cachedItemIsServedFromItsFileAndFetchedAgainWhenTheFileIsGone() {
        cache(url("/a.mp3"));
        // A request for a URL already cached still returns true, but it broadcasts
        // ALREADY_IN_CACHE with the file's path and leaves the item READY instead of downloading.
        assertTrue(api.download(url("/a.mp3")));
        assertEquals(api.getItemPath(url("/a.mp3")), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, api.getItem(url("/a.mp3")).status);
        // An empty URL is refused.
        assertFalse(api.download(""));
        // Neither request queued a download, so the foreground that the first download ended stays ended.
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());

        // Once the file is deleted, the same URL is downloaded again even though its item still
        // exists.
        new File(api.getItemPath(url("/a.mp3"))).delete();
        cache(url("/a.mp3"));
        assertTrue(new File(api.getItemPath(url("/a.mp3"))).exists());
    }

    @Test
    public void cancelDuringASlowTransferEndsCancelledWithNoFile() {
        final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertTrue(api.download(url("/slow.mp3")));
        // Waits until the download notification shows some progress, which proves bytes are
        // arriving before the cancel is sent.
        Host.await(() -> {
            final Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        api.cancelDownload(url("/slow.mp3"));
        // The cancel takes effect asynchronously, so the status is polled until it turns
        // CANCELLED.
        Host.await(() -> api.getItem(url("/slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(api.isCached(url("/slow.mp3")));
        // No file exists at the item's path, because the partial data was discarded rather than
        // moved into place.
        assertFalse(new File(api.getItemPath(url("/slow.mp3"))).exists());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheDownloadersMessage() {
        assertTrue(api.download(url("/missing.mp3")));
        assertEquals(url("/missing.mp3"), await("ERROR").getStringExtra(EXTRA + "FILE"));
        // The ERROR_MESSAGE extra carries the downloader's message, which for a 404 contains the
        // status code.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(url("/missing.mp3")).status);
        events.clear();
        assertTrue(api.download(url("/page.html")));
        // A text/html reply is refused by its type before any body is saved, so no file appears at
        // its path.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(api.getItemPath(url("/page.html"))).exists());
    }

    /** NetworkUtils with the network switched off by a test. */
    @Implements(NetworkUtils.class)
    public static class ShadowNetworkUtils {
        static boolean offline;

        @Implementation
        protected static boolean isAvailable() {
            return !offline;
        }
    }

    @Test
    @Config(shadows = ShadowNetworkUtils.class)
    public void deleteRemovesTheCachedFileAndAGoneFileOnlyClearsTheFlag() {
        cache(url("/a.mp3"));
        // Deleting needs no network.
        ShadowNetworkUtils.offline = true;
        final String path = api.getItemPath(url("/a.mp3"));
        start("DELETE", "FROM_URI", url("/a.mp3"));
        // DELETED carries the removed file's path, and afterwards neither the file nor the cached
        // flag remains.
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || api.isCached(url("/a.mp3")));

        // The flag is set again for a key whose file is already gone. deleteItem then returns true
        // and clears the flag, but sends no DELETED.
        api.setItemFlag(url("/a.mp3"), true);
        events.clear();
        assertTrue(api.deleteItem(url("/a.mp3")));
        Host.await(() -> true);
        assertFalse(api.isCached(url("/a.mp3")));
        assertNull(last("DELETED"));
    }

    @Test
    public void itemPushedOutOfAFullMapHasItsFileDeleted() {
        cache(url("/a.mp3"));
        final String path = api.getItemPath(url("/a.mp3"));
        // Adding getDefaultCacheSize new keys after the downloaded one overfills the map, so the
        // first item is pushed out and its file is deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemSize("k" + i, i);
        }
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || api.hasItem(url("/a.mp3")));
    }

    @Test
    public void savedMapLoadsBackIntoAClearedRegistryAndAMissingFileGivesError() {
        api.switchCurrentFile("a.cache");
        api.setItemState("k", CacheItem.Status.DOWNLOADED);
        api.setItemFlag("k", true);
        start("SAVE_CACHE", "FILENAME", "");
        // The SAVED broadcast names a.cache, the current file.
        assertEquals("a.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        events.clear();
        // Switching away saves a.cache and starts b.cache with an empty map; the await then waits
        // for that save.
        api.switchCurrentFile("b.cache");
        assertFalse(api.hasItem("k"));
        await("SAVED");
        // With the registry entry cleared, switching back makes the service read a.cache from
        // disk, which it reports as LOADED.
        AudioCacheService.registerCache("a.cache", null);
        events.clear();
        api.switchCurrentFile("a.cache");
        assertEquals("a.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isCached("k"));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("k").status);

        events.clear();
        // Loading a file that was never saved ends in ERROR.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        assertNotNull(await("ERROR"));
    }

    @Test
    public void switchSavesTheOldFileAndTakesTheNewOnesMap() throws IOException {
        api.switchCurrentFile("a.cache");
        api.setItemFlag("k1", true);
        api.switchCurrentFile("b.cache");
        // The switch saves a.cache in the background, so the test waits for the file to appear
        // before reading it.
        Host.await(() -> app.getFileStreamPath("a.cache").exists());
        assertTrue(AudioCacheMap.load(app, "a.cache").isCached("k1"));
        assertFalse(api.hasItem("k1"));
        api.setItemFlag("k2", true);
        // Switching back restores k1 and drops k2, which belongs to b.cache.
        api.switchCurrentFile("a.cache");
        assertTrue(api.isCached("k1"));
        assertFalse(api.hasItem("k2"));
    }

    @Test
    public void requestLoadMergesAnOlderFileOnceAndDeletesIt() {
        api.switchCurrentFile("old.cache");
        api.setItemFlag("old", true);
        api.switchCurrentFile("b.cache");
        await("SAVED");
        AudioCacheService.registerCache("old.cache", null);
        api.setItemFlag("new", true);
        events.clear();
        // requestLoad merges the items saved in old.cache into the current map, keeping both keys,
        // and the file is then deleted.
        api.requestLoad("old.cache");
        assertEquals("old.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isCached("old") && api.isCached("new"));
        Host.await(() -> !app.getFileStreamPath("old.cache").exists());

        api.requestLoad("old.cache");
        // A second request finds no file, so no helper service is started.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInTheFileItStartedIn() throws IOException {
        api.switchCurrentFile("a.cache");
        assertTrue(api.download(url("/a.mp3")));
        // The download starts while a.cache is current and ends after the switch to b.cache.
        api.switchCurrentFile("b.cache");
        assertEquals(url("/a.mp3"), await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(api.hasItem(url("/a.mp3")));
        // The finished download is recorded in the saved a.cache map, not in the current b.cache
        // map.
        final AudioCacheMap saved = AudioCacheMap.load(app, "a.cache");
        assertTrue(saved.isCached(url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url("/a.mp3")));
    }
}
