/*
 * Hosts one audio playlist screen: a list of tracks, a control bar with play, pause, previous,
 * next, a seek bar and shuffle and repeat indicators, plus a track-info dialog and per-track
 * actions such as setting a ringtone, sharing and cache downloads. Playback runs in AudioService,
 * which this activity binds in onStart and unbinds in onStop; the service's state reaches the
 * screen through local broadcasts received by AudioServiceReceiver. The track list either is built
 * directly from resource arrays or is loaded and expanded by the Audio515636_PlaylistManager
 * service, which hands its result over through a static slot and a PLAYLIST_* broadcast. The
 * playlist and audioService fields are the shared state that almost every method reads, and
 * isPlayingCurrentPlaylist decides whether the service's playback belongs to this screen. Shuffle
 * and repeat choices are persisted in a shared preferences file, and the list scroll position in
 * the activity's own preferences.
 */
package com.ixleto.nuevoluna;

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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter, so list taps and long presses arrive at onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio515636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the managed dialogs used with showDialog and removeDialog. The progress dialog's
   * onPrepareDialog starts the info fetch, and showTrackInfo then swaps it for the result dialog.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the max age when
   * loading the saved playlist from onCreate and onRestart.
   */
  private static final long PLAYLIST_MAX_AGE = 86400000L;
  /**
   * PLAYLIST_FILENAME names the file the playlist manager loads, saves and expands into.
   * PLAYLIST_FOLDER is the builder key for both the resource-built and the expanded playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio515636_playlist.json";
  private static final String PLAYLIST_FOLDER = "Audio515636/playlist_954661_714959_515636";
  /**
   * On connecting, the cache service is given this name as its current file, and the older
   * per-activity file is handed to mergeAndDelete.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  /**
   * -1 until onCreate resolves it through AppInfo. It feeds AppInfo.getAppName for the fallback
   * share text.
   */
  int labelResId = -1;
  private static boolean firstRun = true;
  /**
   * Static, so one checker serves every instance. isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;

  /**
   * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) across a permission
   * round trip. -1 means nothing is pending. It is always reset together with
   * pendingTrackIndex.
   */
  private int pendingPermissionRequest = -1;
  /**
   * The playlist index of the track to set. -1 means none.
   */
  private int pendingTrackIndex = -1;

  /**
   * Set and cleared only by cacheServiceConnection.
   */
  private boolean cacheBound;

  /**
   * Mirrors the text last put in the title view, including while the view is missing. It survives
   * recreation as "StatusText", and several checks compare it with the no_track placeholder to
   * decide whether the title may be replaced.
   */
  private String statusText;
  /**
   * The screen's own track list. It is built from resource arrays in onCreate when not expandable,
   * or replaced by the manager's list on PLAYLIST_LOADED and PLAYLIST_EXPANDED. The service may
   * hold this same instance or another one; the two are related only through hasSameId.
   */
  private Playlist playlist;

  private LocalBroadcastManager localBroadcastManager;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained from the binder's service reference on connect and set to null in onDestroy.
   * onServiceDisconnected clears only serviceBound, so this field keeps its last value until then.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioCache cacheConnectionHandle;
  private PlaylistCacheSyncTask cacheSyncTask;

  /**
   * The inflated track-info layout. onCreateDialog keeps it here so that onPrepareDialog can fill
   * it and onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * showingTrackInfo and the trackInfo* strings are the track-info dialog's contents. They are
   * written by fillShoutcastTrackInfo, saved in onSaveInstanceState, restored in onCreate and
   * rendered in onPrepareDialog, which draws nothing while showingTrackInfo is false.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
   * playlistExpandable records whether the resource arrays need expansion by the manager, which
   * also governs saving in onStop and reloading in onRestart.
   */
  private boolean needRefreshAction;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate. When true, the next bind callback or refreshPlaylistAdapter starts
   * track 0, in the same way autoPlayTrack starts a chosen index.
   */
  private boolean pendingPlaylistRefresh;

  /**
   * Replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused by showToast, so each new message replaces the text of the shown one
   * instead of queueing another toast behind it.
   */
  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when refresh progress was requested before the options menu existed. onCreateOptionsMenu
   * then shows it, and the flag is saved as "StartProgressWhenActionReady".
   */
  private boolean progressRefreshing;
  private MenuItem refreshMenuItem;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The track whose info the progress dialog is fetching. It is parcelled as "GettingTrackInfo",
   * so a fetch interrupted by recreation is started again. currentTrackInfoTask is the running
   * fetch that cancellation targets.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask currentTrackInfoTask;
  /**
   * The stream URL compared in isNewBadHtml. Because it is volatile, a write from any thread is
   * visible to the UI thread when it reads the field.
   */
  volatile String lastBadHtml;
  /**
   * Starting tints, used until applyThemeColors replaces onColor with the theme text colour and
   * offColor with its dimmed form. onColor marks active controls and offColor inactive mode
   * indicators.
   */
  private int onColor = 0xdfffffff;
  private int offColor = 0xdfffffff;
  /**
   * serviceBinding is set just before bindService and serviceBound on connect. onStart checks both
   * so that no second bind is issued while one is pending, and onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the per-track context menu entries and the toolbar share action. They are checked
   * both when the menu is built and when an entry is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Each BlinkTimer tick applies this flag to the current-time view and then flips it. Starting
   * from false, the first tick hides the time and the next one shows it. The blink marks a paused
   * track and is stopped by resetTimeBlink.
   */
  private boolean timeBlinkVisible = false;
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Created on the thread that constructs the activity, so runnables posted from the track-info
   * path run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Captured in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Index of the track to start once both a playlist and the service exist, read from the
   * "AutoPlayTrack" intent extra. -1 means none, and the value is cleared after its one use.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect, takes the service instance from the binder's reference, redraws the controls and
   * restarts the blink if our playlist is paused. It then reconciles playlists and honours any
   * pending autoplay request.
   */
  private ServiceConnection playerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder b = (ServiceBinder) service;
      audioService = (AudioService) b.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // If the service already holds a non-empty list with our id, the activity adopts the
      // service's instance so that both share one current index. If the service holds nothing, it
      // is given ours. A non-empty list with another id is left playing untouched.
      if (playlist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          if (Audio515636.this.playlist.hasSameId(playlist)) {
            Audio515636.this.playlist = playlist;
            Audio515636.this.audioService.resumePosition = 0;
            Audio515636.this.audioService.setPauseWhenPrepared(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          audioService.setPlaylist(Audio515636.this.playlist);
          audioService.resumePosition = 0;
          audioService.setPauseWhenPrepared(false);
        }
        // autoPlayTrack wins over pendingPlaylistRefresh, and both are cleared here, so
        // refreshPlaylistAdapter will not start a second track for the same request.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }
      // Indicators are drawn from the saved preferences, not from either playlist, so they show
      // the user's last choice even before a playlist arrives.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

  };

  /**
   * Connection to the audio cache service. While bound, the context-menu cache actions and
   * PlaylistCacheSyncTask call the service directly instead of sending intents.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder b = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) b.serviceRef.get();
      cacheBound = true;
      // The current file is set before the merge, so the older per-activity file is merged into
      // CACHE_FILENAME.
      audioCacheService.setCurrentFile(CACHE_FILENAME);
      audioCacheService.mergeAndDelete("Audio515636_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheConnectionHandle = null;
    }
  };

  /**
   * Refreshes the seek bar and time once a second. It reposts itself only while the service
   * reports playing, so after a pause or stop it ends, and updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position. The bar is given -1 and the time shows 0:00
          // instead of a formatted negative value.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * SHUFFLE only changes the tint to onColor and keeps the current drawable. SEQUENTIAL and any
   * other value reset the shuffle drawable and tint it offColor; the default branch returns early
   * because it has already tinted.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int c;
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          c = offColor;
          break;
        }
        case SHUFFLE: {
          c = onColor;
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleIndicator.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the activity's playlist and the service's, persists it and optionally
   * shows a toast. In shuffle mode our list is reshuffled first; the service's list is shuffled
   * only when it does not already share a shuffle order with ours, so a shared order is not
   * reshuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // make sure the shuffle sequence is ready
        playlist.shuffle();
      }
    }
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // make sure the shuffle sequence is ready
        if (playlist == null || !serviceList.sharesShuffleWith(playlist)) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // getModePreferences is the app-wide file, unlike the per-activity getPreferences used for the
    // list scroll state.
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        // The stored value is the enum constant's name, which getSavedShuffleMode turns back with
        // valueOf. Renaming a constant would make an old saved value throw there.
        ed.putString(PREF_PLAYLIST_MODE, mode.name());
        // commit writes synchronously, so the choice is on disk before onPrepareOptionsMenu or
        // updateModeIndicators read it back.
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF tints offColor, while ONE_TRACK and ALL_TRACKS tint onColor and differ only by drawable.
   * The default branch returns after tinting it offColor itself.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int c = offColor;
      switch (mode) {
        case OFF: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          c = onColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // This tint is replaced on the next line outside the switch, so ALL_TRACKS ends up
          // tinted onColor.
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          c = onColor;
          break;
        default: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatIndicator.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode through its setter, while the activity's playlist field is written
   * directly. The same preference write and optional toast follow as for shuffle.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_REPEAT_MODE, mode.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * One listener serves both OK and Cancel. It tells them apart by the button constant it
   * receives, while the cancel listener covers back-press and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Second stage of setting a ringtone, notification or alarm sound, after write-settings access
   * is confirmed. It records the request and then needs WRITE_EXTERNAL_STORAGE. If that is
   * missing, it requests it, after a rationale dialog when the platform asks for one, using the
   * type code as the request code so onRequestPermissionsResult can resume. If already granted, it
   * acts at once, for example code 2 on track 5 calls setRingtoneFromMenu(5, TYPE_NOTIFICATION),
   * and then clears the pending pair.
   */
  private void requestSaveTrackPermission(final int newRequestCode, int trackPosition) {
    pendingPermissionRequest = newRequestCode;
    pendingTrackIndex = trackPosition;
    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case Dialog.BUTTON_POSITIVE: {
                    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // The request code comes from the field, not the parameter, so it is whatever
                    // is still pending when the user taps OK.
                    ActivityCompat.requestPermissions(Audio515636.this,
                        new String[]{permission},
                        pendingPermissionRequest);
                    break;
                  }
                  case Dialog.BUTTON_NEGATIVE: {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  default: {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{permission},
            newRequestCode);
      }
    } else {
      // Only codes 1 to 3 map to a ringtone type. Any other code falls through and just clears the
      // pending state.
      switch (newRequestCode) {
        case 1: {
          setRingtoneFromMenu(trackPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtoneFromMenu(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtoneFromMenu(trackPosition, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist file. The answer comes back asynchronously
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent pmi = new Intent("com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.LOAD", null, this, Audio515636_PlaylistManager.class);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(pmi);
  }

  /**
   * Null or empty messages are ignored. Otherwise the shared toast is created with empty text once
   * and then reused.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * A colour of -1 means resolve onColor from the toolbar theme's text colour. If the theme has no
   * toolbar style, onColor keeps its earlier value. offColor is a dimmed version of onColor when a
   * toolbar style exists and equals onColor otherwise. Transport buttons and texts get onColor;
   * both mode indicators get offColor, and updateModeIndicators later tints an active one onColor.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
        onColor = color;
      }
    } else {
      onColor = color;
    }
    offColor = onColor;
    int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      offColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarStyle), onColor);
    }

    ImageView playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(onColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(onColor);
    }
    ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(onColor);
    }
  }

  /**
   * Validates the request and hands the work to SetRingtoneService, which is given the item, the
   * playlist folder and the ringtone type. The checks run in order: external storage mounted, a
   * playlist present, an in-range index, not a live stream, and a phone-capable device for
   * TYPE_RINGTONE. The first check that fails shows its own toast and stops; an out-of-range index
   * leaves item null and gives the "could not get item" toast.
   */
  private void setRingtoneFromMenu(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time views are looked up on first use and cached. Calls made before the layout holds them
   * do nothing.
   */
  private void setCurrentTime(String newTime) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(newTime);
    }
  }

  private void setTotalTime(String newTime) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(newTime);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved state still carries the
   * latest title.
   */
  private void setTrackTitle(String newTitle) {
    statusText = newTitle;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  /**
   * Starts a full rebuild of the playlist from the resource arrays by the manager service. A fresh
   * builder carrying the saved modes and the class name as id is placed in the manager's static
   * slot before the EXPAND intent. The manager is asked to save after expanding, and refresh
   * progress stays visible until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
   */
  private void expandPlaylist() {
    Intent pmi = new Intent("com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515636_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = PLAYLIST_FOLDER;
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = this.getClass().getName();

    Audio515636_PlaylistManager.setCurrentPlaylist(builder.build());

    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515636_track_files);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515636_track_titles);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515636_track_descriptions);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515636_track_types);

    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(pmi);
    showRefreshProgress();
  }

  /**
   * startService is asynchronous, so the playlist is put in the manager's static slot first and is
   * already in place when the SAVE intent is handled.
   */
  private void savePlaylist() {
    Intent pmi = new Intent("com.ixleto.nuevoluna.Audio515636.PlaylistManager.action.SAVE", null, this, Audio515636_PlaylistManager.class);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", Audio515636.PLAYLIST_FILENAME);
    Audio515636_PlaylistManager.setCurrentPlaylist(playlist);
    startService(pmi);
  }

  /**
   * Attaches the playlist to the list, creating the adapter on first use with this activity as all
   * three listeners, and restores the scroll position stored by savePlaylistState. It then serves
   * a pending autoplay or refresh.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter pla = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515636);
      recyclerView.setAdapter(pla);
    } else {
      PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
      if (pla != null) {
        pla.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // A pending autoplay starts only if the service is stopped, or paused on some other playlist,
    // so it never interrupts playback or a paused track of this playlist. autoPlayTrack is cleared
    // whether or not it played. With no service yet, the pending flags stay set for the bind
    // callback.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingPlaylistRefresh) {
        boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);       // calls startService
        }
      } else {
        // With nothing pending, it returns before pendingPlaylistRefresh is touched.
        return;
      }
      pendingPlaylistRefresh = false;
    }
  }

  /**
   * Marks the index as current, then looks the item up through the adapter, so nothing plays if
   * the adapter is missing or the index is outside it. recyclerView must already be set, which
   * onCreate guarantees. The service gets our playlist and a PLAY intent for the index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (pla != null) ? pla.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setPauseWhenPrepared(false);
      Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      ai.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", trackIndex);
      startService(ai);

      // Reset the track title; the service reports it when the track starts preparing.
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same intent, and the connection
      // callback redraws the controls instead of this method.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(ai, playerServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Before the options menu exists there is no refresh item to expand, so the request is
   * remembered in progressRefreshing and replayed by onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressRefreshing = false;
    } else {
      progressRefreshing = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRefreshing = false;
  }

  /**
   * True only when the service is known and holds a playlist with the same id as ours. Many UI
   * paths use it to ignore playback of other screens' playlists.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.ixleto.nuevoluna.AudioActivity", Context.MODE_PRIVATE);
  }

  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Stores the first fully visible row as listIndex, which refreshPlaylistAdapter scrolls back to.
   * NO_POSITION, for example with an empty list, is stored as 0. The player state and current
   * index are added when a playlist exists, and nothing is saved without a layout manager.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * The stored name defaults to OFF, and valueOf throws IllegalArgumentException for a name that
   * is not a RepeatMode constant. Since valueOf never yields null, the fallbacks to the playlist,
   * the service and finally OFF are reached only when the preferences object is null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getModePreferences();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      String s = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(s);
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getSavedRepeatMode, with SEQUENTIAL as both the stored default and the last
   * fallback.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getModePreferences();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      String s = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(s);
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Maps the three RingtoneManager types to their display strings for toasts. Any other value
   * throws IllegalArgumentException, so callers pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE :
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION :
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM :
        resId = R.string.alarm_sound;
        break;
      default :
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE counts as incapable, and on
   * such a device the ringtone entry is left off the context menu and setRingtoneFromMenu refuses
   * TYPE_RINGTONE.
   */
  private boolean isPhoneCapable() {
    TelephonyManager tm =
        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio515636_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Builds "Title (album, artist, year)", leaving out empty parts, and appends the URI for remote
   * tracks. With no title, the URI alone is used. The result is wrapped in the "listening to"
   * string; with neither title nor URI, or a null track, it is empty.
   */
  private String describeTrack(AudioItem track) {
    String title = "";
    if (track != null) {
      String desc = track.title;
      if (desc != null && desc.length() > 0) {
        boolean extra = false;
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        if (album == null || album.length() == 0) {
          album = "";
        } else {
          extra = true;
        }
        if (artist == null || artist.length() == 0) {
          artist = "";
        } else {
          extra = true;
        }
        if (year == null || year.length() == 0) {
          year = "";
        } else {
          extra = true;
        }
        // Example: title "Song", empty album, artist "Band" and year "1999" gives "Song (Band,
        // 1999)". With only a year, the year alone fills the parentheses.
        if (extra) {
          desc += " (";
          if (album.length() > 0) {
            desc += album;
            if (artist.length() > 0) {
              desc += ", " + artist;
            }
            if (year.length() > 0) {
              desc += ", " + year;
            }
          } else if (artist.length() > 0) {
            desc += artist;
            if (year.length() > 0) {
              desc += ", " + year;
            }
          } else if (year.length() > 0) {
            desc += year;
          }
          desc += ")";
        }
        // For a remote track the URI follows after a space, for example "Song (Band) " followed by
        // the track's uri.
        if (track.isRemote()) {
          if (!desc.isEmpty()) {
            desc += " ";
          }
          desc += track.uri;
        }
        title = desc;
      } else {
        String path = track.uri;
        if (path != null && path.length() > 0) {
          title = track.uri;
        }
      }
    }
    // The "listening to" format is applied only to a non-empty result, so callers can test for an
    // empty string and substitute their own text.
    title = title.length() == 0 ? "" : getString(R.string.listening_to, title);
    return title;
  }

  /**
   * Builds the screen, restores the saved state, and decides where the playlist comes from. If the
   * manager is busy, the activity waits for its broadcast. If the arrays need expansion, it asks
   * for the saved playlist. Otherwise it builds the list from resource arrays at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio515636_activity_title);
    ViewStub button_panel = findViewById(R.id.music_controls);
    if (button_panel != null) {
      button_panel.setLayoutResource(R.layout.music_controls);
      // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout instead
      // of being renamed.
      button_panel.setInflatedId(-1);
      View view = button_panel.inflate();
      if (view == null) {
        button_panel.setVisibility(View.GONE);
      }
    }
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
    ImageButton btn = findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler, because the result is used without a null check here
    // and later in playTrack and refreshPlaylistAdapter.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (labelResId == -1) {
      labelResId = AppInfo.getLabelResId(this);
    }
    boolean fetchingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match onSaveInstanceState exactly, including the "LastBad7Html" spelling.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      fetchingTrackInfo = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Only the flag is restored here. onCreateOptionsMenu turns it back into visible progress
      // once the refresh item exists.
      progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no autoplay. Any other value is used once as soon as both the playlist and the
      // service exist.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;
    // While the manager is loading or expanding, no new request is sent and the coming broadcast
    // delivers the playlist. On a fresh start the expandability flags are worked out here, since
    // there is no saved state to take them from.
    if (Audio515636_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio515636_track_types, R.array.Audio515636_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio515636_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }

    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio515636_track_types, R.array.Audio515636_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // When track info was showing or being fetched, the load is sent a max age of 0 instead of
        // 24 hours.
        long maxAge = (showingTrackInfo || fetchingTrackInfo) ? 0 : PLAYLIST_MAX_AGE;
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays, with the
        // saved modes and the class name as id. That id is what hasSameId compares with the
        // service's list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_FOLDER;
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio515636_track_files, R.array.Audio515636_track_titles, R.array.Audio515636_track_descriptions, R.array.Audio515636_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getSavedShuffleMode();
        trackBuilder.repeatMode = getSavedRepeatMode();
        trackBuilder.id = this.getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistAdapter();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // 0xffffffff is the int -1, so this call takes the resolve-from-theme branch of
    // applyThemeColors.
    applyThemeColors(0xffffffff);
  }

  /**
   * Below API 23 there is no separate user grant for writing system settings, so such devices
   * always count as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * First stage of setting a ringtone on API 23 and later. It records the request and, on OK,
   * opens the system screen for this package's write-settings access with request code 50.
   * onActivityResult then moves on to requestSaveTrackPermission; Cancel or dismissal clears the
   * pending pair.
   */
  private void requestWriteSettingsPermission(final int newRequestCode, int trackPosition) {
    pendingPermissionRequest = newRequestCode;
    pendingTrackIndex = trackPosition;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case Dialog.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixleto.nuevoluna"));
                startActivityForResult(intent, 50);
                break;
              }
              case Dialog.BUTTON_NEGATIVE: {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * False without a bound cache service or with an empty name. Otherwise it checks the path the
   * service builds for the name on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Returns true for any non-null url that differs from the last stored one. lastBadHtml is set by
   * the download listener when a stream's status page fails, and comes back from the saved state.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Hands the freshly loaded list to the service while keeping the service's playback position in
   * it. If the service's list has another id, the service is left alone. Otherwise the service's
   * current index is reused when it still points at the playing item; if not, the playing item is
   * looked up in the new list first by item and then by uri. A service with no list simply
   * receives the new one.
   */
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist theirList = audioService.getPlaylist();
      if (theirList != null) {
        Playlist.checkConsistency();
        if (!theirList.matches(playlist)) {
          if (!theirList.hasSameId(newList)) {
            return;
          }
          int index = theirList.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSameTrack(theirList.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newList.indexOf(item);
              if (index == -1) {
                index = newList.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one beyond the new list, leaves the new list's current index as it
          // was.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index); // sets the current track on the new list
          }
        }
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Converts stream status into dialog fields. The StreamInfo.empty() check is by reference, so
   * only that shared instance or null counts as no data. A non-empty song title is placed under
   * the track title after two line separators. Status reads online for any non-zero streamStatus,
   * and artist, album and year are blanked because streams do not supply them.
   */
  private void fillShoutcastTrackInfo(AudioItem item, StreamInfo result) {
    String shoutcast;
    if (result != null && result != StreamInfo.empty()) {
      String line = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
      shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + line
          + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
          + line
          + getString(R.string.metadata_peak_listeners, result.peakListeners)
          + line
          + getString(R.string.metadata_max_listeners, result.maxListeners)
          + line
          + getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called when a fetch finishes. The dialog swap is posted to the handler so it runs on the UI
   * thread. showingTrackInfo is set before showDialog because onPrepareDialog fills nothing while
   * it is false.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo result) {
    hideTrackInfoProgress();
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillShoutcastTrackInfo(item, result);
          refreshTrackInfoViews();
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Forgets the running task and item without cancelling them. Callers use it when the task has
   * finished or failed.
   */
  void hideTrackInfoProgress() {
    currentTrackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * Each newly shown info starts at the top. A restored offset is applied only when onCreate reads
   * it from the saved state.
   */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** The dialog's one button is built with it, so nothing changes here. */
  void updateTrackInfoButtons() {
  }

  /**
   * Resets both the bar and the current-time text to 0:00, looking up and caching the bar if
   * needed.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Persists the scroll position and current track each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * access was granted there, the remembered request continues to the storage-permission step;
   * otherwise it is dropped. Both pending values must be set, since either alone is not a usable
   * request.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          requestSaveTrackPermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch so it cannot post results to this instance once it is destroyed.
   */
  @Override
  protected void onDestroy() {
    if (currentTrackInfoTask != null) {
      currentTrackInfoTask.cancel(true);
      currentTrackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Saves everything onCreate reads back. The info scroll offset is written only while the dialog
   * is showing and its view exists; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * When returning to an expandable playlist, it follows the manager's last recorded status: after
   * an EXPANDED status it expands again, and after SAVED it reloads within the 24-hour max age.
   * Any other status leaves the current list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio515636_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Share becomes a permanent toolbar action. Refresh is kept only when the playlist is
   * expandable, and refresh progress requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRefreshing) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries from the saved preferences each time the menu opens. Any shuffle
   * mode other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeChanger = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeChanger != null) {
      SubMenu shuffleSubMenu = shuffleModeChanger.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        MenuItem choice = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (choice != null) {
          choice.setChecked(true);
        }
      }
    }
    MenuItem repeatModeChanger = menu.findItem(R.id.repeat_mode);
    if (repeatModeChanger != null) {
      SubMenu repeatSubMenu = repeatModeChanger.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int menuResId;
        switch (mode) {
          case OFF:
            menuResId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuResId = R.id.repeat_mode_all;
            break;
          default:
            menuResId = R.id.repeat_mode_off;
            break;
        }
        MenuItem choice = repeatSubMenu.findItem(menuResId);
        if (choice != null) {
          choice.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle entries leave handled false, so they are also passed to the superclass. Repeat
    // entries count as handled only when a playlist exists. The method returns false only when
    // neither this code nor the superclass handled the item.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter can
      // scroll back to it afterwards.
      case R.id.refresh: {
        handled = true;
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // The share text comes from the service when a track is loaded: its now-playing text, unless
      // that is the no_track placeholder, plus the URI for remote items. Otherwise the playlist's
      // current track is described. If both give nothing, the app name is used.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item1.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, labelResId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent ai = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(ai);
        }
        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Request codes 1 to 3 are the ringtone types passed by requestSaveTrackPermission, and
   * pendingTrackIndex says which track they apply to. The pending pair is cleared afterwards for
   * every code, whether the request was granted, denied or passed on to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the caller reports playing and
   * the service is playing this screen's playlist.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    boolean isPlaying = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = this.findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Redraws the whole control bar from the service. The seek bar is looked up again on each call
   * because onStop clears it. When the service plays our list, the bar's range becomes the track
   * duration, a missing or placeholder title is refreshed, and the progress updater starts if
   * audio is playing. When it does not, every control returns to its idle state and the list is
   * redrawn.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when no title view is cached, no status is known, or the
          // no_track placeholder is shown, so an error message or blanked title set by a broadcast
          // survives the redraw.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time = "0:00";
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(time);
          position = audioService.getDuration();
          time = "0:00";
          if (position != -1) {
            time = TimeFormatter.format(position);
          }
          setTotalTime(time);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service plays our playlist. Progress set by
            // the code itself does not seek.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void resetTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binds the player service and registers the three local receivers. Each registration is guarded
   * by a null check and undone in onStop, so repeated start and stop cycles never register a
   * receiver twice. The final redraw shows the idle state until the bind callback delivers the
   * service.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ixleto.nuevoluna.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
      bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter iFilter;
    if (audioServiceReceiver == null) {
      iFilter = new IntentFilter("com.ixleto.nuevoluna.broadcast.STATE_CHANGED");
      iFilter.addAction("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.ixleto.nuevoluna.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
      }
    }
    if (ringtoneReceiver == null) {
      iFilter = new IntentFilter("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.ixleto.nuevoluna.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
      }
    }
    if (playlistReceiver == null) {
      iFilter = new IntentFilter("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, and cancels
   * the cache sync. It unbinds even while a bind is still pending, then unregisters the receivers
   * and drops the cached views so onStart finds them again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio515636_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Managed dialogs are created once and reused until removeDialog. The info layout is kept in
   * trackInfoView for onPrepareDialog and onSaveInstanceState, and both of its dismiss paths clear
   * showingTrackInfo. Cancelling the progress dialog cancels the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (currentTrackInfoTask != null) {
              currentTrackInfoTask.cancel(true);
              currentTrackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Runs on every showDialog, and also when the framework re-shows a managed dialog after
   * recreation. For the info dialog, each section's heading, rule and text are shown only when the
   * field is non-empty, and the title falls back to track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView tv = trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              // The scroll is posted so it runs after the newly filled text has been laid out. It
              // runs only when a description exists, since that is the only branch that schedules
              // it.
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        break;
      // Showing the progress dialog starts the fetch for pendingTrackItem. A live stream gets a
      // metadata task unless its URL equals lastBadHtml, in which case empty stream info is shown
      // at once. An asset is read from the app's assets, and anything else goes to the stream
      // loader. With no item, the dialog is removed in a posted runnable.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackItem = item;
              MetadataTask.DownloadListener shoutcastListener = new Audio515636DownloadListener(this, item);
              MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
              currentTrackInfoTask = shoutcastTask;
              shoutcastTask.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, StreamInfo.empty());
            return;
          }
          pendingTrackItem = item;
          final TrackInfoCallback listener = new Audio515636TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            currentTrackInfoTask = task;
            try {
              String file = item.uri;
              String folder = playlist.folder;
              // Example: folder "music" and file "a.mp3" give "music/a.mp3". A null or empty
              // folder leaves the file name alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              // If the asset cannot be opened, the task is dropped and a fallback runnable for the
              // item is posted instead.
              e.printStackTrace();
              hideTrackInfoProgress();
              if (handler != null) {
                handler.post(new Audio515636TrackInfoRunnable(this, item));
              }
              return;
            }
          }
          StreamTrackInfoLoader loader = new StreamTrackInfoLoader(listener);
          currentTrackInfoTask = loader;
          loader.execute(new String[]{item.uri});
          return;
        }
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
      }
    }
  }

  /**
   * The menu group encodes the action, 1 to 3 for sound types, 4 for share and 6 for info, and the
   * item id carries the track index. onContextItemSelected decodes both. The info entry is added
   * only when the index resolves to an item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && isPhoneCapable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Decodes the group as the action and the item id as the track index; an id of -1 goes to the
   * superclass. For groups 1 to 3, write-settings access is requested first when it is missing,
   * then the storage permission, then the sound is set. Only the paths that end in break, playing
   * or a started cache-then-play, reach the statements after the switch; every other path returns
   * directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId()) {
      case 1: // set as ringtone
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestSaveTrackPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      case 2: // set as notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestSaveTrackPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      case 3: // set as alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestSaveTrackPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      case 4: // share track link
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              String msg = describeTrack(track);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, labelResId));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      case 6: // show track information
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            track.type.isLiveStream();
            pendingTrackItem = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      // Builds a PLAY intent for the service with the index, playlist id, manager prefix and
      // title, and includes a pending load intent for the manager so the playlist can be loaded
      // again. It wraps the PLAY intent in a PendingIntent that the cache fires after downloading.
      // Fresh request codes from IdGenerator keep the two PendingIntents apart, because
      // PendingIntents that differ only in their extras are treated as the same.
      case 11: // download to the cache and play when done
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            int requestCode = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String nowPlayingText = track.title;
            intent = new Intent("com.ixleto.nuevoluna.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", position);
            intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_MANAGER_PREFIX", Audio515636_PlaylistManager.getPrefix());
            if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
              intent.putExtra("com.ixleto.nuevoluna.extra.TITLE", nowPlayingText);
            }

            Intent loadIntent = Audio515636_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            intent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
            if (pi == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly. Otherwise the same request goes out as a
            // DOWNLOAD intent carrying the autoplay PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.download(track.uri, false, true, pi);
            } else {
              Intent cacheIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", track.uri);
              cacheIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT", pi);
              startService(cacheIntent);
            }
            break;
          }
        }
        return true;
      case 12: // download to the cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(track.uri);
              return true;
            }
            Intent cacheIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", track.uri);
            cacheIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        return true;
      case 13: // cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
            return true;
          }
        }
        return true;
      case 14: // play
      case 15:
        playTrack(position);
        break;
      case 16:  // pause the playback
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is playing.
        if (audioService != null && playlist != null
            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setPauseWhenPrepared(false);
          Intent ai = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(ai);
          return true;
        }
        return true;
      case 17:  // stop the playback
        if (audioService != null && playlist != null
            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setPauseWhenPrepared(false);
          Intent ai = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(ai);
          return true;
        }
        return true;
      // For the playing track this seeks to 0 and resets its cached progress. For any other track
      // only the cached progress is reset, which needs the cache service. The list is redrawn when
      // anything changed.
      case 18:  // restart playback from the beginning
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setPauseWhenPrepared(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19:  // delete downloaded file
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(track.uri);
              return true;
            }
            intent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", track.uri);
            startService(intent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Play resumes from the playlist's current index, or index 0 when there is no playlist. Previous
   * and next are sent to the service only while it plays our list; otherwise they just move the
   * local selection and redraw the list without starting playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            ai.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            ai.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
            startService(ai);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause: {
          if (audioService != null) {
            Intent ai = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(ai);
          }
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            Intent ai = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(ai);
          }
          break;
        }
        case R.id.prev: {
          if (isPlayingCurrentPlaylist()) {
            Intent ai = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(ai);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.next: {
          if (isPlayingCurrentPlaylist()) {
            Intent ai = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(ai);
          } else {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle: {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
          Playlist.ShuffleMode mode = getSavedShuffleMode();
          Playlist.ShuffleMode newMode = mode == Playlist.ShuffleMode.SEQUENTIAL ?
              Playlist.ShuffleMode.SHUFFLE :
              Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(newMode, getString(newMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on));
          break;
        }
        case R.id.indicator_repeat: {
          // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for example,
          // from ONE_TRACK a tap selects ALL_TRACKS and shows the "repeating all songs" toast.
          Playlist.RepeatMode mode = getSavedRepeatMode();
          Playlist.RepeatMode newMode;
          switch (mode) {
            case OFF:
              newMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(newMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              newMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(newMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              newMode = Playlist.RepeatMode.OFF;
              setRepeatMode(newMode, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        }
        default:
          break;
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A swatch colour of -1 leaves the control bar's background alone. The text colour goes to
   * applyThemeColors, where -1 again means resolve it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Negative positions are ignored. Any other position starts that track through playTrack.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ixleto.nuevoluna.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Translates service broadcasts into control-bar updates, and ignores all of them while the
   * service is not playing this screen's playlist. The STATE extra must name a PlaybackState
   * constant, because valueOf throws for a null or unknown name.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.ixleto.nuevoluna.broadcast.STATE_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.ixleto.nuevoluna.extra.STATE");
        intent.getIntExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
        switch (state) {
          // Preparing shows the pause button at once and resets the time, before the service
          // reports a duration.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetTimeBlink();
            // A stop blanks the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.ixleto.nuevoluna.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      } else if ("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the placeholder. New text arriving while the service is stopped is
        // blanked instead, unless the placeholder is showing.
        String text = intent.getStringExtra("com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixleto.nuevoluna.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }

    }
  }

  /**
   * Receives the manager's results. Loaded and expanded lists replace ours and get the saved modes
   * reapplied, so the user's choices override whatever the file held. NOT_LOADED falls back to a
   * full expansion. Among errors, only an expansion error needs any action, which is hiding the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before playlist is replaced, because it compares against the old list. A
        // service with no list counts as the same playlist.
        boolean isSamePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newList = Audio515636_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          // Only a loaded list is saved back here. The expand request already tells the manager to
          // save after expanding.
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      } else if ("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newList = Audio515636_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ixleto.nuevoluna.Audio515636.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles each track's cache record with the files on disk and with
   * current playback, and returns whether any record changed so onPostExecute can redraw the list.
   * The activity field must be set before execute, since every step reads through it. The loop
   * checks isCancelled on each track so onStop's cancel ends it early.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {
    Audio515636 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.hasSameId(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item, so no track in this list is treated as the current one.
          AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String fromUri = track.uri;
              boolean isCachedVersionOfTrackCurrent = track.isSameAs(current);
              if (activity.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                // A record flagged as downloaded loses the flag when caching is disabled or its
                // file is gone. A record in state DOWNLOADED without the flag gains it if the file
                // exists, or is reset to NONE otherwise.
                if (cacheItem.downloaded) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setCached(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(fromUri, true);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, queued cacheable tracks start downloading, except live
                // streams. A PLAYING or STREAMING status on a track that is not the one now
                // playing is set to STOPPED.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  // live streams are never downloaded to the cache
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.download(track.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrent || !isCachedVersionOfTrackCurrent)) {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's record mirrors the service: STREAMING or PLAYING while audio
              // plays, and PAUSED while paused.
              if (isCurrent && isCachedVersionOfTrackCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the player service, only the downloaded flag is checked against the file on
          // disk; tracks that need no change skip ahead with continue.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String fromUri = track.uri;
              if (activity.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                if (cacheItem.downloaded) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(fromUri, true);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is always a Boolean from doInBackground. The list is redrawn only for an
      // uncancelled pass that changed something.
      if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
