/*
 * These tests drive the playback service through its command intents on top of Robolectric's
 * shadow media player, which setUp makes report every source as 5000 ms long with no preparation
 * delay. The service is taken from its binder and given a playlist built from one screen's
 * resource arrays. Each send clears the recorded broadcasts, delivers one command and idles the
 * main looper, so states() sees only what that command caused. finishTrack moves the looper clock
 * past the track length so that completion fires.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) gives a 5000 ms duration and a 0 ms preparation delay. Preparation
        // therefore finishes on the next idle, and getDuration returns 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The binder's serviceRef yields the created service; the cast to ServiceBinder is
        // unchecked.
        service = ((ServiceBinder<AudioService>) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
        playlist = PlaylistTest.fromScreenArrays(app, "Audio313810/playlist_792606_671848_313810", "Audio313810");
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        shadowOf(app).clearBroadcastIntents();
        // Every command carries TRACK_INDEX; a play with index 1 makes track 1 current, as the
        // first test asserts.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extras of STATE_CHANGED broadcasts in the order they were sent; a first
     * play yields Preparing, then Playing.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((P + "broadcast.STATE_CHANGED").equals(i.getAction()))
                states.add(i.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private void finishTrack() {
        shadowOf(app).clearBroadcastIntents();
        // 5100 ms is just past the 5000 ms duration set in setUp, enough for one completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Its My Life 2", service.getNowPlayingText());
        // The now-playing text change is the second broadcast of a first play command.
        Intent text = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", text.getAction());
        assertEquals("Its My Life 2", text.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(5000, service.getDuration());

        send(service.getPauseAction(), 0);
        assertEquals(List.of("Paused"), states());
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());

        send(service.getStopAction(), 0);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // After a stop, the position reads -1, not 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theStartPositionHoldsForOneTrackOnly() {
        // A startIndex of 2000 makes the first track report a position of 2000. After next, the
        // new track is back at 0.
        service.startIndex = 2000;
        send(service.getPlayAction(), 0);
        assertEquals(2000, service.getPosition());
        send(service.getNextAction(), 0);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        send(service.getPlayAction(), 2);
        // The repeat mode is set after playback has started. With ONE_TRACK, completion replays
        // index 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // The playlist has three tracks, so ALL_TRACKS wraps from index 2 to 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Restarts on the last track so that with OFF there is no next track and completion stops
        // the player.
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void aMissingAssetBroadcastsError() {
        // Points the playlist at a folder holding no assets, so the first track cannot be opened.
        // The ERROR broadcast names its file, track_1.wav.
        playlist.folder = "Audio313810/none";
        send(service.getPlayAction(), 0);
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(P + "broadcast.ERROR", last.getAction());
        assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("track_1.wav"));
        assertTrue(service.isStopped());
    }
}
