/*
 * These tests run the audio cache service end to end against a local HTTP server. Commands reach
 * the service as intents passed straight to onStartCommand, and the service then starts a worker
 * IntentService: a downloader, loader or saver. runStarted runs that worker by hand and idles the
 * main looper, so the worker's broadcasts reach the service before the status checks. Each test
 * gets a fresh server and service, and all of them share one cache file name.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix that every action and extra key sent to the service is built on.
     */
    private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";
    /**
     * Eight-byte payload served for audio requests; the download test compares the saved file byte
     * for byte with it.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3")
                    && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // Passing the exact body length (8 for audio) sends a fixed Content-Length rather than
            // a chunked reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only onCreate runs here. The service is never started through the framework, so each
        // command is handed to onStartCommand directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Every command carries the file name test_cache.dat. FROM_URI is null for LOAD_CACHE and
     * SAVE_CACHE. Flags are 0 and the start id is 1.
     */
    private void command(String action, String fromUri) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.FILENAME", "test_cache.dat");
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the service AudioCacheService started last, then delivers its broadcasts. */
    private void runStarted(Class<? extends android.app.IntentService> type) {
        // Takes the next service start recorded by the shadow application. If the service started
        // a different worker or none, the test fails here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // handleIntent runs the worker's work on the test thread, so it has finished before the
        // looper is idled.
        Robolectric.buildIntentService(type, started).create().handleIntent();
        // The service's status only changes once these broadcasts are delivered; without the idle
        // it would still read QUEUED.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsAnAudioFileThenDeletesIt() throws Exception {
        String uri = url("/track.mp3");
        command("DOWNLOAD", uri);
        // Before any worker runs, the entry is already listed as QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
        runStarted(FileDownloader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isSaved(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        command("DELETE", uri);
        // DELETE starts no worker that the test runs, so the test waits for the status to return
        // to READY before checking the file and the saved flag.
        TrackInfoTest.await(() -> service.getStatus(uri) == CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertFalse(service.isSaved(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        String uri = url("/page.html");
        command("DOWNLOAD", uri);
        runStarted(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        // An ERROR entry leaves nothing at the path the service reports.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void savesThenLoadsTheSameEntries() {
        // LOAD_CACHE goes first with no URI, and its loader is run before the download is queued.
        command("LOAD_CACHE", null);
        runStarted(AudioCacheLoader.class);
        String uri = url("/track.mp3");
        command("DOWNLOAD", uri);
        runStarted(FileDownloader.class);
        String path = service.getFilePath(uri);

        command("SAVE_CACHE", null);
        runStarted(AudioCacheSaver.class);

        // A second instance starts empty and knows the URI only after loading test_cache.dat, so
        // its entries can only come from the saved file.
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(reloaded.contains(uri));
        // Built by hand because command() always targets the first service.
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        load.putExtra(P + "extra.FILENAME", "test_cache.dat");
        reloaded.onStartCommand(load, 0, 1);
        runStarted(AudioCacheLoader.class);
        assertTrue(reloaded.isSaved(uri));
        // After the reload the same path and the DOWNLOADED state come back, not just the URI.
        assertEquals(path, reloaded.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getStatus(uri));
    }
}
