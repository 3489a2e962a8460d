/*
 * Runs one load, expand and save scenario against five manager classes. Each is given with its
 * screen name and the static getter and setter for the playlist it holds. run() builds a command
 * with the screen-scoped action, the file name screen_playlist.json, a max age, the screen's four
 * resource arrays and SAVE_AFTER_EXPANDING. It handles the command synchronously and returns the
 * first broadcast sent. The scenario moves from a missing file through expansion and saving to a
 * fresh load, a stale load and a failed save with no playlist.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each screen's PlaylistManager, driven through its IntentService with the strings its screen uses. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The accessors are named differently per manager, so each is passed as a method
        // reference.
        return Arrays.asList(new Object[][]{
                {"Audio313810", Audio313810_PlaylistManager.class, (Supplier<Playlist>) Audio313810_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio313810_PlaylistManager::setCurrentPlaylist},
                {"Audio313811", Audio313811_PlaylistManager.class, (Supplier<Playlist>) Audio313811_PlaylistManager::getPlaylist, (Consumer<Playlist>) Audio313811_PlaylistManager::setPlaylist},
                {"Audio313812", Audio313812_PlaylistManager.class, (Supplier<Playlist>) Audio313812_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio313812_PlaylistManager::setLoadedPlaylist},
                {"Audio320211", Audio320211_PlaylistManager.class, (Supplier<Playlist>) Audio320211_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio320211_PlaylistManager::setCurrentPlaylist},
                {"Audio320233", Audio320233_PlaylistManager.class, (Supplier<Playlist>) Audio320233_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio320233_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.screen = screen;
        this.manager = manager;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    /**
     * Clearing first makes get(0) the first broadcast of this command; a second broadcast has to
     * be read from the shadow list directly.
     */
    private Intent run(String action, long maxAge) {
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES maps to the array kind "types"; the others use their lower-case name, so
            // FILES resolves the screen's _track_files array.
            String array = kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase();
            intent.putExtra(P + "PlaylistManager.extra." + kind + "_RES_ID", PlaylistTest.array(app, screen, array));
        }
        intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(0);
    }

    @Test
    public void loadsExpandsSavesAndReloads() throws Exception {
        String broadcast = P + screen + ".PlaylistManager.broadcast.";
        // 86400000 ms is one day. With no file written yet, LOAD answers NOT_LOADED with status
        // NOT_FOUND.
        Intent notLoaded = run("LOAD", 86400000L);
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(P + "PlaylistManager.extra.STATUS"));

        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        // substring(5) drops "Audio", so Audio313810 gives an id ending in 313810, the same id
        // PlaylistTest uses.
        seed.id = screen + "/playlist_792606_671848_" + screen.substring(5);
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The seed holds only an id and a repeat mode; EXPAND must fill in the tracks and keep
        // ALL_TRACKS.
        setCurrent.accept(seed.build());
        assertEquals(broadcast + "PLAYLIST_EXPANDED", run("EXPAND", 0).getAction());
        Playlist expanded = current.get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The Audio320233 arrays expand to five tracks, every other screen's to three.
        assertEquals(screen.equals("Audio320233") ? 5 : 3, expanded.size());
        // Because SAVE_AFTER_EXPANDING is set, a PLAYLIST_SAVED broadcast follows the expansion.
        assertEquals(broadcast + "PLAYLIST_SAVED", shadowOf(app).getBroadcastIntents().get(1).getAction());

        setCurrent.accept(null);
        // With the held playlist cleared, the loaded one can only come from the saved file.
        assertEquals(broadcast + "PLAYLIST_LOADED", run("LOAD", 86400000L).getAction());
        assertEquals(expanded.getItem(2), current.get().getItem(2));

        // The 5 ms pause makes the file older than the 1 ms max age below, giving NOT_LOADED with
        // status STALE.
        Thread.sleep(5);
        Intent stale = run("LOAD", 1L);
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(P + "PlaylistManager.extra.STATUS"));

        setCurrent.accept(null);
        // SAVE with no held playlist broadcasts ERROR, and the held playlist stays null.
        assertEquals(broadcast + "ERROR", run("SAVE", 0).getAction());
        assertNull(current.get());
    }
}
