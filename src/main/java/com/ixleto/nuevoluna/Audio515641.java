/*
 * Keeps one playlist in step with a bound AudioService and with the playlist manager service. The
 * lifecycle methods, the service connection and two local broadcast receivers share the playlist,
 * service and track info fields. onCreate picks where the list comes from, onStart binds and
 * registers, the connection reconciles the two lists, and onStop saves, unbinds and unregisters.
 * Track info runs as a chain: the context menu sets pendingTrackItem, preparing the progress
 * dialog runs fetchTrackInfo, and a task's callback fills the fields and shows the info dialog.
 * Setting a system sound may pass through the write-settings screen and a storage permission
 * request, and its code and track are kept in two fields along the way.
 */
package com.ixleto.nuevoluna;

import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Player screen of the playlist Audio515641, in the shape of its sibling screens: the list comes
 * from Audio515641_PlaylistManager (loaded, or expanded and saved), plays through the AudioService,
 * and each track's context menu offers track info, the three system sounds and sharing. The track
 * info helpers (TrackInfoDownloadListener, TrackInfoLoadedCallback, ShowEmptyTrackInfoRunnable) call
 * back into it.
 */
public class Audio515641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /** Dialog ids, the same as the siblings'; the track info helpers use them too. */
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Preparing this dialog starts the lookup for pendingTrackItem; see onPrepareDialog.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the write-settings screen. It lies outside 1 to 3, the codes that the sound
   * permission requests use.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * One day in milliseconds. It is the MAX_AGE_MILLISECS sent with an ordinary load in onCreate
   * and onRestart.
   */
  private static final long PLAYLIST_MAX_AGE = 86400000L;
  private static final String PLAYLIST_FILENAME = "Audio515641_playlist.json";
  /**
   * Used as the builder key of every list built here, whether it is built from the arrays or for
   * expanding.
   */
  private static final String PLAYLIST_FOLDER = "Audio515641/playlist_954661_714959_515641";
  /**
   * Both mode keys live in the preferences file that getModePreferences opens, not in this
   * screen's own getPreferences file.
   */
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * Prefix of the extras sent to the playlist manager, and of the STATUS extra read from its error
   * broadcast.
   */
  private static final String EXTRA = "com.ixleto.nuevoluna.PlaylistManager.extra.";
  /**
   * ParentChecker holds no state, so one shared instance serves every call.
   */
  private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * URI of a live stream whose stats lookup failed before. For that URI, fetchTrackInfo shows
   * empty stats instead of asking again. The field is saved and restored under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True from the moment track info is filled until the dialog's OK or cancel. It gates the
   * binding in onPrepareDialog, and it makes onCreate accept a saved playlist of any age.
   */
  boolean showingTrackInfo;
  /**
   * onPrepareDialog binds these track info fields into the dialog. showTrackInfo or the helper
   * classes fill them, and they survive recreation through the saved state.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the dialog. It is restored from the saved state and reset to 0 by
   * refreshTrackInfoViews before new info is shown.
   */
  private int trackInfoScrollY;
  /**
   * Track whose info is being fetched. The context menu sets it before the progress dialog shows,
   * onPrepareDialog reads it, and hideTrackInfoProgress clears it.
   */
  private AudioItem pendingTrackItem;
  /**
   * The running lookup, or null. It is cancelled on destroy or when the progress dialog is
   * cancelled.
   */
  private TrackInfoTask trackInfoTask;
  /**
   * Inflated in onCreateDialog; null until the track info dialog is first created.
   */
  private View trackInfoView;

  /**
   * Created along with the activity on the main thread, so runnables posted to it change dialogs
   * on that thread.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  /**
   * serviceBinding is set when bindService is called, and serviceBound when the connection
   * arrives. onStop clears both, and onStart binds only when both are false.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Null until the list is built, loaded or expanded; most methods check for this.
   */
  private Playlist playlist;
  /**
   * True when the track arrays call for expanding. The playlist manager then loads, expands and
   * saves the list instead of this screen building it.
   */
  private boolean playlistExpandable;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that a spinner is wanted before the options menu exists; onCreateOptionsMenu applies
   * it.
   */
  private boolean refreshPending;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Last title written to track_title. It is saved, and updatePlaybackUi compares it with no_track
   * to decide whether it may be replaced.
   */
  private String statusText;
  /**
   * A single toast, reused so that a new mode message replaces the one already on screen.
   */
  private Toast toast;
  private int labelResId = -1;
  /**
   * Track index from the AutoPlayTrack extra, or -1 for none. It is played once both the list and
   * the service are present, then reset to -1.
   */
  private int autoPlayTrack = -1;
  /** Request code (1 ringtone, 2 notification, 3 alarm) and track of a sound set across a permission request. */
  private int pendingSoundRequest = -1;
  private int pendingSoundTrack = -1;
  /**
   * Both colours are overwritten by applyThemeColors in onCreate and again when the toolbar
   * colours arrive.
   */
  private int onColor = 0xdfffffff;
  private int offColor = 0xdfffffff;
  /**
   * Visibility the blinker applies on its next tick.
   */
  private boolean timeVisible;

  /** Flashes the current time while this playlist is paused. */
  private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the flag and then flips it, so the time shows on one tick and hides on
      // the next.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Shows the service position now and re-posts itself every 1000 ms while the service plays; the
   * chain ends once playback stops. A position of -1 shows 0:00.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        seekBar.setProgress(position);
        setText(R.id.time_current, position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      }
    }
  };

  /** A service already holding this playlist keeps its instance, with its index and state. */
  private final ServiceConnection playerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The reference taken from the binder may be null. The UI is updated first in either case,
      // and everything after that needs a service.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService == null) {
        return;
      }
      if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
        timeBlinker.start();
      }
      // There are three cases. If the service holds a non-empty list with this id, its instance
      // replaces ours, so the index and state carry over. If it holds a non-empty list with
      // another id, neither list changes. If it holds no list, ours is handed to it.
      if (playlist != null) {
        Playlist theirs = audioService.getPlaylist();
        if (theirs != null && theirs.size() != 0) {
          if (playlist.hasSameId(theirs)) {
            playlist = theirs;
            audioService.resumePosition = 0;
            audioService.setPauseWhenPrepared(false);
            refreshPlaylistAdapter();
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setPauseWhenPrepared(false);
        }
        // A pending auto-play waits for both a list and a service. It starts here or in
        // refreshPlaylistAdapter, whichever has both first.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate sets the layout through setContentView and sets up the toolbar, so the
    // views looked up below already exist.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio515641_activity_title);
    ViewStub controls = findViewById(R.id.music_controls);
    controls.setLayoutResource(R.layout.music_controls);
    // -1 is View.NO_ID, so the inflated root keeps the id that its own layout gives it.
    controls.setInflatedId(-1);
    controls.inflate();
    // This activity's onClick handles all six controls.
    for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
      findViewById(id).setOnClickListener(this);
    }
    currentTimeView = findViewById(R.id.time_current);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    labelResId = AppInfo.getLabelResId(this);

    // These keys match the ones written in onSaveInstanceState, including the spelling
    // LastBad7Html. A missing GettingTrackInfo leaves pendingTrackItem null.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      if (savedInstanceState.getString("StatusText") != null) {
        setTrackTitle(savedInstanceState.getString("StatusText"));
      }
    }
    autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

    // While the manager loads or expands, its broadcast brings the playlist.
    playlistExpandable = Playlist.isExpandable(this, R.array.Audio515641_track_types, R.array.Audio515641_track_files);
    // There are three ways to start. If the manager is already busy, its broadcast will deliver
    // the list, and the spinner shows only for an expansion. An expandable list is loaded from the
    // saved file. Any other list is built here from the resource arrays and shown at once.
    if (Audio515641_PlaylistManager.isLoadingOrExpanding(this)) {
      if (Audio515641_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    } else if (playlistExpandable) {
      // While track info is shown or fetched, any saved file is taken, however old.
      loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0L : PLAYLIST_MAX_AGE);
    } else {
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = PLAYLIST_FOLDER;
      builder.addTracks(this, R.array.Audio515641_track_files, R.array.Audio515641_track_titles,
          R.array.Audio515641_track_descriptions, R.array.Audio515641_track_types);
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getSavedShuffleMode();
      builder.repeatMode = getSavedRepeatMode();
      // The id is this class's name in every build, so lists built here and lists built by
      // expandPlaylist carry the same id.
      builder.id = getClass().getName();
      playlist = builder.build();
      refreshPlaylistAdapter();
    }
    // The volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    // Opaque white until onPostCreate calls onToolbarSwatchReady(-1, -1), which recolours the
    // controls from the toolbar theme.
    applyThemeColors(0xffffffff);
  }

  @Override
  protected void onStart() {
    super.onStart();
    PodcastPreferences.getPlayerType(this);
    // Binding is skipped while bound or while a bind is pending. A start after onStop binds again,
    // but a repeated onStart does not.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ixleto.nuevoluna.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
      bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered once per start; onStop unregisters them and sets the fields back to
    // null.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.broadcast.STATE_CHANGED");
      filter.addAction("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixleto.nuevoluna.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (playlistReceiver == null) {
      // The manager's action prefix plus "broadcast." names the four events;
      // PlaylistManagerReceiver strips this prefix off again.
      String prefix = Audio515641_PlaylistManager.getActionPrefix() + "broadcast.";
      IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
      filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "PLAYLIST_EXPANDED");
      filter.addAction(prefix + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // Runs before the connection arrives, using whatever service reference is still held from an
    // earlier bind.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable list depends on the manager, so only that case checks the manager's
    // status here.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      // A list expanded or saved while this screen was away is taken up now.
      PlaylistStatus status = Audio515641_PlaylistManager.readStatus(this);
      // EXPANDED expands the list again and SAVED reloads a file up to a day old; any other status
      // changes nothing.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and playback state are written on every pause, so they always hold what the
    // last visit left.
    savePlaylistState();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The list is saved only when the manager is not already saving or expanding.
    if (playlistExpandable && !Audio515641_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Unbinding also covers a bind that is still pending, because the connection was registered
    // when bindService was called.
    if (serviceBound || serviceBinding) {
      unbindService(playerServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Also clears refreshPending, so no spinner is carried into the next start.
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running lookup; the task and the pending track are then cleared.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
    }
    hideTrackInfoProgress();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored only when set, so onCreate reads null back otherwise.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog's view only while the dialog shows; otherwise
    // onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // refreshPending is stored under the key StartProgressWhenActionReady.
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isParentReachable() {
    // ParentChecker ignores the theme family, so the Up arrow shows when any class in
    // activity_000_classes resolves.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio515641_activity_title);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 keeps the controls' own background. The text colour, including -1, goes to
    // applyThemeColors.
    if (color != -1) {
      findViewById(R.id.music_controls).setBackgroundColor(color);
    }
    applyThemeColors(textColor);
  }

  /** -1 takes the toolbar theme's text colour; the indicators' off colour is its dimmed shade. */
  private void applyThemeColors(int color) {
    int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    // A zero style counts as no toolbar theme. With color -1 and a theme, onColor becomes the
    // theme's text colour. With color -1 and no theme, the previous onColor stays. Any other
    // colour is used as given. Without a theme, offColor equals onColor, so off indicators look
    // the same as on ones.
    if (color != -1) {
      onColor = color;
    } else if (toolbarStyle != 0) {
      onColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
    }
    offColor = toolbarStyle != 0 ? ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarStyle), onColor) : onColor;
    // Playback buttons are tinted, and titles and times coloured, with onColor. The mode
    // indicators are handled by updateModeIndicators.
    for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
      ((ImageView) findViewById(id)).setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }
    for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
      ((TextView) findViewById(id)).setTextColor(onColor);
    }
    updateModeIndicators();
  }

  private void updateModeIndicators() {
    // The indicators follow the saved modes rather than the playlist fields, so they can be drawn
    // before a list exists.
    Playlist.ShuffleMode shuffle = getSavedShuffleMode();
    ImageView indicator = findViewById(R.id.indicator_shuffle);
    indicator.setColorFilter(shuffle == Playlist.ShuffleMode.SHUFFLE ? onColor : offColor, PorterDuff.Mode.SRC_IN);
    Playlist.RepeatMode repeat = getSavedRepeatMode();
    indicator = findViewById(R.id.indicator_repeat);
    // ONE_TRACK swaps the icon; only OFF dims it.
    indicator.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
    indicator.setColorFilter(repeat == Playlist.RepeatMode.OFF ? offColor : onColor, PorterDuff.Mode.SRC_IN);
  }

  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.ixleto.nuevoluna.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    // Modes are stored as enum names. A missing key gives SEQUENTIAL here, and OFF for repeat.
    return Playlist.ShuffleMode.valueOf(getModePreferences().getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    return Playlist.RepeatMode.valueOf(getModePreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
  }

  /** Applies the mode to this list and the service's, without shuffling a shared order twice. */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    // SEQUENTIAL only sets the field; neither list is reordered here.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.sharesShuffleWith(playlist))) {
        serviceList.shuffle();
      }
    }
    // Written before updateModeIndicators, which reads the modes back from these preferences.
    getModePreferences().edit().putString(PREF_PLAYLIST_MODE, mode.name()).commit();
    updateModeIndicators();
    showToast(toastMessage);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    // The service gets the mode through its setter, and the local list through its field.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    getModePreferences().edit().putString(PREF_REPEAT_MODE, mode.name()).commit();
    updateModeIndicators();
    showToast(toastMessage);
  }

  /** A null or empty message changes the mode silently, as the options menu does. */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  private void savePlaylistState() {
    // NO_POSITION, as for an empty list or one not yet laid out, is stored as 0.
    // refreshPlaylistAdapter later scrolls back to listIndex.
    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
    // This screen's own preferences, separate from the modes file.
    SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
    editor.putInt("listIndex", first == RecyclerView.NO_POSITION ? 0 : first);
    if (playlist != null) {
      editor.putString("playerState", playlist.playerState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }

  private void loadPlaylist(long maxAge) {
    // The manager reads the file name and maximum age from the extras. Its answer arrives as a
    // broadcast to PlaylistManagerReceiver.
    Intent intent = new Intent(Audio515641_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio515641_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /** The manager expands an empty root list that carries the saved modes, then saves the result. */
  private void expandPlaylist() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = PLAYLIST_FOLDER;
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = getClass().getName();
    // The root list is handed to the manager through its static current playlist before the
    // service starts. The EXPAND intent carries the resource arrays to expand into that list.
    Audio515641_PlaylistManager.setCurrentPlaylist(builder.build());
    // Started with the application context.
    Intent intent = new Intent(Audio515641_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audio515641_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515641_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515641_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515641_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515641_track_types);
    intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner shows until PLAYLIST_EXPANDED arrives, an expansion error arrives, or onStop
    // runs.
    showRefreshProgress();
  }

  private void savePlaylist() {
    Intent intent = new Intent(Audio515641_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio515641_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
    // Set before startService, because the SAVE intent names only the file and not the list.
    Audio515641_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /** Until the menu exists, the spinner is only remembered. */
  private void showRefreshProgress() {
    // For example, an expansion started in onCreate finds no menu yet. refreshPending becomes
    // true, and onCreateOptionsMenu shows the spinner later.
    refreshPending = refreshMenuItem == null;
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    refreshPending = false;
  }

  private void refreshPlaylistAdapter() {
    // The adapter is created once and then given each new list.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515641));
    } else {
      adapter.setPlaylist(playlist);
    }
    layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    // The auto-play track starts only if the service is stopped, or paused on another list. A
    // service playing, or paused on this list, is left as is. In every case the request is used
    // up.
    if (playlist != null && audioService != null && autoPlayTrack >= 0) {
      if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()))) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
  }

  /** Takes the manager's list with the saved modes, keeping the service's place in it. */
  private void adoptManagerPlaylist() {
    // Null means the manager holds no list, and nothing changes.
    Playlist newList = Audio515641_PlaylistManager.getCurrentPlaylist();
    if (newList == null) {
      return;
    }
    // Computed before playlist is replaced. The service follows the new list only if it has no
    // list or holds this screen's old one.
    boolean serviceFollows = audioService != null
        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
    newList.repeatMode = getSavedRepeatMode();
    newList.shuffleMode = getSavedShuffleMode();
    Playlist theirs = audioService != null ? audioService.getPlaylist() : null;
    // If the service is on a list with the new list's id, its current track and state move to the
    // new list. For example, if the service plays item X at index 4 of the old list and X sits at
    // index 6 of the new one, the new index becomes 6. If X is absent, indexOf gives -1, which is
    // not valid, and the index stays.
    if (theirs != null && theirs.hasSameId(newList)) {
      Playlist.checkConsistency();
      AudioItem current = audioService.getCurrentItem();
      int index = current != null ? newList.indexOf(current) : -1;
      if (newList.isValidIndex(index)) {
        newList.setCurrentIndex(index);
      }
      newList.playerState = audioService.getState();
    }
    playlist = newList;
    refreshPlaylistAdapter();
    updateModeIndicators();
    // The service moves to the new list with its resume position reset to 0.
    if (serviceFollows) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
  }

  /** The index is set on the list before the service is told, so the rows and the service agree. */
  private void playTrack(int trackIndex) {
    // A tap is ignored when the index is invalid, the list is missing or no service is bound.
    if (playlist == null || !playlist.isValidIndex(trackIndex) || audioService == null) {
      return;
    }
    playlist.setCurrentIndex(trackIndex);
    audioService.setPlaylist(playlist);
    audioService.resumePosition = 0;
    audioService.setPauseWhenPrepared(false);
    // The service supplies its own play action; the index and player type travel as extras.
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
    startService(intent);
    updatePlaybackUi();
  }

  /**
   * Callers must hold a service; this method does not check for one.
   */
  private void sendToService(String action) {
    startService(new Intent(action, null, this, audioService.getClass()));
  }

  private void setText(int id, String text) {
    ((TextView) findViewById(id)).setText(text);
  }

  private void setTrackTitle(String title) {
    statusText = title;
    setText(R.id.track_title, title);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while the service plays this list.
    boolean showPause = playing && isPlayingCurrentPlaylist();
    findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
    findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  private void stopTimeBlink() {
    timeBlinker.stop();
    // The blinker may have left the time hidden, so it is shown again here.
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /** The seek bar, times and title follow the service while it plays this playlist. */
  private void updatePlaybackUi() {
    // Looked up on every call, because progressUpdater and the receivers use this field.
    seekBar = findViewById(R.id.seekbar);
    // For another list or no service, the bar and times reset, the title becomes no_track and
    // blinking stops.
    if (!isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setText(R.id.time_current, "0:00");
      setText(R.id.time_total, "0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      return;
    }
    seekBar.setEnabled(true);
    // Duration and position are read only once a track is loaded. The updater's callbacks are
    // removed first, so only one one-second chain runs.
    if (audioService.isTrackLoaded()) {
      seekBar.setMax(audioService.getDuration());
      // A title set by a broadcast is kept; only a missing or no_track title is replaced.
      if (statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      seekBar.removeCallbacks(progressUpdater);
      progressUpdater.run();
      setText(R.id.time_total, TimeFormatter.format(audioService.getDuration()));
    }
    // The listener is set again on each call. Only user drags seek, and only while this list
    // plays.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && isPlayingCurrentPlaylist()) {
          audioService.seekTo(progress);
          setText(R.id.time_current, TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          // Play hands the service this list and asks for the list's current index, or 0 when
          // there is no list.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          sendToService(audioService.getPauseAction());
        }
        break;
      case R.id.prev:
      case R.id.next:
        // Outside a session of this list, only the selection moves.
        if (isPlayingCurrentPlaylist()) {
          sendToService(v.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
        } else if (playlist != null) {
          if (v.getId() == R.id.prev) {
            playlist.previous();
          } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
          }
          // The rows are redrawn so the moved selection shows.
          recyclerView.getAdapter().notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // The saved mode, not the list's field, decides which way the toggle goes.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // The button cycles OFF, ONE_TRACK, ALL_TRACKS.
        switch (getSavedRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          default:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
    MenuItem share = menu.findItem(R.id.share);
    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    share.setIcon(R.drawable.ic_share_black_24dp);
    // The refresh item exists only for an expandable list. A spinner that was wanted earlier is
    // shown now that the item exists.
    if (playlistExpandable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshProgress();
      }
    } else {
      menu.removeItem(R.id.refresh);
    }
    // The base hook only calls Activity.onCreateOptionsMenu.
    return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu opens, its checks are set to match the saved modes.
    menu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
    switch (getSavedRepeatMode()) {
      case ONE_TRACK:
        menu.findItem(R.id.repeat_mode_single).setChecked(true);
        break;
      case ALL_TRACKS:
        menu.findItem(R.id.repeat_mode_all).setChecked(true);
        break;
      default:
        menu.findItem(R.id.repeat_mode_off).setChecked(true);
        break;
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        return true;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        return true;
      case R.id.repeat_mode_off:
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      case R.id.repeat_mode_single:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      case R.id.repeat_mode_all:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      case R.id.refresh:
        // The scroll position is saved first, so the adapter refresh after expanding returns to
        // it.
        savePlaylistState();
        expandPlaylist();
        return true;
      case R.id.share:
        share(shareTextOfCurrentTrack());
        return true;
      case R.id.goto_current_track:
        // As in the sibling screens, this only tells that there is no track to go to.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.stop:
        if (audioService != null) {
          sendToService(audioService.getStopAction());
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /** What the service plays, else the selected track, else the app's name. */
  private String shareTextOfCurrentTrack() {
    // For example, a loaded remote track titled Song gives the listening_to text for Song followed
    // by its uri. A loaded local track with no title gives empty text, so the app's name is used
    // instead.
    String text = "";
    if (audioService != null && audioService.isTrackLoaded()) {
      String title = audioService.getNowPlayingText();
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, title);
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.isRemote()) {
        text += (text.length() > 0 ? " " : "") + item.uri;
      }
    } else if (playlist != null && playlist.getCurrentItem() != null) {
      text = describeTrack(playlist.getCurrentItem());
    }
    return text.length() > 0 ? text : getString(R.string.listening_to, AppInfo.getAppName(this, labelResId));
  }

  /**
   * "Title (album, artist, year)" without the empty parts, and the uri of a remote track; the app
   * name when there is neither title nor uri.
   */
  private String describeTrack(AudioItem track) {
    StringBuilder extra = new StringBuilder();
    // Album, artist and year are joined with commas, skipping any that are null or empty.
    for (String part : new String[] {track.album, track.artist, track.year}) {
      if (part != null && part.length() > 0) {
        extra.append(extra.length() > 0 ? ", " : "").append(part);
      }
    }
    String text = track.title != null && track.title.length() > 0 ? track.title : "";
    // The extras appear only beside a title. For example, title Song, album A, an empty artist and
    // year 1999 give "Song (A, 1999)". A track with no title gets only its uri.
    if (extra.length() > 0 && text.length() > 0) {
      text += " (" + extra + ")";
    }
    // A remote track always gets its uri; a local one gets it only when the text is still empty.
    if (track.isRemote() || text.length() == 0) {
      text += (text.length() > 0 ? " " : "") + track.uri;
    }
    return getString(R.string.listening_to, text.length() > 0 ? text : AppInfo.getAppName(this, labelResId));
  }

  private void share(String text) {
    // A plain-text send intent; startActivity lets the system find a target for it.
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(intent);
  }

  /** Group ids carry the action and item ids the track index; onContextItemSelected reads both. */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Group ids are 6 for track info, 1 for ringtone, 2 for notification sound, 3 for alarm sound
    // and 4 for share; the three sound groups also serve as request codes. A null item or a
    // missing playlist gives no menu.
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      return;
    }
    menu.setHeaderTitle(item.title);
    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    // The ringtone entry is left out on devices without phone service.
    if (isPhoneCapable()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    menu.add(4, index, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the track index set in onCreateItemContextMenu.
    int position = item.getItemId();
    AudioItem track = playlist != null ? playlist.getItem(position) : null;
    switch (item.getGroupId()) {
      case 1:
      case 2:
      case 3:
        // With write-settings access, the storage step runs now. Otherwise the user is first sent
        // to the system settings, and onActivityResult continues from there.
        if (canWriteSettings()) {
          requestSaveTrackPermission(item.getGroupId(), position);
        } else {
          requestWriteSettingsPermission(item.getGroupId(), position);
        }
        return true;
      case 4:
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (track == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
          share(describeTrack(track));
        }
        return true;
      case 6:
        if (track != null) {
          // Set before showDialog, because onPrepareDialog reads it to start the lookup.
          pendingTrackItem = track;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /** A missing TelephonyManager counts as a phone, so the ringtone entry stays. */
  private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no runtime write-settings permission to check.
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  private static int soundType(int requestCode) {
    // Code 1 maps to ringtone and 2 to notification; any other code maps to alarm.
    return requestCode == 1 ? RingtoneManager.TYPE_RINGTONE
        : requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
  }

  private String soundTypeName(int requestCode) {
    return getString(requestCode == 1 ? R.string.ringtone : requestCode == 2 ? R.string.notification_sound : R.string.alarm_sound);
  }

  private void clearPendingSound() {
    pendingSoundRequest = -1;
    pendingSoundTrack = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by which. Cancelling the dialog clears
   * the pending sound.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            clearPendingSound();
          }
        })
        .create()
        .show();
  }

  /** The system's write-settings screen answers in onActivityResult. */
  private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
    pendingSoundRequest = requestCode;
    pendingSoundTrack = trackPosition;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI opens this app's own entry on the write-settings screen.
          intent.setData(Uri.parse("package:com.ixleto.nuevoluna"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
        } else {
          clearPendingSound();
        }
      }
    });
  }

  /** With storage granted the sound is set at once; else the permission is asked for, after a rationale if due. */
  private void requestSaveTrackPermission(final int requestCode, int trackPosition) {
    final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // If storage is already granted, the sound is set at once and nothing is left pending.
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
      setSoundFromMenu(trackPosition, requestCode);
      clearPendingSound();
      return;
    }
    // Kept for onRequestPermissionsResult, which reads the track from here.
    pendingSoundRequest = requestCode;
    pendingSoundTrack = trackPosition;
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
      showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == Dialog.BUTTON_POSITIVE) {
            // The sound's code, 1 to 3, is used as the permission request code, so the result
            // comes back to the branch that handles those codes.
            ActivityCompat.requestPermissions(Audio515641.this, new String[] {permission}, requestCode);
          } else {
            clearPendingSound();
          }
        }
      });
    } else {
      ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      // The screen's result code is ignored and access is checked afresh. A pending sound then
      // continues with the storage step.
      if (canWriteSettings() && pendingSoundRequest != -1 && pendingSoundTrack != -1) {
        requestSaveTrackPermission(pendingSoundRequest, pendingSoundTrack);
      } else {
        clearPendingSound();
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes outside 1 to 3 are not sound requests and go to the base class. The pending sound is
    // cleared in every case.
    if (requestCode < 1 || requestCode > 3) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      setSoundFromMenu(pendingSoundTrack, requestCode);
    }
    clearPendingSound();
  }

  /** Refused for a missing storage, a live stream, and a ringtone on a device that cannot ring. */
  private void setSoundFromMenu(int trackIndex, int requestCode) {
    // The checks run in this order, so missing storage is reported even before a missing list.
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
    } else if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    } else if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
    } else if (requestCode == 1 && !isPhoneCapable()) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    } else {
      // SetRingtoneService receives the track, the list's folder and the RingtoneManager type.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_TYPE", soundType(requestCode));
      startService(intent);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs: each is created once per id until removeDialog, and
    // onPrepareDialog runs on every show.
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear the flag that onSaveInstanceState stores.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface d) {
            // Only a stored task is cancelled. The task and pending track are then cleared and the
            // dialog is removed.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              hideTrackInfoProgress();
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The fields are bound only while showingTrackInfo is set. An empty title shows
    // track_has_no_title.
    if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
          trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
      showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
      showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
      showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
      showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
      // The saved scroll is posted to the scroll view so that it is applied after layout.
      final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
      scrollView.post(new Runnable() {
        @Override
        public void run() {
          scrollView.scrollTo(0, trackInfoScrollY);
        }
      });
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Every showing of the progress dialog starts a lookup for pendingTrackItem.
      fetchTrackInfo(pendingTrackItem);
    }
  }

  /** Heading, line and text of one track info entry show only when it has a value. */
  private void showInfoRow(int headingId, int lineId, int textId, String value) {
    // A null or empty value hides the heading, line and text together.
    int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView text = trackInfoView.findViewById(textId);
    text.setText(value);
    text.setVisibility(visibility);
  }

  /**
   * A live stream asks its server for the station stats, unless that URL failed before; other
   * tracks give their tags, from the bundled asset or from the URL.
   */
  private void fetchTrackInfo(AudioItem item) {
    // With no track, the progress dialog is removed in a posted runnable, after the current
    // preparation has finished.
    if (item == null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
      });
    } else if (item.type.isLiveStream()) {
      // A URI that failed before gets empty stats straight away.
      if (item.uri.equals(lastBadHtml)) {
        showTrackInfo(item, StreamInfo.empty());
      } else {
        MetadataTask task = new MetadataTask(new TrackInfoDownloadListener(this, item));
        // Stored before execute, so cancelling the progress dialog can reach the task.
        trackInfoTask = task;
        task.execute(item.uri);
      }
    } else if (item.isAsset()) {
      AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
      // The asset path is folder/uri, or uri alone when the folder is null or empty. For example,
      // folder sounds and uri a.mp3 open sounds/a.mp3.
      String folder = playlist.folder;
      try {
        task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
        // Stored only after openFd succeeds. On an IOException no task is stored and empty info is
        // posted instead.
        trackInfoTask = task;
      } catch (IOException e) {
        e.printStackTrace();
        hideTrackInfoProgress();
        handler.post(new ShowEmptyTrackInfoRunnable(this, item));
      }
    } else {
      // Tracks that are neither assets nor live streams have their tags read from the URI.
      StreamTrackInfoLoader task = new StreamTrackInfoLoader(new TrackInfoLoadedCallback(this, item));
      trackInfoTask = task;
      task.execute(item.uri);
    }
  }

  /** Shows the station stats of a live stream; called from the stats task's listener. */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    // The task and pending track are cleared at once; the dialog work is posted to the main
    // thread.
    hideTrackInfoProgress();
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String line = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Null, or the StreamInfo.empty() value compared by reference, leaves the stats empty.
        // With a song title, the shown title becomes the track title, a blank line, then the song.
        if (info != null && info != StreamInfo.empty()) {
          if (info.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + line + line + info.getSongTitle();
          }
          // A nonzero streamStatus reads as online. The remaining lines give current listeners,
          // peak, maximum and bitrate.
          trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + line + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + line + getString(R.string.metadata_max_listeners, info.maxListeners)
              + line + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        refreshTrackInfoViews();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
      }
    });
  }

  void hideTrackInfoProgress() {
    // Clears only the lookup state; callers remove the progress dialog themselves.
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** The dialog's views are bound when it is shown; only the scroll position starts anew. */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** The dialog's one button is built with it, so nothing changes here. */
  void updateTrackInfoButtons() {
  }

  /** Follows the AudioService while it plays this playlist. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored unless the service plays this list.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      String action = intent.getAction();
      if ("com.ixleto.nuevoluna.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra is an enum name. Preparing already shows the pause button and resets the
        // time.
        switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ixleto.nuevoluna.extra.STATE"))) {
          case Preparing:
            setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTimeBlink();
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            break;
          case Playing:
            updatePlaybackUi();
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            timeBlinker.start();
            break;
          default:
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            break;
        }
        // The rows are redrawn after every state change.
        recyclerView.getAdapter().notifyDataSetChanged();
      } else if ("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED".equals(action)) {
        int position = intent.getIntExtra("com.ixleto.nuevoluna.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setText(R.id.time_current, TimeFormatter.format(position));
      } else if ("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT");
        // A null or empty text shows no_track.
        setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
      } else if ("com.ixleto.nuevoluna.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
        // An error without a message leaves the title unchanged.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /** Takes the list the manager loaded or expanded; a list it could not load is expanded. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The event is the action minus the prefix. For example, prefix plus
      // "broadcast.PLAYLIST_LOADED" gives PLAYLIST_LOADED.
      String event = intent.getAction().substring((Audio515641_PlaylistManager.getActionPrefix() + "broadcast.").length());
      if ("PLAYLIST_LOADED".equals(event)) {
        adoptManagerPlaylist();
        // The loaded list is saved back at once, so the file holds the current modes.
        savePlaylist();
        // The service may already play the loaded list, so the UI and the blinking follow its
        // state.
        updatePlaybackUi();
        if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
          timeBlinker.start();
        }
      } else if ("PLAYLIST_NOT_LOADED".equals(event)) {
        // A list the manager could not load is built again by expanding the arrays.
        expandPlaylist();
      } else if ("PLAYLIST_EXPANDED".equals(event)) {
        adoptManagerPlaylist();
        hideRefreshProgress();
      } else if ("ERROR".equals(event)
          && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
        hideRefreshProgress();
      }
    }
  }
}
