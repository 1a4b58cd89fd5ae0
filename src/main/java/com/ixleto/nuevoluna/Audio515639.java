/*
 * Runs one playlist screen: a RecyclerView of tracks with transport, shuffle and repeat controls
 * that command a bound AudioService through start-service intents. The playlist is built in
 * onCreate from the track resource arrays or, when expandable, requested from
 * Audio515639_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver and flow
 * through syncPlaylist and refreshList. AudioServiceReceiver turns playback broadcasts into title,
 * seek bar, time and button updates only while the service holds a playlist with this screen's id.
 * Most methods share the playlist field, the audioService reference set by audioConnection, and
 * the shuffle and repeat names kept in shared preferences. onStart binds and registers the
 * receivers, and onStop undoes both.
 */
package com.ixleto.nuevoluna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route input into this activity: onClick serves the control buttons
 * registered in onCreate, onItemClick serves a tapped playlist row, and onCreateItemContextMenu
 * builds the long-press menu whose choices come back through onContextItemSelected.
 */
public class Audio515639 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Id for the managed dialog that shows collected track details; onCreateDialog builds it once
     * and onPrepareDialog refills it each time showDialog is called with this id.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id for the indeterminate progress dialog; its onPrepareDialog branch is what actually starts
     * the metadata task, so showing this dialog is how a track-info fetch begins.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the storage permission request codes, which are the sound types 1 to 3 passed to
     * requestPermissions.
     */
    private static final int MAKE_SETTINGS_PERMISSION_REQUEST = 50;

    /*
     * Types
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixleto.nuevoluna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylistIfStale, expandPlaylist and savePlaylist. The manager hands over its result
     * through the static getCurrentPlaylist rather than through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action);
            // Decides whether the arriving playlist is also handed to the audio service. It stays
            // true when the service holds no playlist or one with the same id. It turns false when
            // the service is unbound or is busy with another screen's playlist, so a reload here
            // never replaces what the service is playing for someone else.
            boolean takeOver = true;
            if (loaded) {
                // A null audioService forces takeOver to false, which is why the later
                // audioService.setPlaylist call inside "if (takeOver)" cannot run on a null
                // reference.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist))) {
                    takeOver = false;
                }
                // The modes come from the preferences file before the loaded playlist replaces the
                // field. The user's latest shuffle and repeat choice therefore overrides whatever
                // modes were stored in the saved playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result means the manager had nothing to give; the screen then keeps its
                // previous playlist and UI untouched.
                Playlist loadedPlaylist = Audio515639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList so the current index already points at
                    // the track the service is playing when the adapter redraws the rows.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded playlist, now carrying the preference modes, is written
                    // back through the manager.
                    savePlaylist();
                    if (takeOver) {
                        audioService.setPlaylist(playlist);
                        // Each hand-over to the service resets resumePosition to 0, so the service
                        // does not resume an offset that belonged to a previous playlist object.
                        audioService.resumePosition = 0;
                    }
                    // The seek bar, times and title are redrawn after the swap because the service
                    // may already be playing a track from this playlist.
                    updatePlaybackUi();
                    // If this playlist is paused in the service, the time display blinks again,
                    // since the Paused broadcast may have come while this screen was stopped.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
                // A load reply needs nothing else; returning keeps it from reaching the error
                // handling at the bottom.
                return;
            }
            // With no saved copy available, the playlist is rebuilt from the resource arrays.
            // expandPlaylist asks the manager to save afterwards, so the next start can load it
            // instead.
            if ("com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same flow as the loaded case except for two steps: no savePlaylist call, because
            // expandPlaylist already asked the manager to save after expanding, and the refresh
            // spinner is stopped.
            if ("com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist))) {
                    takeOver = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio515639_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (takeOver) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave the refresh action spinning.
                stopRefreshSpin();
                return;
            }
            // Only the ERROR action has work to do here; a SAVED reply needs no UI change.
            if (!"com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. PlaylistStatus.valueOf
                // throws IllegalArgumentException for a name outside the enum.
                String status = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // An expansion error stops the spinner that expandPlaylist started; save
                        // and load errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates the audio service's local broadcasts into UI changes. It is registered in onStart
     * and unregistered in onStop, so it only runs while the screen is at least started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while the service is unbound or playing a playlist
            // with another id. Broadcasts about another screen's playback therefore never touch
            // these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixleto.nuevoluna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixleto.nuevoluna.extra.STATE");
                intent.getIntExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
                // The state extra carries an AudioService.PlaybackState constant name, which is
                // mapped back to the enum here.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing counts as playing for the buttons: the pause button shows,
                    // blinking stops, and the seek bar and current time restart at zero until
                    // position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTextBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no-track
                    // placeholder, so the placeholder text set elsewhere is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTextBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTextBlink();
                        break;
                    // Paused shows the play button and starts blinkTimer, which flips the
                    // current-time label between visible and invisible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row can render the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position is put into the bar unchanged; it shares units with the bar's
            // maximum, which updatePlaybackUi sets from getDuration. Nothing happens once onStop
            // has cleared progressBar.
            if ("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.ixleto.nuevoluna.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // A non-empty text is shown, except while the service is stopped and the title is not
            // the placeholder, where it is blanked to match the Stopped case. A null or empty text
            // shows the no-track placeholder instead.
            if ("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An ERROR broadcast replaces the title with its message when one is supplied;
            // TRACK_CHANGED makes no visible change here.
            if (!"com.ixleto.nuevoluna.broadcast.TRACK_CHANGED".equals(action) &&
                "com.ixleto.nuevoluna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Fields
     */

    private static boolean enabled = true;

    /**
     * Static, so one checker instance serves every instance of this screen through
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirror of the title label text, set by every setTrackTitle call even when the view is
     * missing. It is saved in onSaveInstanceState and compared with the no-track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Assigned in audioConnection.onServiceConnected and cleared in onDestroy; until the bind
     * completes it is null, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheService is filled by cacheConnection; while it is null the cache actions fall back to
     * start-service intents for AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track-info dialog. They are saved and
     * restored with the instance state so a recreated activity can show the same dialog again
     * without fetching anything.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. A non-null value is saved under GettingTrackInfo,
     * making onCreate treat a dialog as pending; hideTrackInfoProgress and the progress dialog's
     * cancel listener clear it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * URI compared by isNewHtml; when a live stream's URI equals it, onPrepareDialog shows empty
     * stream info instead of starting another fetch. Being volatile, a write from another thread
     * becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; both of its dismiss paths reset it, and onCreate
     * uses it to load the saved playlist regardless of its age.
     */
    boolean showingTrackInfo;

    /**
     * Copied from the local isExpandable at the end of onCreate; onRestart and onStop only talk to
     * the playlist manager when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; onCreate
     * sets it to false and refreshList or onServiceConnected clears it after use.
     */
    private boolean pendingFirstPlay;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not created yet or was built without it;
     * startRefreshSpin and stopRefreshSpin expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spin requested while refreshItem was still null, so onCreateOptionsMenu can
     * start the spin once the item exists; it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    private SetRingtoneReceiver ringtoneReceiver;

    /*
     * Private Fields
     */

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private Playlist playlist;

    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingConfig;
    private AudioCache statusHelperRef;
    private CacheSyncTask cacheTask;

    /**
     * Resource id of the app label used in fallback share text; -1 means it has not been looked up
     * yet.
     */
    int labelResId = -1;
    /**
     * pendingSoundType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex survive the
     * round trips to the settings screen and the permission prompt; -1 in both means no request is
     * pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat taps replace the text on screen
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyThemeColors overwrites both from the toolbar theme, and
     * the indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a bind is
     * in flight; serviceBound becomes true in onServiceConnected. onStop unbinds when either is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that control which context-menu entries are added and whether the share
     * item appears as a toolbar action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase flipped by blinkTimer on every tick; true means the next tick shows the time
     * label.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so the Handler is bound to the main thread's
     * looper and the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once by
     * refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /*
     * UI Event Handlers
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515639_activity_title);

        // The controls bar is inflated from a ViewStub. setInflatedId(-1) is View.NO_ID, so the
        // inflated view keeps the id from its own layout.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            View musicView = musicStub.inflate();
            if (musicView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily and cached; updatePlayPauseButtons repeats the same
        // null-then-find pattern, so either place may fill the field first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, since it is dereferenced without a null check;
        // the adapter is attached later by refreshList once a playlist exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up only once. -1 means it has not been resolved yet.
        if (labelResId == -1) {
            labelResId = AppInfo.getLabelResId(this);
        }

        // The playlist might be expandable.
        boolean isExpandable = false;

        // Restore saved state.
        boolean creatingDialog = false;
        // Restores the track-info and menu state saved by onSaveInstanceState, using the same
        // keys. creatingDialog becomes true when the info dialog was open or a fetch was pending,
        // which later forces the saved playlist to load at any age.
        if (savedInstanceState != null) {
            creatingDialog = showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            // The key spelling must stay identical to the one in onSaveInstanceState or the value
            // is lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState
                .getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                creatingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spin saved as pending is restarted by onCreateOptionsMenu once the refresh item
            // exists.
            refreshSpinning = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            isExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a requested index is played after both the playlist
            // and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstPlay = false;

        // Check the playlist status before we access the playlist.
        if (!Audio515639_PlaylistManager.isLoadingOrExpanding(this)) {
            isExpandable = Playlist.isExpandable(this,
                R.array.Audio515639_track_types,
                R.array.Audio515639_track_files);
            if (isExpandable) {
                // An expandable playlist needs the refresh action in the menu so the user can
                // expand it again.
                needRefresh = true;

                // If we are going to show track info, must not expand until it
                // is complete.
                if (!showingTrackInfo && !creatingDialog) {
                    // Load it if it is more than a day old.
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    // Load it no matter how old it is.
                    loadPlaylistIfStale(0);
                }
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // Its id is the class name, the same id expandPlaylist uses, and hasSameId
                // compares playlists with the service by that id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio515639/playlist_954661_714959_515639";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                    R.array.Audio515639_track_files,
                    R.array.Audio515639_track_titles,
                    R.array.Audio515639_track_descriptions,
                    R.array.Audio515639_track_types);
                // The shuffle and repeat modes come from the preferences file, so the list opens
                // in the modes the user last picked.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // PlaylistIsExpandable value is kept. needRefresh follows it in the fresh case only.
            if (savedInstanceState == null) {
                isExpandable = Playlist.isExpandable(this,
                    R.array.Audio515639_track_types,
                    R.array.Audio515639_track_files);
                needRefresh = isExpandable;
            }

            if (Audio515639_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Stored for onRestart and onStop, which only talk to the playlist manager for expandable
        // playlists.
        playlistExpandable = isExpandable;

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
            findViewById(R.id.contentAdLayout));

        // Remember the screen rotation.
        WindowManager windowManager = (WindowManager) getSystemService(
            Context.WINDOW_SERVICE);
        // The rotation is recorded into lastRotation when the default display is available.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text for one item: the title, then any artist, album and year in brackets
     * joined by commas, then the URI for a remote item. Example: title "Song", artist "A", no
     * album, year "2001", remote → "Song (A, 2001) " plus the URI. With no title the URI alone is
     * used, and the whole result is wrapped in the listening_to format string.
     */
    private String getDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one of the three parts is non-empty, so
                // a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                description = title;
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is re-read on each start, since it can change while the screen
        // is stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the service so we can get updates.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixleto.nuevoluna.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null; onStop unregisters it and nulls
        // the field, so one start/stop cycle registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixleto.nuevoluna.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixleto.nuevoluna.broadcast.ERROR");
            // Intents that reach an IntentFilter through action matching carry no category of
            // their own, so the CATEGORY_DEFAULT added here does not stop them from matching.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixleto.nuevoluna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                    intentFilter);
            }
        }

        // The manager's replies can arrive only after this registration. A reply broadcast while
        // the screen is stopped is missed, which is why onRestart re-queries the manager's status.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.ixleto.nuevoluna.Audio515639.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This runs before the bind completes, so it usually draws the stopped state;
        // onServiceConnected redraws once the service is known.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need a refresh on return. An EXPANDED status means an
        // expansion finished while the screen was stopped, so it expands again; SAVED reloads only
        // if the file is older than a day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status =
                Audio515639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause so refreshList can restore
        // them when the list is rebuilt.
        savePosition();
        // retainingConfig is set by onRetainCustomNonConfigurationInstance during a configuration
        // change and cleared on each pause.
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, since the expansion already
        // saves its own result.
        if (playlistExpandable && !Audio515639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so it stops touching this activity's playlist and cache
        // service after the screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is done for a bind still in flight too; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Set all these to null so we know not to send updates.
        trackTitleView = null;
        // updatePlaybackUi looks the seek bar up again and setTrackTitle re-finds the title view,
        // so both come back on the next start.
        progressBar = null;

        // A running spin is collapsed; a later PLAYLIST_EXPANDED broadcast will not reach this
        // screen once its receiver is gone.
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // A pending metadata fetch is cancelled and its track dropped so no result is delivered to
        // a destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrack = null;

        // audioService is nulled here but not in onStop, so code guarded by audioService != null
        // can still run while the screen is merely stopped.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and a fixed string
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is reloaded into the same content slot used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
            findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        // The settings screen reports nothing useful in resultCode, so the permission is
        // re-checked directly. If writing is now allowed and a sound request is pending, the flow
        // moves on to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == MAKE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) &&
                    (pendingTrackIndex != -1)) {
                    requestStoragePermissionForSound(pendingSoundType,
                        pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes are passed to the base class after this screen's own check.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's playlist to the service before starting it, so pressing
            // play here takes over playback from any other playlist. The index sent is the
            // playlist's current one, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    playIntent.putExtra(
                        "com.ixleto.nuevoluna.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            }
            else if (viewId == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows are redrawn; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // Just manipulate the playlist.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }

                return;
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local playlist advances with MANUAL as the reason and the list
                // redraws.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    // Just manipulate the playlist.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist, so it works even
                // before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                return;
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycle through the loop modes.
                Playlist.RepeatMode loop = getRepeatMode();
                // Each tap moves one step in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and
                // shows a toast naming the new mode.
                switch (loop) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is written only when a fetch is under way; onCreate then reopens the
        // progress dialog and a new fetch starts.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is open;
        // otherwise the value from the last restore is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The pending spin is saved under the StartProgressWhenActionReady key that onCreate reads
        // back.
        outState.putBoolean("StartProgressWhenActionReady",
            refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchIfThemed) {
        // -1 means no swatch; the music bar background is only changed when a real colour arrives.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The themed colour, possibly -1, is passed through so applyThemeColors can fall back to
        // the toolbar theme's text colour.
        applyThemeColors(swatchIfThemed);
    }

    /*
     * UI Event Handlers
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls this once per id on the first showDialog and reuses the dialog
        // afterwards, running only onPrepareDialog. removeDialog discards the cached dialog so the
        // next showDialog builds a new one.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio515639.this.showingTrackInfo =
                                false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio515639.this.showingTrackInfo =
                                false;
                        }
                    }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the fetch, drops the pending track and discards the
                            // dialog, so the next request builds a fresh one.
                            if (trackInfoTaskRef != null) {
                                trackInfoTaskRef.cancel(true);
                                trackInfoTaskRef = null;
                                pendingTrack = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog, including the first. For the info dialog it fills the views
        // from the trackInfo fields; for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        String text;
        View divider;
        View rowView;
        if (id == TRACK_INFO_DIALOG) {
            // Filled only while showingTrackInfo is true and the view exists; otherwise the dialog
            // keeps what it showed before.
            if (showingTrackInfo && (trackInfoView != null)) {
                textView = trackInfoView
                    .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title line is never blank.
                    text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Each optional section follows the same rule: its heading, row and text are shown
                // together when the field is non-empty and hidden with GONE when it is empty, so
                // empty sections take no space.
                divider = trackInfoView.findViewById(R.id.artist_heading);
                rowView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView
                    .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                rowView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView
                    .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                rowView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView
                    .findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                rowView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView
                    .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the long
                        // description has been laid out; scrolling earlier would be clamped to the
                        // old content height.
                        final ScrollView scrollview = trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog needs a pending track; without one it removes itself at the
            // bottom of this method.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // Live streams get stream statistics from MetadataTask. When the URI matches the
                // last bad one, no task is started and the info dialog opens at once with empty
                // stream info.
                if (audioItem.type.isLiveStream()) {
                    // Only fetch stream metadata when the page differs from the last bad one.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        MetadataTask.DownloadListener streamListener = new Audio515639DownloadListener(this, audioItem);
                        MetadataTask task = new MetadataTask(streamListener);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                // Not a live stream.
                pendingTrack = audioItem;
                // Other tracks have their tags read either from a bundled asset or from their
                // remote URI; both tasks report to the same callback.
                TrackInfoCallback trackListener = new Audio515639TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    trackInfoTaskRef = assetTask;
                    try {
                        String trackFile = audioItem.uri;
                        String relativeFolder = playlist.folder;
                        // The playlist folder is prefixed when set. Example: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3"; an empty folder leaves "a.mp3".
                        String assetPath = ((relativeFolder != null) && !"".equals(relativeFolder))
                            ? relativeFolder + "/" + trackFile : trackFile;
                        // openFd throws IOException when the asset cannot be opened. The catch
                        // clears the pending fetch and posts a runnable for the item instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        hideTrackInfoProgress();
                        if (handler != null) {
                            handler.post(new Audio515639TrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Tracks that are not assets are read from their URI by StreamTrackInfoLoader.
                StreamTrackInfoLoader remoteTask = new StreamTrackInfoLoader(trackListener);
                trackInfoTaskRef = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending track, for example after the fetch was cancelled, the dialog is
            // removed in a posted runnable so the removal runs after the current show call
            // returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * The item id stores the row position and the group id stores the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. The
     * ringtone entry needs a telephony radio, and track info needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
        // Add track info, ringtone, notification, alarm and share options.
        if ((playlist != null) && playlist.isValidIndex(
            selectedPosition)) {
            AudioItem audioItem = playlist.getItem(
                selectedPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, selectedPosition,
                    0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, selectedPosition, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, selectedPosition, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, selectedPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, selectedPosition, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (trackIndex < 0) {
            return;
        }

        // playTrack sets the current index and starts the service on that row.
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the stored shuffle mode is checked: SEQUENTIAL checks
        // shuffle_mode_off, anything else checks shuffle_mode_on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu
                    .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is the default and covers OFF and any value not named in the
                // switch.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is promoted to an always-visible toolbar action with its own icon when enabled;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a spin was requested before
        // the menu existed, it starts now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater and a false
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu puts the track position in the item id and the action in the group id
        // (see onCreateItemContextMenu), so the position is read here and the group is switched on
        // below.
        final int contextMenuPosition = item.getItemId();
        // -1 is RecyclerView.NO_POSITION; such items did not come from a row menu and go to the
        // base class.
        if (contextMenuPosition == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent cacheIntent;
        AudioItem audioItem;

        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound takes two permissions in order: write-settings first, through the
            // system screen when it is missing, then external storage. Each step stores the sound
            // type and row in the pending fields.
            case 1:
                // Ringtone.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, contextMenuPosition);
                    }
                    else {
                        requestSettingsPermissionForSound(1, contextMenuPosition);
                    }
                }
                return true;

            case 2:
                // Notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, contextMenuPosition);
                    }
                    else {
                        requestSettingsPermissionForSound(2, contextMenuPosition);
                    }
                }
                return true;

            case 3:
                // Alarm.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, contextMenuPosition);
                    }
                    else {
                        requestSettingsPermissionForSound(3, contextMenuPosition);
                    }
                }
                return true;

            // Builds a plain-text ACTION_SEND intent from the item's description. A missing
            // playlist or item shows an error toast and starts nothing.
            case 4:
                if (shareMenuEnabled) {
                    // Share.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(
                            contextMenuPosition);
                        if (audioItem != null) {
                            String description = getDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, labelResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(Audio515639.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio515639.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // Storing pendingTrack and showing the progress dialog is how the fetch starts;
            // onPrepareDialog picks the track up and launches the right task.
            case 6:
                // Track info.
                if (playlist != null) {
                    audioItem = playlist.getItem(
                        contextMenuPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Cache-and-play downloads a non-stream cacheable track, and the cache service fires a
            // PendingIntent that starts AudioService on that row once the download is done.
            case 11:
                // Cache and play.
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(
                    contextMenuPosition);

                if ((audioItem == null) || !audioItem.isCacheable() ||
                    audioItem.type.isLiveStream()) {
                    return true;
                }

                // Each PendingIntent gets a fresh request code. Intents that differ only in extras
                // are otherwise treated as the same PendingIntent, and an earlier one would be
                // reused.
                int notificationId = IdGenerator.nextId();

                Playlist audioPlaylist = playlist;
                String title = audioItem.title;
                Intent audioIntent = new Intent(
                    "com.ixleto.nuevoluna.audio.action.PLAY", null,
                    this,
                    AudioService.class);
                audioIntent.putExtra(
                    "com.ixleto.nuevoluna.extra.TRACK_INDEX",
                    contextMenuPosition);
                audioIntent.putExtra(
                    "com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);

                // Tell AudioService which playlist we started with.
                if (audioPlaylist != null) {
                    audioIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_ID", audioPlaylist.id);
                }

                // Tell AudioService which activity we came from.
                audioIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio515639_PlaylistManager.getPrefsName());

                if ((title != null) && !title.isEmpty()) {
                    audioIntent.putExtra(
                        "com.ixleto.nuevoluna.extra.TITLE", title);
                }

                // Add an intent to load the playlist.
                Intent playlistLoadIntent =
                    Audio515639_PlaylistManager.loadIntent(
                        this, "Audio515639_playlist.json");
                audioIntent.putExtra(
                    "com.ixleto.nuevoluna.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this,
                    notificationId, audioIntent, 0);

                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                // the URI, the autoplay flag and the play intent to AudioCacheService.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {
                    cacheIntent = new Intent(
                        "com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Cache only: same filters as above but no autoplay. Live streams and non-cacheable
            // items are ignored without feedback.
            case 12:
                // Cache.
                if (playlist != null) {
                    audioItem = playlist.getItem(
                        contextMenuPosition);

                    if ((audioItem != null) && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        cacheIntent = new Intent(
                            "com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel caching.
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(
                        contextMenuPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Resume and start both play the row through playTrack; the service decides where
            // playback begins.
            case 14:
                // Resume playing.
            case 15:
                // Start playing.
                playTrack(contextMenuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only to the row the service is currently on in this playlist,
            // and both clear resumePosition and the pause-when-prepared flag before sending the
            // intent.
            case 16:
                // Pause.
                if ((audioService != null) && (playlist != null) &&
                    playlist.hasSameId(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextMenuPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setPauseWhenPrepared(false);

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Stop.
                if ((audioService != null) && (playlist != null) &&
                    playlist.hasSameId(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextMenuPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setPauseWhenPrepared(false);

                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:
                // Reset progress
                if ((audioService != null) && (playlist != null)) {
                    boolean result = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // cleared. For any other row only the cached progress is cleared, which needs
                    // the bound cache service; the rows redraw only when something was reset.
                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextMenuPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setPauseWhenPrepared(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.getUri(contextMenuPosition), 0);
                        }

                        result = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(
                            playlist.getUri(contextMenuPosition), 0);

                        result = true;
                    }
                    if (result) {
                        // Force a refresh.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deleting the cached file goes to the bound service directly, or to AudioCacheService
            // with a DELETE intent for the URI.
            case 19:
                // Clear cache.
                if (playlist != null) {
                    audioItem = playlist.getItem(
                        contextMenuPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        cacheIntent = new Intent(
                            "com.ixleto.nuevoluna.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This entry shows a no_current_track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                String description = "";
                // The share text prefers the service's now-playing text when a track is loaded
                // (skipping the placeholder) and appends the URI of a remote item. Without a
                // loaded track it describes the playlist's current item; an empty result falls
                // back to the app name.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = getDescription(audioItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppInfo.getAppName(this, labelResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Repeat items act only when a playlist exists; otherwise result stays false and the
            // item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // The shuffle items leave result false, so after switching the mode the item is also
            // offered to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }

        // The base class sees only the items this switch did not claim.
        if (!result && super.onOptionsItemSelected(item)) {
            return true;
        }

        return result;
    }

    /*
     * Utility methods.
     */

    private void savePosition() {
        // Saves into the activity's private preferences. The first fully visible row becomes
        // listIndex, with NO_POSITION stored as 0. The player state name and current track are
        // written only when a playlist exists, and commit writes synchronously.
        if (layoutManager != null) {
            // Remember the scroll position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Write the player state.
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists, and the service's playlist has
        // the same id; every playback broadcast and control check relies on it.
        if ((audioService != null) && (playlist != null) &&
            playlist.hasSameId(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings needs the user's explicit grant, which canWrite
        // reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // Before Marshmallow no permission is needed.
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as telephony present; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private boolean cachedFileExists(String file) {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // cache service maps the name to a path and the file is checked on disk.
        return (cacheService != null) && (file != null) && (file.length() > 0) &&
            new File(cacheService.getFilePath(file)).exists();
    }

    /*
     * Playback control methods.
     */

    private void playTrack(int trackIndex) {
        // The index is set first so the service receives a playlist whose current index is already
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
            adapter.getItem(trackIndex) : null;
        // Playback needs both the adapter's item for the row and a bound service; otherwise the
        // tap only moves the index.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPauseWhenPrepared(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX",
                trackIndex);
            startService(playIntent);

            // Nulling the title view makes the next setTrackTitle call look it up again.
            trackTitleView = null;

            // When not bound, the play intent is reused to bind, and onServiceConnected redraws;
            // when bound, the UI is redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The mode goes to the local playlist and to the service's playlist, which may be a different
     * object. The service's copy is reshuffled only when sharesShuffleWith reports that it does
     * not share the local playlist's shuffle. The name is stored under PLAYLIST_MODE for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If we are setting to shuffle, let's shuffle.
                if ((playlist == null) ||
                    !audioPlaylist.sharesShuffleWith(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; only the indicator button passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolours the icon with activeColor; the other cases reset the shuffle
            // drawable and use inactiveColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
        String toastMessage) {
        // The service gets the new repeat mode first, then the local playlist, the indicator and
        // the REPEAT_MODE preference read by getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the normal repeat
            // drawable but uses the active tint; OFF and anything else use the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are redrawn from the stored preference modes, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void requestSettingsPermissionForSound(int soundType,
        int trackIndex) {
        // The request is recorded first so onActivityResult can continue it when the user returns
        // from the settings screen.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(
            R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same listener serves both buttons, so which tells them apart. Positive
                    // opens this package's write-settings screen for a result; negative and any
                    // other value drop the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Try to get the permission.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:com.ixleto.nuevoluna"));
                            startActivityForResult(intent,
                                MAKE_SETTINGS_PERMISSION_REQUEST);
                            return;

                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void requestStoragePermissionForSound(int soundType,
        int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // The sound type doubles as the permission request code, so onRequestPermissionsResult can
        // tell which sound to set from the code alone.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(
                                        Audio515639.this,
                                        new String[]
                                            {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        pendingSoundType);
                                    return;

                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]
                        {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, soundType);
            }
        }
        else {
            // Permission has already been granted.
            switch (soundType) {
                // With the permission already granted, the menu types 1, 2 and 3 map to
                // RingtoneManager's ringtone, notification and alarm types, and the pending
                // request is cleared.
                case 1:
                    setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String prompt,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the which argument; a
        // back-press or outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Null and empty messages are ignored; the single cached toast is created on first use and
        // reused after that.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams cannot be saved as sounds, and a ringtone needs telephony. Both
                    // are refused with a toast before the service is started.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work, receiving the item, the playlist folder
                    // for locating assets, and the RingtoneManager type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int textId;
        // The argument must be one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM; any other value throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(textId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // Request codes are the menu sound types 1 to 3.
        switch (requestCode) {
            // A granted permission sets the pending row as the sound for that code; an empty
            // result array means the request was cancelled.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Codes other than 1 to 3 are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, so it is never
        // replayed.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * setTotalTime, setCurrentTime and setTrackTitle look their view up on first use and do
     * nothing when the layout lacks it.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        // statusText is recorded even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again when onStop has cleared it.
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist.
        // Example: playing=true while the service plays another screen's playlist still shows the
        // play button.
        boolean showingPlayer = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlayer) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches or updates the adapter and scrolls to the row saved by savePosition. It then starts
     * any requested track if the service is preparing, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515639));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track is consumed here whether or not it played. If the service is not
            // bound yet, the request stays for onServiceConnected.
            if (autoPlayTrack >= 0) {
                // Start playing the requested track.
                boolean same = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (pendingFirstPlay) {
                boolean same = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to start, pendingFirstPlay is left untouched.
                return;
            }

            pendingFirstPlay = false;
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetTextBlink() {
        // The timer may have stopped in its invisible phase, so the label is made visible again
        // explicitly.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view serves as the spinner. With no item yet,
     * refreshSpinning records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without an item, so a pending spin request is dropped too.
        refreshSpinning = false;
    }

    private boolean isNewHtml(String uri) {
        // False for a null URI and for the last URI that produced bad stream data; only other URIs
        // justify a new fetch.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Called when a fetch finishes. The fetch state is cleared at once, and the dialog swap is
     * posted to the main handler so it runs on the UI thread: the progress dialog is removed, the
     * strings are filled, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        hideTrackInfoProgress();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setDialogStrings(audioItem, streamInfo);
                    refreshTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    void hideTrackInfoProgress() {
        // Dropping both references means onSaveInstanceState no longer stores a pending track, so
        // recreation will not reopen the progress dialog.
        trackInfoTaskRef = null;
        pendingTrack = null;
    }

    void refreshTrackInfoViews() {
        // New track info starts at the top instead of at the offset saved for an earlier dialog.
        trackInfoScrollY = 0;
    }

    /** The dialog's one button is built with it, so nothing changes here. */
    void updateTrackInfoButtons() {
    }

    private void setDialogStrings(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // A real StreamInfo (not the shared empty instance) adds the current song under the
        // station title, separated by a blank line. It also builds a statistics block: online or
        // offline, current and unique listeners, peak, maximum and bitrate, each on its own line.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
                ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                : audioItem.title;
            shoutcastText = new StringBuilder()
                .append(getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners),
                    Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared for every item, so onPrepareDialog hides those three
        // sections; only the title, statistics and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private SharedPreferences getPrefs() {
        // A shared preferences file for shuffle and repeat modes, separate from the
        // activity-private preferences that savePosition writes.
        return getSharedPreferences("com.ixleto.nuevoluna.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The stored name defaults to OFF. valueOf returns a constant or throws, so the
            // fallbacks below are reached only when no preferences object is available.
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        // Fallback order: the local playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same scheme as getRepeatMode: the PLAYLIST_MODE name defaults to SEQUENTIAL, with
            // the playlist, the service and SEQUENTIAL as fallbacks.
            String shuffle = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void applyThemeColors(int swatchIfThemed) {
        // -1 means no colour was given. The toolbar theme's text colour is then used, and when no
        // toolbar theme attribute resolves (id 0), activeColor keeps its previous value.
        if (swatchIfThemed == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchIfThemed = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = swatchIfThemed;
            }
        }
        else {
            activeColor = swatchIfThemed;
        }

        // inactiveColor starts equal to activeColor and becomes a dimmed variant whenever a
        // toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedIconColor(
                ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        // Transport buttons, the title and the time labels take the active colour; the shuffle and
        // repeat indicators start in the inactive colour until updateModeIndicators recolours
        // them.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must supply the recycler, the music_controls stub and the contentAdLayout
        // slot that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /*
     * Service methods.
     */

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The bar is interactive only while the service holds this playlist; otherwise
            // everything resets to zeros and the no-track title below.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now-playing text only when it is
                    // unset or still the placeholder, so a newer title from a broadcast is kept.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(
                            R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 from the service means no position; the bar and the label then show zero.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(
                            currentPosition);
                    }
                    else {
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int totalTime = audioService.getDuration();
                    // The total time shows "0:00" when the duration is -1.
                    String totalTimeString = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying()) {
                        // Start the progress bar updater
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                            // Only user drags seek, and only when this playlist is the one
                            // playing; the time label follows the thumb either way.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(
                            SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(
                            SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTextBlink();
            // Rows are redrawn so none of them still shows the old playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylistIfStale(long staleMillisecs) {
        // Asks the manager to load the saved playlist file if it is no older than staleMillisecs.
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.LOAD",
            null, this, Audio515639_PlaylistManager.class);
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME",
            "Audio515639_playlist.json");
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS",
            staleMillisecs);
        startService(intent);
    }

    /**
     * Registers an empty playlist with the same key, id and modes as the static build in onCreate
     * as the manager's current playlist. The manager fills it from the four resource arrays and
     * saves it to the JSON file, then replies with PLAYLIST_EXPANDED. The spinner runs until that
     * reply or an expansion error.
     */
    private void expandPlaylist() {
        // The application context is used, so the service intent does not carry a reference to
        // this activity.
        Intent intent = new Intent("com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio515639_PlaylistManager.class);

        // Create the new playlist.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio515639/playlist_954661_714959_515639";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio515639_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio515639_track_files);
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio515639_track_titles);
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio515639_track_descriptions);
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio515639_track_types);
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME",
            "Audio515639_playlist.json");
        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        startRefreshSpin();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static current-playlist slot just before the service starts.
        Intent intent = new Intent("com.ixleto.nuevoluna.Audio515639.PlaylistManager.action.SAVE",
            null, this,
            Audio515639_PlaylistManager.class);

        intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME",
            "Audio515639_playlist.json");
        Audio515639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles an arriving playlist with the service. A service playlist that differs and has
     * another id is left alone and nothing is handed over. With the same id, the service's current
     * track is located in the incoming playlist before the hand-over. Example: the service is on
     * track 3, and the new list has one extra track in front, so indexOf or indexOfUri finds it at
     * 4 and 4 becomes current.
     */
    private void syncPlaylist(Playlist incomingPlaylist) {
        if ((audioService != null) && (incomingPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.hasSameId(incomingPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on current in the incoming playlist.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still the
                    // service's current item; otherwise the item is searched by identity and then
                    // by URI, and -1 means not found.
                    if ((currentIndex == -1) ||
                        !AudioItem.areSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = incomingPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index not valid in the incoming playlist, -1 included, leaves its current
                    // index unchanged.
                    if (incomingPlaylist.isValidIndex(currentIndex)) {
                        incomingPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state into the incoming playlist, so row rendering
                // and savePosition reflect what the service is doing.
                incomingPlaylist.playerState = audioService.getState();
            }

            // Reached when the service holds a matching playlist, a same-id one, or none; the
            // incoming playlist becomes the service's and resumePosition is reset.
            audioService.setPlaylist(incomingPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /*
     * Private Classes
     */

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is unwrapped from the ServiceBinder's serviceRef; serviceBound is
            // then set so playTrack stops rebinding.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A pause that happened while this screen was away sent no broadcast here, so blinking
            // is started from the service's state.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist. A service with the same id keeps
                // its own instance, which this screen adopts so index changes made by either side
                // appear in the list. A different playlist is left untouched.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    // Send our playlist over.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPauseWhenPrepared(false);
                }
                else if (playlist.hasSameId(audioPlaylist)) {
                    // Make the audio service's playlist our own.
                    playlist = audioPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setPauseWhenPrepared(false);

                    // Re-set the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // The autoplay request from the launching intent takes priority over
                // pendingFirstPlay, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                }
                else if (pendingFirstPlay) {
                    playTrack(0);
                    pendingFirstPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service.

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at the shared cache file, and this screen's own cache
            // file is merged into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio515639" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // statusHelperRef is cleared together with the bound flag on disconnect.
            statusHelperRef = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second: the bar and label take the current position, and -1 shows
     * "0:00". The loop ends when the service stops playing or onStop has cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio515639.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, in the background. It reports whether anything changed so onPostExecute can redraw
     * the rows. The activity field must be set before execute, since doInBackground dereferences
     * it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515639 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With caching disabled, keepCache is false, so every downloaded record counts as
                // missing and gets uncached.
                boolean keepCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isInService = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // The current track counts only when the service holds this playlist;
                    // otherwise AudioItem.empty() stands in for it in the isSameAs checks.
                    AudioItem currentTrack = isInService ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked on each pass so onStop's cancel ends the loop
                    // promptly.
                    for (int i = 0;
                        (i < size) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone is uncached. A
                                // DOWNLOADED state without the flag is fixed from the disk check:
                                // the flag is set when the file exists, otherwise the state resets
                                // to NONE.
                                if (item.downloaded) {
                                    // Check whether the file exists.
                                    boolean fileExists = keepCache && activity.cachedFileExists(item.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCache && activity.cachedFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, queued non-stream cacheable tracks start
                                // downloading; a PLAYING or STREAMING state left on a track that
                                // is not the service's current one becomes STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isInService || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current track takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // record is left as it is.
                            if (isInService && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.cacheService.setStatus(uri, state);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Just use the playlist.
                    int size = activity.playlist.size();

                    for (int i = 0;
                        (i < size) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    // Check whether the file exists.
                                    boolean fileExists = keepCache && activity.cachedFileExists(item.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean deviceFileFound = keepCache && activity.cachedFileExists(item.fileName);
                                    if (deviceFileFound) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            // doInBackground returns an autoboxed boolean, so the cast to Boolean holds.
            Boolean result = (Boolean) object;

            // Rows are redrawn only for an uncancelled run that changed something and while the
            // recycler still exists.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
