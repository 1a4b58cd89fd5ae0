package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results through local broadcasts.
 */
public class Audio515639_PlaylistManager extends IntentService
{
    static final String ACTION_LOAD =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys lack the Audio515639 part that the action and broadcast names carry; senders
     * and receivers must use these exact strings.
     */
    static final String EXTRA_FILENAME =
            "com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE =
            "com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.ixleto.nuevoluna.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.ixleto.nuevoluna.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted under this preferences file so other components can read it through
     * getStatus without binding to the service.
     */
    static final String PREFS_NAME =
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    // One day.
    static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Volatile because onStartCommand runs on the main thread and writes cancel state while
     * onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared by every caller of
     * getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio515639_PlaylistManager()
    {
        super(Audio515639_PlaylistManager.class.getSimpleName());
    }

    //////////////////////////////////////////////////////////////////////////
    // Helper methods to generate or extract the correct intent to pass
    // to us to get us to perform a task.
    //////////////////////////////////////////////////////////////////////////

    static Intent loadIntent(Context ctx, String fileName)
    {
        Intent intent = new Intent(
                ACTION_LOAD, null, ctx, Audio515639_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check in loadPlaylist, so an intent built here
        // loads a file of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    // If successful, this method calls AudioService.onPlaylistLoaded() and
    // returns the loaded playlist. Otherwise it returns null.
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // Load the playlist into a worker instance.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Load the playlist from disk into worker data structures.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // The load stops here when the loader already reports done or cancelled after
                // load, and no status is set.
                if (loader.isAborted() || loader.isCancelled())
                    return null;
                // A negative age means the last modified date was in the
                // future. That is treated as stale too.

                long age = now - loader.lastModified;
                // The check runs only when maxAge is positive. With maxAge 86400000 a file
                // modified 25 hours ago has age 90000000 and counts as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    // Leave the old playlist alone but let the world know that
                    // we didn't load a new playlist because the playlist on
                    // disk was too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Build the playlist from the loaded data.
                Playlist playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts, so the service sees the
                // playlist first.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null; // If we got here it's because something went wrong.
    }

    //////////////////////////////////////////////////////////////////////////
    // Public static do-everythings that anybody can call.
    //////////////////////////////////////////////////////////////////////////

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String value = prefs.getString(PREF_STATUS,
                                           PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored name matches no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    public static String getPrefsName()
    { return PREFS_NAME + "."; }

    static void setCurrentPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }

    /**
     * The parameter hides the static currentPlaylist; the playlist passed in is the one saved.
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName)
    {
        if (currentPlaylist == null || fileName == null
                                       || "".equals(fileName))
        {
            // Something BAD happened! We don't have a playlist to save
            // or we have a playlist but no filename to save it as!
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here; broadcastError then leaves out the filename extra.
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // Let everybody know the new playlist has been
            // saved so they can get its list and status.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status field and the stored preference are always set together, so callers in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the status is on disk before the next broadcast
                // goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        // Let everybody know that something went wrong.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one just set, since every caller calls setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper ctx)
    { return getStatus(ctx) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading, and also as saving in isSavingOrExpanding below, because an
        // expansion can end in a save.
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager exists only after onCreate; every broadcast method depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // This should be called when the service is asked to
        // stop.
        // Cancel any load or expansion that is still in progress.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default of one day applies; loadIntent always sets 0
                // instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                                                  DEFAULT_MAX_AGE);
                if (fileName == null || "".equals(fileName))
                {
                    // Something VERY BAD happened!
                    // This can only happen if the caller failed to set the
                    // filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    playlist = loadPlaylist(fileName, maxAge);
                    // A cancel request, a loader that reports done, or a cancelled expander all
                    // turn a finished load into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isAborted())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // Let everybody know we're loaded and ready.
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                   playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Let everybody know the playlist was not loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason, such as STALE or NOT_FOUND, set
                            // inside loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist =
                        Audio515639_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // Keep the id for the error broadcasts below.
                    String id = currentPlaylist.id;

                    // We MUST be given the resource IDs of the playlist info to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpanding_filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExp = false;
                    // A null filename passes this test, so saving can be requested without one;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveAfterExpanding_filename))
                        saveAfterExp = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                String[] fileUris = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.source = currentPlaylist.source;
                                playlist = expander.expand(fileUris, titles,
                                                              descrs, types)
                                        .getPlaylist();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion; the expanded
                        // one is stored and broadcast just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null)
                        {
                            // Let everybody know we're expanded and ready.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio515639_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Now let's save it and let everybody know.
                        if (saveAfterExp)
                            savePlaylist(playlist, saveAfterExpanding_filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // Something VERY BAD happened!
                    // This can only happen if Audio515639_PlaylistManager is
                    // called before a playlist has been loaded with
                    // ACTION_LOAD intent. That's is a programming error.
                    // That is, we need to load a playlist before we
                    // can expand it.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is also set inside savePlaylist; setting it here first means getStatus
                // reports saving while the intent is parsed.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist =
                        Audio515639_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    // Cancel requests are handled here, before they are queued, so they can
    // stop the work that is in progress.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is never reset on this instance, so later load and expand intents handled
            // by it are treated as cancelled.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
