/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast, and writes a status name to shared preferences that other components read
 * through the static status helpers. A load reads a file through a loader, rejects it as stale
 * when it is older than a maximum age, and on success stores it in the static currentPlaylist.
 * Expand and save both start from currentPlaylist, so a load or setCurrentPlaylist must come
 * first. Expand builds a new playlist from currentPlaylist and four string-array resources,
 * replaces currentPlaylist with it, and can chain a save. Cancel is handled in onStartCommand,
 * which sets flags that the worker checks after its long steps.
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

public class Audio515642_PlaylistManager extends IntentService {
  /**
   * Prefixes both the actions and the broadcasts; getActionPrefix exposes it so receivers can
   * rebuild the private broadcast names, while the extras below use a different prefix.
   */
  private static final String ACTION_PREFIX = "com.ixleto.nuevoluna.Audio515642.PlaylistManager.";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * These extras are used both on incoming intents and on outgoing broadcasts; EXTRA_FILENAME is
   * the file read on load and the file written on save.
   */
  public static final String EXTRA_FILENAME = "com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.ixleto.nuevoluna.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Resource ids of four string arrays read during expand, passed to the expander in this order.
   */
  public static final String EXTRA_FILES_RES_ID = "com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_PLAYLIST_ID = "com.ixleto.nuevoluna.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * setStatus writes the status enum name under PREFS_STATUS in this preferences file, and
   * readStatus reads it back from any component.
   */
  public static final String PREFS_FILENAME = "com.ixleto.nuevoluna.Audio515642.PlaylistManager";
  public static final String PREFS_STATUS = "STATUS";

  /**
   * Static so the playlist outlives a service instance, which IntentService stops once its queue
   * is empty; volatile because the worker writes it and other threads read it.
   */
  private static volatile Playlist currentPlaylist;
  /**
   * Set on the main thread by onStartCommand and read on the worker; once set, it stays true for
   * every intent this instance still handles.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audio515642_PlaylistManager() {
    super("Audio515642_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
   * extra gets the 24 hour default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio515642_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader aborts or is cancelled, when the file is stale, missing or
   * unreadable; each of those cases except abort or cancel also sets a status. Only a fresh load
   * notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (null != loader) {
      try {
        // Taken before the load so that time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isAborted() || loader.isCancelled()) {
          return playlist;
        }

        // check if the saved playlist is out of date
        long age = now - loader.lastModified;
        if (maxAgeMillis > 0) {
          if (age < 0 || age > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return playlist = null;
          }
        }

        playlist = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, status.name()));
    }

    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio515642_PlaylistManager.currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps the
   * playlist in a new loader, which replaces any load loader that onDestroy would check.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set before the loader is replaced, so onDestroy, which skips cancellation while
    // status is SAVING, leaves the save running.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (null == loader) {
      return;
    }

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the new value is visible to readStatus in other components
   * once this method returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    // save status to preferences
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The status field is sent as the reason, so callers set the status before calling this;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load in progress is marked CANCELLED, but a save is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the max age defaults to 24 h, which is 86,400,000 ms.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel flag, an aborted loader or a cancelled expander from an earlier expand turns
        // the result into CANCELLED_LOADING, reported as an error rather than as not-loaded.
        if (cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (null != playlist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // The status extra tells receivers why the load failed, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist newPlaylist = null;
        // Kept in a local variable so a concurrent setCurrentPlaylist cannot change the source
        // during expansion.
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String sourceId = source.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing flag or an empty filename disables the chained save; a null filename passes
        // this test, and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(saveFilename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else if (null != source) {
          Resources resources = getResources();
          if (null != resources) {
            // The expander takes id and name from the source and copies its type, category, source
            // and path before expanding the four arrays.
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (null != this.expander) {
              String[] filenames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.type = source.type;
              expander.category = source.category;
              this.expander.source = source.source;
              this.expander.path = source.path;
              newPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
            }
          }
        }

        // Cancellation is checked first, so a cancelled expansion is never published even if it
        // produced a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourceId);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, before currentPlaylist is switched to the
          // expanded one.
          AudioService.onPlaylistExpanded(source);
          if (null != newPlaylist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, saveFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourceId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been loaded.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // running job instead of waiting behind it; the CANCEL intent is still queued by super, where
    // onHandleIntent ignores it.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf also leads to onDestroy, which makes its own cancellation checks on the loader
        // and the expander.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
