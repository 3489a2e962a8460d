/*
 * Tests the playlist model: building from a screen's four resource arrays, expanding an m3u entry
 * and failing on a bad one or a cancel, stepping under repeat and shuffle, a JSON save and load
 * round trip, and parceling one item. fromScreenArrays and array are package helpers that the
 * service and manager tests also use to build playlists from resources named owner_track_kind.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id also becomes the playlist's folder, as the first test asserts.
     */
    static Playlist fromScreenArrays(Context context, String id, String owner) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        return builder.fromResources(context, array(context, owner, "files"), array(context, owner, "titles"),
                array(context, owner, "descriptions"), array(context, owner, "types")).build();
    }

    static int array(Context context, String owner, String kind) {
        // Resolves an array resource such as Audio313810_track_files; getIdentifier returns 0 when
        // no such name exists.
        return context.getResources().getIdentifier(owner + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void buildsFromAScreensArrays() {
        Playlist p = fromScreenArrays(context, "Audio313810/playlist_792606_671848_313810", "Audio313810");
        assertEquals(3, p.size());
        assertEquals("Audio313810/playlist_792606_671848_313810", p.folder);
        AudioItem first = p.getItem(0);
        assertEquals("track_1.wav", first.uri);
        assertEquals("Its My Life 1", first.title);
        assertEquals(StreamType.FILE, first.streamType);
        assertTrue(first.isAsset());
        assertFalse(first.isDownloadable());
        // A new playlist has no current track (-1), and index 3, one past the end of three, gives
        // null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        // Only the Audio320233 arrays contain a type that needs expanding.
        assertFalse(Playlist.isExpandable(context, array(context, "Audio313810", "types"), array(context, "Audio313810", "files")));
        assertTrue(Playlist.isExpandable(context, array(context, "Audio320233", "types"), array(context, "Audio320233", "files")));
    }

    @Test
    public void expandsAnM3uEntryAndFailsOrStopsCleanly() {
        Playlist p = fromScreenArrays(context, "Audio320233/playlist_792606_671848_320233", "Audio320233");
        // The m3u entry is expanded while building, giving five items whose fourth is track_4.wav.
        assertEquals(5, p.size());
        assertEquals("track_4.wav", p.getItem(3).uri);
        assertEquals("Wanted Dead Or Alive 4", p.getItem(3).title);
        assertEquals(StreamType.FILE, p.getItem(4).streamType);

        String[] one = {"none.m3u"};
        // A PLAYLIST entry whose m3u file is missing makes build() return null.
        assertNull(new Playlist.PlaylistBuilder("Audio320233/none", "t")
                .addTracks(one, one, one, new String[]{"PLAYLIST"}).build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("x", "t");
        // A builder cancelled before tracks are added builds null even for a plain FILE entry.
        cancelled.cancel();
        assertNull(cancelled.addTracks(one, one, one, new String[]{"FILE"}).build());
    }

    @Test
    public void stepsFollowShuffleAndRepeat() {
        Playlist p = fromScreenArrays(context, "a", "Audio313810");
        // A MANUAL advance from -1 reaches 0, previous from 0 wraps to 2, and a MANUAL advance
        // from 2 wraps to 0 and returns true.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // COMPLETED on the last index returns false under the built playlist's repeat mode.
        // ALL_TRACKS then wraps 2 to 0, and ONE_TRACK stays on 0.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        Playlist other = fromScreenArrays(context, "a", "Audio313810");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> seen = new HashSet<>();
        // Three COMPLETED steps under SHUFFLE with ALL_TRACKS visit all three indices once each.
        for (int i = 0; i < 3; i++) {
            p.advance(Playlist.AdvanceReason.COMPLETED);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        // A separately built playlist with the same id and arrays counts as the same playlist
        // after shuffling, but not as equal.
        assertTrue(p.isSamePlaylist(other));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isEqualTo(other));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist p = fromScreenArrays(context, "Audio320233/playlist_792606_671848_320233", "Audio320233");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(3);
        // The saved file holds the shuffled order, the current index 3 and the shuffle mode.
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertEquals(p.timestamp, loader.timestamp);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isEqualTo(p));
        assertTrue(loaded.hasSameTracks(p));
        assertEquals(p.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        Parcel parcel = Parcel.obtain();
        p.getItem(3).writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written, not from the end.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.CREATOR.createFromParcel(parcel).isSameAs(p.getItem(3)));
    }
}
