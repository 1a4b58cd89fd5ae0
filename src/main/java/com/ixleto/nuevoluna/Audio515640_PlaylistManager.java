/*
 * Runs playlist loading, expansion and saving as background work, handling one queued intent at a
 * time on the IntentService worker thread. Each operation moves the status through states that
 * setStatus keeps in a volatile field and also writes to shared preferences, so the static query
 * methods can read it from outside the service. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. A successful load or expansion replaces the static current
 * playlist, which later EXPAND and SAVE intents work on. A CANCEL intent is caught in
 * onStartCommand before it is queued, so it can reach the loader or expander of an operation
 * already running.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515640_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast read it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so once set it also affects
	 * later LOAD and EXPAND intents handled by the same instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Keeps the operation in progress reachable from onStartCommand and onDestroy, so they can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared by every instance of the service and by callers that use
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	

	public Audio515640_PlaylistManager() {
		super("Audio515640_PlaylistManager");
	}
	
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.LOAD", null, ctx, Audio515640_PlaylistManager.class);
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadFromFile. When the extra is
        // absent, onHandleIntent uses one day instead.
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, aborted, stale or fails.
	 * Stale, not-found and I/O failures set a status; cancel and abort leave the LOADING status
	 * for onHandleIntent to resolve.
	 */
	private Playlist loadFromFile(String fullPath, long maxAgeMilliSecs) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();

		PlaylistStatus err = PlaylistStatus.UNKNOWN;
		if (loader != null) {
			try {
				// Taken before load runs, so the file's age is measured from when loading began.
				long netTime = System.currentTimeMillis();

				loader.load(this, fullPath);
				
				if (loader.isCancelled() || loader.isAborted()) {
					return pl;
				}

				//check for stale playlist files
				long fileAge = netTime - loader.lastModified;
				// With a max age of one day (86,400,000 ms) and a file last modified two days
				// earlier, fileAge is 172,800,000, so the result is STALE and null. A negative age
				// means the file's time is later than now, and that counts as stale too.
				if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				//get playlist from loader
				pl = loader.createPlaylist(this);
				// FRESH is stored before AudioService is notified.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException e) { err = PlaylistStatus.NOT_FOUND; }
			catch (IOException e) { e.printStackTrace(); err = PlaylistStatus.ERROR_LOADING; }

			//update error status, if any
			if (err != PlaylistStatus.UNKNOWN) {
				setStatus(err);
			}
		}

		return pl;
	}
	
	/**
	 * Reads the status from preferences instead of the instance field, so code holding only a
	 * Context can check it. Returns UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		//get the status from shared prefs
		SharedPreferences prefs = ctx.getSharedPreferences("com.ixleto.nuevoluna.Audio515640.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return "com.ixleto.nuevoluna.Audio515640.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
	 * error broadcast. PLAYLIST_SAVED is sent only after save returns normally.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean err = false;

		if (pl == null || filename == null || "".equals(filename)) {
			err = true;
		}
		else {
			//save the playlist
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);

					//set the status
					setStatus(PlaylistStatus.SAVED);

					//broadcast a saved event
					Intent intent = new Intent();
					intent.setAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) { e.printStackTrace(); err = true; }
			}
		}

		if (err) {
			// The status has to be set first, because broadcastError puts the current status field
			// into the STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		//write status to prefs as well, for clients other than the broadcast receiver that need to know status
		writeStatusToPrefs(status);
	}

	private void writeStatusToPrefs(PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixleto.nuevoluna.Audio515640.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when they are not null. LOAD errors pass
	 * the filename, and EXPAND errors pass the id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// A save in progress is left to finish. A load or save by the loader is marked cancelled,
		// and an expander that is running or pending is cancelled.
		if (status != PlaylistStatus.SAVING) {
 	    	//unless saving, cancel any loader in progress
 	    	if (loader != null) {
 	    		if (loader.isLoading() || loader.isSaving()) {
 	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
 	    		}
 	    	}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}

    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME");
				// The default of one day applies only when the extra is missing. createLoadIntent
				// always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = loadFromFile(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a playlist that loaded anyway
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//the load was cancelled, so any finished results are ignored
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (pl != null) {
							//loaded successfully
							if (pl != null) {
								Intent saved = new Intent();
								saved.setAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_LOADED");
								saved.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = pl;
								saved.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", filename);
								saved.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(saved);
							}
						}
						else {
							//failed to load
							Intent error = new Intent();
							error.setAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS holds STALE, NOT_FOUND or ERROR_LOADING. It holds LOADING if
							// the loader aborted without being cancelled.
							error.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS", status.name());
							error.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(error);
						}
					}
				}
			}

			else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.EXPAND".equals(action)) {
				//expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);

				//variables
				Playlist pl = null;
				String pid = null;
				boolean err = false;
				String filename = null;
				boolean autoSave = false;

				//resources
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;

				Playlist plToExpand = getCurrentPlaylist();

				if (plToExpand == null) {
					err = true;
				}
				else {
					pid = plToExpand.id;

					filesId = intent.getIntExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					//save after expanding only when requested and the filename is not empty
					filename = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME");
					// An empty filename turns off auto-save even when SAVE_AFTER_EXPANDING is
					// true. A missing (null) filename does not, so savePlaylist then reports
					// ERROR_SAVING.
					autoSave = !"".equals(filename) && intent.getBooleanExtra("com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					//get items from resources
					if (cancelled) {
						//expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpand.id);
						return;
					}
					else {
						if (plToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								//create the playlist expander
								expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
								if (expander != null) {
									// The four resource ids come from the intent extras and
									// default to 0.
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);

									//copy the basic data to the expanded playlist
									expander.description = plToExpand.description;
									expander.author = plToExpand.author;
									expander.category = plToExpand.category;
									expander.language = plToExpand.language;

									pl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
				}

				// When an expander left over from an earlier intent is cancelled, a later EXPAND
				// also reports CANCELLED_EXPANDING. Without the err guard, a missing playlist
				// would take that path too.
				if (!err && expander != null && expander.isCancelled()) {
					//expansion has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
				}
				else {
					if (pl != null && ! err) {
						//expansion succeeded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist, while currentPlaylist is
						// replaced below by the expanded one.
						AudioService.onPlaylistExpanded(plToExpand);

						if (pl != null) {
							//broadcast the expanded playlist's id
							Intent expanded = new Intent();
							expanded.setAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							expanded.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(expanded);
						}

						if (autoSave) {
							// Runs after the expanded broadcast, so listeners see EXPANDED before
							// SAVING and SAVED.
							savePlaylist(pl, filename);
						}
					}
					else {
						//expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
			}

			else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.SAVE".equals(action)) {
				//save the current playlist
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME");
				// A null current playlist or filename is handled inside savePlaylist as
				// ERROR_SAVING.
				savePlaylist(pl, filename);
			}

			else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.CANCEL".equals(action)) {
				//cancellation handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle the cancel command before the intent is queued
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. A cancel
			// therefore takes effect while an earlier intent is still being handled on the worker
			// thread.
			if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.CANCEL".equals(action)) {
				//cancel any operation in progress
				cancelled = true;

 				if (loader != null) {
 					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
 				}

 				if (expander != null) {
 					expander.cancel();
 				}

				// stopSelf leads to onDestroy, which also cancels a running loader unless a save
				// is in progress.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
