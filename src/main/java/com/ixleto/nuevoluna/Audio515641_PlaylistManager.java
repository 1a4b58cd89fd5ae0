/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast whose action starts with ACTION_BASE.
 * setStatus writes each step's status to SharedPreferences, so the static helpers can query
 * progress from any context without a service instance. The last loaded or expanded playlist is
 * held in a static field that expand and save read from. Cancel intents are caught in
 * onStartCommand, which sets a volatile flag and cancels the active loader or expander; the worker
 * checks for this after each long step.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515641_PlaylistManager extends IntentService {

	// Constants
	private static final String PREFS_NAME = "com.ixleto.nuevoluna.Audio515641.PlaylistManager";
	private static final String ACTION_BASE = "com.ixleto.nuevoluna.Audio515641.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST = ACTION_BASE + "broadcast.ERROR";
	private static final String EXTRA_BASE = "com.ixleto.nuevoluna.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Members
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, so it
	 * must be volatile to be seen across threads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to prefs; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Last loaded or expanded playlist, shared with the UI.
	private static volatile Playlist currentPlaylist = null;

	public Audio515641_PlaylistManager() {
		super("Audio515641_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio515641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, while a load intent without this
		// extra gets 86400000 ms from onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist file unless it is older than maxAgeMillis or loading
	 * was cancelled.
	 * 
	 * @param maxAgeMillis
	 *            Maximum age of the file; 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load blocks
		// the worker thread.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.isAborted()) {
					// Cancelled, leave without setting status.
					return playlist;
				}
				// Example: with now 10000, lastModified 4000 and maxAgeMillis 5000, age is 6000
				// and the file is STALE. A negative age means a modification time after now, which
				// is also rejected, but only when maxAgeMillis is above 0.
				long age = now - fileLoader.lastModified;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = fileLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist
	 *            A playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all end as ERROR_SAVING, with an error
		// broadcast that has no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader in the field; onDestroy skips cancelling it while status is
		// SAVING.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saveDoneIntent = new Intent();
			// Sent only after save returns without an IOException.
			saveDoneIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveDoneIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saveDoneIntent);
		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
		}
	}

	/**
	 * Updates status and saves it to shared prefs. Can be read with 
	 * readStatus() in any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes before returning, so readStatus in another component sees the new
				// status at once.
				e.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR event.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at call time, so every caller sets the error status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so a stale value from a finished or killed run stays until
		// the next setStatus.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class uses this manager, and Android calls onCreate before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a write in progress can finish.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isLoading() || fileLoader.isSaving()) {
				// Cancel the loader.
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before the blocking load, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel during loading makes loadPlaylist return null without a status; this branch
			// records CANCELLED_LOADING instead of a not-loaded result. A cancelled expander from
			// an earlier expand also lands here.
			if (cancelled ||
				(fileLoader != null && fileLoader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent loadDoneIntent = new Intent();
				loadDoneIntent.setAction(PLAYLIST_LOADED_BROADCAST);
				loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only when a load succeeds; STALE, NOT_FOUND and
				// ERROR_LOADING keep the old one.
				currentPlaylist = playlist;
				loadDoneIntent.putExtra(EXTRA_FILENAME, filename);
				loadDoneIntent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcastManager.sendBroadcast(loadDoneIntent);
			} else {
				Intent errorIntent = new Intent();
				errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(errorIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The local copy keeps the same playlist for the whole expand even if
			// setCurrentPlaylist runs on another thread meanwhile.
			Playlist currentPlaylist = Audio515641_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currentPlaylistId = currentPlaylist.id;
			// All four ids must be supplied: 0 is not a valid resource id, and getStringArray
			// throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist newPlaylist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A missing filename is null, not empty, so the save flag can still be true;
			// savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				// Expand the playlist.
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so a cancel in onStartCommand can reach it during
					// expand.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						String[] audioFiles = resources
								.getStringArray(filesResId);
						String[] audioTitles = resources
								.getStringArray(titlesResId);
						String[] audioDescriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						expander.author = currentPlaylist.author;
						expander.source = currentPlaylist.source;
						expander.description = currentPlaylist.description;
						expander.image = currentPlaylist.image;

						newPlaylist = expander.expand(audioFiles, audioTitles,
								audioDescriptions, trackTypes).getPlaylist();
					}
				}
			}
			// Checked after expand returns, because a cancel may arrive while it runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (newPlaylist != null) {
					Intent expandDoneIntent = new Intent();
					expandDoneIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					expandDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the expanded playlist.
					Audio515641_PlaylistManager.currentPlaylist = newPlaylist;
					expandDoneIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.id);
					broadcastManager.sendBroadcast(expandDoneIntent);
				}
				// Saving runs after the expanded broadcast, so status then moves on to SAVING and
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in currentPlaylist; if nothing was loaded yet, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// action is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another intent is still running. The queued cancel intent later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels a loader that is not saving and any
			// pending or running expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
