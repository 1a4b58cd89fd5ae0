/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reporting results through local broadcasts and a status kept in private SharedPreferences. Each
 * job moves through statuses via setStatus, which writes both the instance field and the stored
 * value, so static helpers such as readStatus can answer from any context without a service
 * instance. A loaded or expanded playlist goes into a static field that EXPAND then reads as its
 * root and SAVE writes out. Cancellation arrives through onStartCommand on the main thread,
 * setting volatile flags and loader or expander state that the worker checks after each long step.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515636_PlaylistManager extends IntentService {

	/**
	 * Preference file and key under which the status enum's name is stored.
	 */
	private static final String PREFS_NAME = "com.ixleto.nuevoluna.Audio515636.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	public static final String ACTION_LOAD =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.ixleto.nuevoluna.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.ixleto.nuevoluna.PlaylistManager.extra.STATUS";
	/**
	 * Private, so outside callers can set it only through createLoadIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent;
	 * every broadcast goes through it, so results stay within the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set it stays set for this instance, so LOAD or EXPAND intents it still handles end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it, so the
	 * status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the latest job stay referenced after it ends, so onDestroy and
	 * onStartCommand can reach whichever is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio515636_PlaylistManager() {
		super("Audio515636_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on any failure and sets STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
	 * aborted read leaves the status as LOADING, and onHandleIntent decides what to report.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isAborted()) {
					// Reading was cancelled or aborted
					playlist = null;
				} else {
					// Example: with a one-day limit of 86,400,000 ms and a file modified two days
					// earlier, diff is 172,800,000, so it is stale; a negative diff, meaning a
					// timestamp after now, is stale too, and a limit of 0 skips the check.
					long diff = now - loader.lastModified;
					if (max_age_millisecs > 0L && (diff < 0L || diff > max_age_millisecs)) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Good to go
						playlist = loader.createPlaylist(this);
						// FRESH is committed before AudioService is told, so a status read during
						// that callback already sees the load as done.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// File does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				// Some other IO error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the stored status rather than the field, so it works from any context and gives
	 * UNKNOWN when nothing is stored; the stored string must be an enum name, since valueOf
	 * rejects anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context_wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				String s = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	/**
	 * Returns the preference file name followed by a dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME+".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; a missing one, or an IOException from
	 * save, ends in ERROR_SAVING and an error broadcast, and only success broadcasts SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				// Let any activities know the playlist is saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the stored status is updated before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, new_status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, which is why callers set the failure status first; filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates re-read the stored status through readStatus, so they need only a
	 * ContextWrapper, not a running service.
	 */
	static boolean isExpanding(ContextWrapper context_wrapper) {
		return (readStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();

	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish: the loader is marked cancelled only when the
		// status is not SAVING, while an expander that is running or pending is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD ends in one of four outcomes: an error for a missing filename, cancelled,
				// loaded, or not loaded.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is a day; createLoadIntent always passes 0.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked after the load returns, through the service flag or
					// the loader's and expander's own state, all of which onStartCommand may set
					// from the main thread.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Let any activities know the playlist is loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Let any activities know the playlist is not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after an abort.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the root to expand; without one the job ends in
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist root_playlist = currentPlaylist;
				if (root_playlist != null) {
					final String root_playlist_id = root_playlist.id;
					// Resource ids of the four string arrays read below default to 0 when the
					// extra is absent.
					final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean save_after_expanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, root_playlist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(root_playlist.id, root_playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(files_id);
								final String[] titles = res.getStringArray(titles_id);
								final String[] descriptions = res.getStringArray(descriptions_id);
								final String[] track_types = res.getStringArray(track_types_id);
								final Playlist.PlaylistExpander current_expander = expander;
								// The expanded playlist inherits the root's description, source,
								// category and tags; its id and name come through the constructor.
								current_expander.description = root_playlist.description;
								current_expander.source = root_playlist.source;
								current_expander.category = root_playlist.category;
								current_expander.tags = root_playlist.tags;
								playlist = current_expander
										.expand(files, titles, descriptions, track_types)
										.getPlaylist();
							}
						}
					}
					// onStartCommand may cancel the expander while expand runs, so this is checked
					// before the success path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, root_playlist_id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the root playlist, while currentPlaylist and
							// the broadcast switch to the expanded one.
							AudioService.onPlaylistExpanded(root_playlist);
							// Let any activities know the playlist is expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (save_after_expanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, root_playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; savePlaylist handles a null playlist or
				// filename by reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy, so CANCEL acts here
		// instead of waiting its turn; the super call still queues the intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which cancels any loader or
				// expander work still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
