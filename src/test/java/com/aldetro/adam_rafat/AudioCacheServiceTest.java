/*
 * Tests AudioCacheService end to end under Robolectric against a local HTTP server that serves
 * fixed byte bodies, an HTML page and a stalling track. Each test starts from an empty cache
 * directory, a fresh latch and a new service, and records the local broadcasts the service and
 * FileDownloader send. Started services are run at chosen points, so the tests can order cache
 * switches, downloads and cancels. They then check item status, files on disk, saved index files
 * and the foreground notification.
 */
package com.aldetro.adam_rafat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    /**
     * 150000 bytes cross two 64 KiB progress steps, so PROGRESS broadcasts appear. The 3000 bytes
     * below stay under one step and get only the final report.
     */
    private static final byte[] ONE = new byte[150000];
    private static final byte[] TWO = new byte[3000];
    private static HttpServer server;
    /**
     * Static because the static server handler waits on it; setUp replaces it for every test.
     */
    private static CountDownLatch release;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws IOException {
        Arrays.fill(ONE, (byte) 1);
        Arrays.fill(TWO, (byte) 2);
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/one.mp3", exchange -> send(exchange, "audio/mpeg", ONE));
        server.createContext("/two.mp3", exchange -> send(exchange, "audio/mpeg", TWO));
        server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            // Sends a first part, then waits until the test lets it finish.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, ONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ONE, 0, 70000);
                out.flush();
                // Waiting holds the download open after its first 70000 bytes, so the test can
                // cancel while it is DOWNLOADING. The timeout ends the wait if the test never
                // releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(ONE, 70000, ONE.length - 70000);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    @Before
    public void setUp() {
        // Files left by earlier tests would make a download without overwrite count as already
        // done, so the directory is emptied first.
        File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (File file : cached != null ? cached : new File[0])
            file.delete();
        release = new CountDownLatch(1);
        host = new Host().listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "DELETED", BROADCAST + "CANCELLED", BROADCAST + "ERROR",
                "com.example.app.FileDownloader.broadcast.PROGRESS");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * It switches first and runs that work so the downloads land in cacheName, then runs the
     * downloads themselves.
     */
    private void downloadInto(String cacheName, String... names) {
        service.switchToCache(cacheName);
        host.runStartedServices();
        for (String name : names)
            assertTrue(service.downloadFile(url(name)));
        host.runStartedServices();
    }

    @Test
    public void downloadsTracksIntoTheCacheAndSavesItsIndex() throws IOException {
        service.switchToCache("a.cache");
        host.runStartedServices();
        assertTrue(service.downloadFile(url("one.mp3")));
        assertTrue(service.download(url("two.mp3"), false, false, null));
        // A foreground notification exists while downloads are pending. Once they finish it is
        // stopped and no notification remains.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.runStartedServices();

        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url(name)).status);
            assertTrue(service.isDownloaded(url(name)));
            assertTrue(service.getCachedPath(url(name)).startsWith(service.getCacheDirectory()));
        }
        assertArrayEquals(ONE, Files.readAllBytes(new File(service.getCachedPath(url("one.mp3"))).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(service.getCachedPath(url("two.mp3"))).toPath()));
        // Exactly one DOWNLOADED per file, whichever of downloadFile and download started it.
        assertEquals(2, Collections.frequency(host.actions(), BROADCAST + "DOWNLOADED"));
        assertTrue(host.actions().contains("com.example.app.FileDownloader.broadcast.PROGRESS"));
        assertTrue(host.actions().contains(BROADCAST + "SAVED"));
        assertTrue(app.getFileStreamPath("a.cache").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // A repeat request for a file already on disk gets ALREADY_IN_CACHE on the main looper,
        // and foreground stays stopped.
        assertTrue(service.downloadFile(url("one.mp3")));
        Host.idleMain();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", host.actions().get(host.actions().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // An overwrite fetches the file again over what is on disk.
        File one = new File(service.getCachedPath(url("one.mp3")));
        // Replacing the contents with TWO shows that the overwrite really fetched ONE again rather
        // than keeping the file.
        Files.write(one.toPath(), TWO);
        assertTrue(service.download(url("one.mp3"), true, false, null));
        host.runStartedServices();
        assertArrayEquals(ONE, Files.readAllBytes(one.toPath()));
    }

    @Test
    public void aNewServiceLoadsTheSavedCache() {
        downloadInto("a.cache", "one.mp3", "two.mp3");

        // A separate instance sees the entries only through the index file the first one saved,
        // loaded with LOAD_CACHE before switching to it.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent("com.example.app.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra("com.example.app.extra.FILENAME", "a.cache");
        next.onStartCommand(load, 0, 1);
        host.runStartedServices();
        next.switchToCache("a.cache");
        assertTrue(next.isDownloaded(url("one.mp3")));
        assertTrue(next.isDownloaded(url("two.mp3")));
        // Equal cached names show that the reloaded index points at the same files on disk.
        assertEquals(service.getCachedName(url("two.mp3")), next.getCachedName(url("two.mp3")));
    }

    @Test
    public void deleteCachedFileRemovesTheFile() {
        downloadInto("a.cache", "two.mp3");
        File file = new File(service.getCachedPath(url("two.mp3")));
        assertTrue(service.deleteCachedFile(url("two.mp3")));
        // Deletion finishes off the main thread, so the test waits for DELETED before checking the
        // file.
        Host.waitUntil(() -> host.actions().contains(BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url("two.mp3")));
    }

    @Test
    public void mergeAndDeleteCacheFoldsAnOldCacheIn() {
        downloadInto("old.cache", "two.mp3");
        service.switchToCache("new.cache");
        host.runStartedServices();
        assertTrue(app.getFileStreamPath("old.cache").exists());
        // Switching away leaves the old index file on disk and keeps its entries out of the
        // current cache.
        assertFalse(service.isTracked(url("two.mp3")));

        service.mergeAndDeleteCache("old.cache");
        host.runStartedServices();
        assertTrue(service.isDownloaded(url("two.mp3")));
        // The old index file is removed asynchronously, hence the wait.
        Host.waitUntil(() -> !app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedThereByTheUpdater() throws IOException {
        service.switchToCache("a.cache");
        host.runStartedServices();
        assertTrue(service.downloadFile(url("two.mp3")));
        // The switch happens while the download is still queued, so its result must reach a.cache,
        // both in memory and in the saved file, and not the current b.cache.
        service.switchToCache("b.cache");
        host.runStartedServices();

        assertTrue(AudioCacheService.getCache("a.cache").isDownloaded(url("two.mp3")));
        assertTrue(AudioCacheMap.loadFrom(app.getFileStreamPath("a.cache")).isDownloaded(url("two.mp3")));
        assertFalse(service.isTracked(url("two.mp3")));
        assertTrue(host.actions().contains(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void unacceptablePagesFailAndRunningDownloadsCancel() {
        // text/html is refused, so the item ends in ERROR with no file left behind.
        downloadInto("a.cache", "page.html");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("page.html")).status);
        assertFalse(new File(service.getCachedPath(url("page.html"))).exists());
        assertTrue(host.actions().contains(BROADCAST + "ERROR"));

        assertTrue(service.downloadFile(url("slow.mp3")));
        // Started intents are delivered one at a time: first the download, which blocks after its
        // first part, then the cancel, while that download is still running.
        host.deliver(shadowOf(app).getNextStartedService());
        Host.waitUntil(() -> service.getCacheItem(url("slow.mp3")).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(url("slow.mp3"));
        host.deliver(shadowOf(app).getNextStartedService());
        // Releasing the server lets the blocked read return, so the loop reaches its cancel check
        // and deletes the partial file.
        release.countDown();
        Host.waitUntil(() -> service.getCacheItem(url("slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachedPath(url("slow.mp3"))).exists());
    }

    @Test
    public void noConnectionStartsNoDownload() {
        service.switchToCache("a.cache");
        // With no active network the service refuses the download, tracks nothing and shows no
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("one.mp3")));
        assertFalse(service.isTracked(url("one.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheEldestFile() throws IOException {
        final String[] deleted = new String[1];
        // With capacity one, tracking a second key evicts the eldest and deletes its file.
        // deleted[0] holds the key only when that delete succeeded.
        AudioCacheMap cache = new AudioCacheMap(1, (key, path, result) -> deleted[0] = result ? key : null);
        File file = new File(cache.getDirectory(), cache.makeFilename("first"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFilename("first", file.getName());
        cache.setDownloaded("first", true);
        cache.setStatus("second", CacheItem.Status.QUEUED);
        assertEquals("first", deleted[0]);
        assertFalse(file.exists());
        assertFalse(cache.contains("first"));
    }
}
