/*
 * Plays a Playlist one track at a time with a single reused MediaPlayer, driven by the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions sent to onStartCommand and by the player's prepared,
 * completion and error callbacks. Every state change goes through setState, which mirrors the
 * state into the playlist, broadcasts it and moves the service in or out of the foreground. While
 * playing, a main-thread ticker broadcasts the position each second. A PLAY for a playlist it
 * doesn't hold is parked until the playlist managers report the load through the static
 * onPlaylistLoaded, which reaches the running service through instance and hops to the main
 * thread.
 */
package com.ixleto.nuevoluna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it holds with a MediaPlayer, one track at a time, and reports its state,
 * position and now-playing text by local broadcasts. Screens bind to it and send it actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.ixleto.nuevoluna.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.ixleto.nuevoluna.audio.action.PAUSE";
	static final String ACTION_STOP = "com.ixleto.nuevoluna.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.ixleto.nuevoluna.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.ixleto.nuevoluna.audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = "com.ixleto.nuevoluna.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.ixleto.nuevoluna.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.ixleto.nuevoluna.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.ixleto.nuevoluna.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.ixleto.nuevoluna.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.ixleto.nuevoluna.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.ixleto.nuevoluna.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixleto.nuevoluna.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.ixleto.nuevoluna.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.ixleto.nuevoluna.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.ixleto.nuevoluna.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "com.ixleto.nuevoluna.audio";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Period of the position broadcasts while Playing.
	 */
	private static final long POSITION_PERIOD_MS = 1000L;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	/** Position in ms to seek to once the track is prepared; 0 plays from the start. */
	public int resumePosition;

	/**
	 * Main-thread handler: the position ticker runs here and the static playlist hooks post to it,
	 * so the awaited fields are read and written on the main thread only.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * True only between onPrepared and the next reset in play or stop; position, duration and seek
	 * check it so the player is never asked before a track is prepared.
	 */
	private boolean prepared;
	private boolean pauseWhenPrepared;
	/**
	 * These two modes are read only while no playlist is held; once one is, the getters return the
	 * playlist's own modes.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	/** Id of a playlist that a PLAY waits for, and the track to play once its manager loads it. */
	private String awaitedPlaylistId;
	private int awaitedTrackIndex;
	private PendingIntent awaitedLoadIntent;

	/**
	 * Reposts itself each second only while Playing, so any other state ends the loop at its next
	 * run; setState posts it again on entering Playing.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
				broadcast.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
				broadcastManager.sendBroadcast(broadcast);
				handler.postDelayed(this, POSITION_PERIOD_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Lets the static hooks find the running service; cleared in onDestroy so later hook calls
		// do nothing.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without an index extra the current track is meant, or 0 when no playlist is held.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A different playlist id, or no playlist held, parks the request; the index is kept
			// for when the list arrives.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
				// Resuming the same paused track continues where it stopped instead of preparing
				// it again; this needs the index to be current and the item there to be the same
				// track.
				player.start();
				setState(PlaybackState.Playing);
			} else if (playlist != null && !playlist.isValidIndex(index)) {
				// No track is selected: start with the first one in play order.
				playlist.setCurrentIndex(-1);
				advance(Playlist.AdvanceReason.MANUAL);
			} else {
				// Also covers a null playlist: play finds no item and stops.
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A PAUSE outside Playing, for example while Preparing, is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			advance(Playlist.AdvanceReason.MANUAL);
		}
		// Not sticky: after the system kills the service, it isn't recreated unless start intents
		// are pending.
		return START_NOT_STICKY;
	}

	/** Asks the list's manager to load it; onPlaylistLoaded then plays the track. */
	private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
		awaitedPlaylistId = playlistId;
		awaitedTrackIndex = index;
		awaitedLoadIntent = loadIntent;
		sendAwaitedLoad();
	}

	private void sendAwaitedLoad() {
		if (awaitedLoadIntent != null) {
			try {
				awaitedLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent can't bring the list, so the wait is dropped and a later
				// load of that id won't start playback.
				awaitedPlaylistId = null;
			}
		}
	}

	/** Called by the playlist managers on their worker thread for each fresh load. */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Read once into a local, because onDestroy may clear the volatile field in the meantime.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only a load of the awaited id plays, and clearing the id first makes any
					// later load of the same list a no-op.
					if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
						service.awaitedPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.awaitedTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist managers after an expansion, with the root list. A PLAY still waiting
	 * for that list asks for its load again, which the manager runs after saving the expanded list.
	 */
	static void onPlaylistExpanded(final Playlist root) {
		final AudioService service = instance;
		if (service != null && root != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (root.id != null && root.id.equals(service.awaitedPlaylistId)) {
						// Sends the same load intent again; the wait stays set, so the load that
						// follows is the one onPlaylistLoaded plays.
						service.sendAwaitedLoad();
					}
				}
			});
		}
	}

	private void play(int index) {
		// Stops the ticker so no position of the old track is broadcast while the new one
		// prepares.
		handler.removeCallbacks(positionTicker);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// An index out of range, or no playlist, stops playback.
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		prepared = false;
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			// reset brings a used player back to idle so a new data source can be set; a new
			// player gets its listeners only once.
			player.reset();
		}
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// The asset path is the uri alone when the playlist has no folder, else
				// folder/uri; folder music and uri a.mp3 open music/a.mp3.
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			setNowPlayingText(item.title);
			setState(PlaybackState.Preparing);
			broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
			// Asynchronous so a network stream doesn't block the main thread; onPrepared or
			// onError carries on from here.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure while setting the source ends in error, which stops playback and
			// broadcasts the message.
			error(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A pending resume position is used once and then cleared, so the next track starts at 0.
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		// One-shot: the track is loaded but left paused, and the flag is cleared for the next one.
		if (pauseWhenPrepared) {
			pauseWhenPrepared = false;
			setState(PlaybackState.Paused);
		} else {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
		return true;
	}

	private void advance(Playlist.AdvanceReason reason) {
		// When the playlist has no next track for this reason, playback stops.
		if (playlist != null && playlist.advance(reason)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	private void stop() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			// reset keeps the player for reuse; only onDestroy releases it.
			player.reset();
		}
		prepared = false;
		setState(PlaybackState.Stopped);
	}

	private void error(String message) {
		stop();
		Intent broadcast = broadcast(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcast);
	}

	private Intent broadcast(String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent broadcast = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so whoever holds it sees the state without asking the
			// service.
			playlist.playerState = newState;
		}
		Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, newState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		broadcastManager.sendBroadcast(broadcast);
		if (newState == PlaybackState.Playing) {
			// Only Playing enters the foreground; Stopped removes the notification, while Paused
			// leaves it shown but lets the service leave the foreground.
			startForeground(NOTIFICATION_ID, buildNotification());
			handler.post(positionTicker);
		} else if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
		}
	}

	/** The tap opens the screen that owns the list (Playlist.id is its class name). */
	private android.app.Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; creating the same channel again just updates it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			// playlist.id is taken as the class name of an activity in this app's package.
			Intent open = new Intent().setClassName(this, playlist.id);
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// A fresh request code each time keeps this PendingIntent from updating one made
			// earlier for the same intent.
			builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.nextId(), open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False means no pending restore: the next prepared track plays at once. */
	public void setPauseWhenPrepared(boolean pause) {
		pauseWhenPrepared = pause;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public int getCurrentPosition() {
		// -1 while no track is prepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public boolean isTrackLoaded() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** The track plays from the network. */
	public boolean isStreaming() {
		return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : shuffleMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
