/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts an in-process HTTP
 * server that answers every path with the same eight bytes, starts the service with its START
 * intent through Host, then sends download, delete, save, load, switch and merge requests as
 * intents or direct calls. Host.runServices delivers the started intents and idles the worker
 * loopers, so each request has finished before assertions read cache items, files on disk and the
 * local broadcasts gathered by Host.listen. Paths under /slow block halfway until the slowAnswer
 * latch opens, which lets a cancel arrive while a download is still streaming.
 */
package com.nordeto.abbamusiclife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache's jobs, through the service's own intents and calls, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * ACTION, BROADCAST and EXTRA are prefixes; a suffix such as DOWNLOAD, DELETED or FROM_URI
     * completes the service's intent action, broadcast action or extra key.
     */
    private static final String ACTION = "com.nordeto.abbamusiclife.AudioCache.action.";
    private static final String BROADCAST = "com.nordeto.abbamusiclife.AudioCache.broadcast.";
    private static final String EXTRA = "com.nordeto.abbamusiclife.extra.";
    /**
     * The whole body every request answers with; tests compare a cached file against it byte for
     * byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Host host = new Host();
    /**
     * Stays closed until a test or stop() counts it down; only requests for /slow paths wait on
     * it.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Resets, through the static putCache, the three cache names the tests switch between,
        // before any service instance exists.
        for (String name : new String[] {"first", "second", "other"}) {
            AudioCacheService.putCache(name, null);
        }
        // Port 0 lets the system pick a free port, which url() reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html answer as text/html so htmlAnswerIsRefused sees an HTML
            // answer; every other path answers as audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The length header promises all eight bytes before any of them are written.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends and flushes the first half, so the client has begun reading before a slow
                // request blocks on the latch.
                out.write(AUDIO, 0, 4);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowAnswer.await();
                }
                out.write(AUDIO, 4, 4);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // The START intent creates the one AudioCacheService instance that Host reuses for every
        // later intent in the test.
        service = host.deliver(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
    }

    @After
    public void stop() {
        // Releases any request still blocked on a /slow path, so no handler thread stays stuck
        // after the test.
        slowAnswer.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Sends a DOWNLOAD intent and runs every service until nothing is left, so the download has
     * finished by the time this returns; the URL it returns is the cache key.
     */
    private String download(String name) {
        String key = url(name);
        host.deliver(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key));
        host.runServices();
        return key;
    }

    @Test
    public void downloadKeepsTheFileThenFindsItInTheCache() throws Exception {
        // Registered before the first download, so results.get(0) is that download's broadcast and
        // get(1) the second request's.
        List<Intent> results = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        String key = download("a.wav");
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(service.isCached(key));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(BROADCAST + "DOWNLOADED", results.get(0).getAction());
        assertEquals(item.path, results.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A second request for the same key is answered from the cache: ALREADY_IN_CACHE with the
        // same path.
        download("a.wav");
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", results.get(1).getAction());
        assertEquals(item.path, results.get(1).getStringExtra(EXTRA + "TO_PATH"));
        // Once both requests are done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() {
        String key = download("page.html");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isCached(key));
        // getCachePath still names where the file would go, and nothing was left there.
        assertFalse(new File(service.getCachePath(key)).exists());
    }

    @Test
    public void cancelEndsTheRunningDownload() {
        String key = url("slow.wav");
        // downloadFile only starts an intent; host.next() then takes it, and deliver begins the
        // download without running it to the end.
        assertTrue(service.downloadFile(key));
        host.deliver(host.next());
        // The cancel also starts an intent, delivered before the latch opens, so it is in place
        // while the slow download is still blocked.
        service.cancelDownload(key);
        host.deliver(host.next());
        slowAnswer.countDown();
        host.runServices();
        // The item ends CANCELLED and no partial file is kept.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(key).status);
        assertFalse(new File(service.getCachePath(key)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String key = download("a.wav");
        File file = new File(service.getCachePath(key));
        List<Intent> deleted = host.listen(BROADCAST + "DELETED");
        host.deliver(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key));
        // waitFor keeps running the services, for up to ten seconds, until the DELETED broadcast
        // has arrived.
        host.waitFor(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsAgainAndSwitchesBack() {
        // switchTo starts work that runServices completes; from here on the cache in use is
        // "first".
        service.switchTo("first");
        host.runServices();
        String key = download("a.wav");
        List<Intent> saved = host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED");
        host.deliver(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        // SAVED carries the name of the file it wrote in the FILENAME extra.
        assertEquals("first", saved.get(0).getStringExtra(EXTRA + "FILENAME"));

        // Clearing the flag in memory shows that LOAD_CACHE restores it from the saved file.
        service.setDownloadFlag(key, false);
        host.deliver(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertEquals(BROADCAST + "LOADED", saved.get(1).getAction());
        assertTrue(service.isCached(key));

        // Switching caches changes what isCached sees; switching back to "first" finds the key
        // again.
        service.switchTo("second");
        host.runServices();
        assertFalse(service.isCached(key));
        service.switchTo("first");
        host.runServices();
        assertTrue(service.isCached(key));
    }

    @Test
    public void loadAndMergeTakesAnotherFilesEntriesAndDeletesIt() throws Exception {
        service.switchTo("first");
        host.runServices();
        String key = download("a.wav");
        File mine = new File(service.getCachePath(key));
        File theirs = new File(mine.getParent(), "copy.wav");
        Files.write(theirs.toPath(), AUDIO);
        // A map built outside the service and written to the file "other", holding the key this
        // cache already has (pointing at a second copy) and one key it lacks.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(key, theirs.getPath());
        other.setDownloaded(key, true);
        other.setPath("http://elsewhere/b.wav", "/music/b.wav");
        other.setDownloaded("http://elsewhere/b.wav", true);
        other.write(host.app, "other");
        List<Intent> deleted = host.listen(BROADCAST + "DELETED");
        // loadAndMerge removes the merged file once done, so the test waits for that file to
        // vanish rather than for a broadcast.
        service.loadAndMerge("other");
        host.waitFor(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(service.isCached("http://elsewhere/b.wav"));
        assertEquals("/music/b.wav", service.getCachePath("http://elsewhere/b.wav"));
        // Both hold the key downloaded: the merged file's entry stays, and the other copy goes.
        assertEquals(theirs.getPath(), service.getCachePath(key));
        assertFalse(mine.exists());
        // The copy dropped from this cache is reported through DELETED with its path.
        assertEquals(mine.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void unreadableCacheFileGivesError() throws Exception {
        // Writes text that is in no cache format into the file that switching to "first" reads.
        Files.write(host.app.getFileStreamPath("first").toPath(), "no cache here".getBytes());
        List<Intent> errors = host.listen(BROADCAST + "ERROR", BROADCAST + "LOADED");
        service.switchTo("first");
        host.runServices();
        // Exactly one broadcast, ERROR, and no LOADED after it.
        assertEquals(1, errors.size());
        assertEquals(BROADCAST + "ERROR", errors.get(0).getAction());
    }

    @Test
    public void downloadFinishedAfterASwitchUpdatesItsOwnFile() throws Exception {
        service.switchTo("first");
        host.runServices();
        List<Intent> downloaded = host.listen(BROADCAST + "DOWNLOADED");
        String key = url("a.wav");
        // The download is requested while "first" is current, and the switch to "second" comes
        // before runServices lets either run.
        service.downloadFile(key);
        service.switchTo("second");
        host.runServices();
        // The finished download is absent from "second", yet its broadcast still names the key.
        assertFalse(service.isCached(key));
        assertEquals(key, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // Reading "first" from disk shows the download was recorded in the cache it was started
        // under, as DOWNLOADED.
        AudioCacheMap first = new AudioCacheMap(null);
        first.read(host.app, "first");
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(key));
    }
}
