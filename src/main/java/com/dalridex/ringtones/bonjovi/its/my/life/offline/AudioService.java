/*
 * Plays one playlist track at a time with a fresh MediaPlayer per track. play() releases the old
 * player, marks the track current, broadcasts the change and prepares asynchronously. onPrepared
 * starts it, and onCompletion either advances the playlist or stops. Start commands drive play,
 * pause, stop, next and previous, while bound clients call the getters and setters directly. Every
 * state change is copied onto the playlist's playerState and broadcast.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it: assets from the
 * playlist's folder, other uris streamed. The screens bind it for its state and
 * send it play, pause, stop, next and previous actions; it broadcasts its state,
 * position, now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * Prefix of every action, broadcast and extra name this service uses.
	 */
	private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

	/** Where the next prepared track starts, in milliseconds; later tracks start at 0. */
	public int startIndex;

	private boolean autoPlay;
	private Playlist playlist;
	MediaPlayer player;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean streaming;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that holds only a weak reference, so a client can get
		// null from it.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// An absent extra reads as 0, and -1 is turned into track 0 below.
			int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
			// Resumes the paused player in place only when the requested index is still current
			// and holds the same track; otherwise the track is rebuilt from scratch.
			if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index == -1 ? 0 : index);
			}
		} else if (getPauseAction().equals(action)) {
			// A pause while Preparing is ignored, so the track still starts once it is prepared.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) && playlist != null) {
			// With no playlist, next and previous are dropped; otherwise the playlist picks the
			// new index and play() starts it.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (getPrevAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void play(int index) {
		// Frees the previous player before any check, so even an invalid index leaves nothing
		// playing.
		release();
		if (playlist == null || !playlist.isValidIndex(index)) {
			error(getString(R.string.error_no_playlist));
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// The track change and the now-playing text are broadcast before the state moves to
		// Preparing.
		broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Assets live under the playlist's folder: folder "tracks" and uri "a.mp3" open
				// "tracks/a.mp3"; with no folder, the uri is used as it is.
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed once the source is set; the player does not need it
					// after that.
					afd.close();
				}
				streaming = false;
			} else {
				player.setDataSource(currentItem.uri);
				streaming = true;
			}
			// Preparation runs in the background; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException e) {
			error(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A pending start position is applied once and then cleared, so the next track starts at
		// 0.
		if (startIndex > 0)
			mp.seekTo(startIndex);
		startIndex = 0;
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist's advance says whether another track follows; when it does not, or there is
		// no playlist, playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("Unable to play " + (currentItem != null ? currentItem.title : "") + " (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so onCompletion is not called after it.
		return true;
	}

	private void error(String message) {
		// Stops first, so the error broadcast comes after a Stopped state and a null now-playing
		// text.
		stop();
		broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(P + "extra.NOW_PLAYING_TEXT", (String) null));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// The player type is always sent as the STREAM ordinal.
		broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
	}

	private void broadcast(Intent intent) {
		// A receiver's filter must list the default category for these broadcasts to match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Swaps the playlist without touching what is playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist takes on the service's current state.
		if (playlist != null)
			playlist.playerState = state;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : null;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean hasTrack() {
		// Preparing counts as no track, so position, duration, seek and isStreaming treat it like
		// Stopped and never touch a null or unprepared player.
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			// Listeners are told the requested position, not the one the player lands on.
			broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
		}
	}

	/**
	 * With no playlist, the defaults are repeat OFF and shuffle SEQUENTIAL.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return P + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return P + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return P + "audio.action.STOP";
	}

	public String getNextAction() {
		return P + "audio.action.NEXT";
	}

	public String getPrevAction() {
		return P + "audio.action.PREVIOUS";
	}
}
