/*
 * Checks two background metadata tasks: AssetMetadataTask, which reads tags that the test
 * registers with ShadowMediaMetadataRetriever for an asset's file descriptor, and
 * LiveStreamMetadataTask, which runs against a local HTTP server serving a status page. Both
 * report through listeners, so each test waits with await, a helper that ScreenTest also uses for
 * its info dialog. The live-stream test covers a good page, a malformed page and a stopped server.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls at most 1000 times, sleeping 10 ms and idling the main looper between checks, for
     * roughly ten seconds in all. The idle is needed because results posted to the main looper are
     * delivered only when it runs. The final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void anAssetsTagsComeBackAsTrackInfo() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio313810/playlist_792606_671848_313810/track_1.wav");
        // The shadow looks metadata up by data source, so this must match the descriptor, offset
        // and length the task hands the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bon Jovi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Crush");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2000");
        AtomicReference<TrackInfo> info = new AtomicReference<>();
        // info::set receives the loaded TrackInfo.
        new AssetMetadataTask(info::set).execute(afd);
        await(() -> info.get() != null);
        assertEquals("Bon Jovi", info.get().artist);
        assertEquals("Crush", info.get().album);
        assertEquals("2000", info.get().year);
    }

    /** Runs the live-stream task against a status page; returns the errors, then the metadata. */
    private static List<Object> statusOf(String url) throws Exception {
        // The callbacks append errors as "url code" strings and metadata objects, in the order
        // they arrive.
        List<Object> calls = new ArrayList<>();
        new LiveStreamMetadataTask(new LiveStreamMetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add(failedUrl + " " + code);
            }
        }).execute(url);
        // Waits until the last entry is metadata, so any error reported before it is already in
        // the list.
        await(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof TrackMetadata);
        return calls;
    }

    @Test
    public void readsAShoutcastStatusPageOrReportsWhyNot() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
                    && exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla")
                    ? "<html><body>12,1,40,100,30,128,It's My Life, live</body></html>" : "not a status page").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            List<Object> ok = statusOf(base + "/stream");
            // A single entry means that no error was reported before the metadata.
            assertEquals(1, ok.size());
            TrackMetadata metadata = (TrackMetadata) ok.get(0);
            assertEquals(12, metadata.currentListeners);
            assertEquals(1, metadata.online);
            assertEquals(40, metadata.peakListeners);
            assertEquals(100, metadata.maxListeners);
            assertEquals(30, metadata.totalListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals("It's My Life, live", metadata.getStreamTitle());

            server.removeContext("/");
            server.createContext("/", exchange -> {
                // The length 3 matches the three bytes of "1,2", a body with too few fields.
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write("1,2".getBytes());
                exchange.close();
            });
            List<Object> malformed = statusOf(base + "/stream");
            // The malformed body must give error code -3 and then the shared empty metadata
            // instance.
            assertEquals(base + "/stream -3", malformed.get(0));
            assertSame(TrackMetadata.empty(), malformed.get(1));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, which must give code -1 and the empty
        // metadata.
        List<Object> unreachable = statusOf(base + "/stream");
        assertEquals(base + "/stream -1", unreachable.get(0));
        assertSame(TrackMetadata.empty(), unreachable.get(1));
    }
}
