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
import android.content.res.AssetFileDescriptor;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Player screen of the bundled playlist Audio515641: lists its tracks, plays them through the
 * AudioService, and offers track info, ringtones and sharing from each track's context menu.
 */
public class Audio515641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static final int REQUEST_GET_TRACK_INFO = 3;
  private static final int REQUEST_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final long PLAYLIST_MAX_AGE = 86400000L;
  private static final String PLAYLIST_FILENAME = "Audio515641_playlist.json";
  private static final String PLAYLIST_ID = "Audio515641/playlist_954661_714959_515636";
  int themeIndex = -1;
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
  private int toolbarColor;

  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;

  private String statusText;
  private Playlist playlist;

  private LocalBroadcastManager localBroadcastManager;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;

  private View trackInfoView;
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private boolean needRefreshAction;
  private boolean retainingInstance;
  private boolean playlistExpandable;
  private boolean pendingPlaylistRefresh;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private boolean progressRefreshing;
  private MenuItem refreshMenuItem;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  AudioItem pendingTrackItem;
  TrackInfoTask currentTrackInfoTask;
  volatile String lastBadHtml;
  private int shuffleOnColor = 0xdfffffff;
  private int shuffleOffColor = 0xdfffffff;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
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

  private final Handler handler = new Handler();
  private int autoPlayTrack = -1;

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
      if (playlist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          if (Audio515641.this.playlist.hasSameId(playlist)) {
            Audio515641.this.playlist = playlist;
            Audio515641.this.audioService.resumePosition = 0;
            Audio515641.this.audioService.setPauseWhenPrepared(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          audioService.setPlaylist(Audio515641.this.playlist);
          audioService.resumePosition = 0;
          audioService.setPauseWhenPrepared(false);
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

  };

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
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

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int c;
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          c = shuffleOffColor;
          break;
        }
        case SHUFFLE: {
          c = shuffleOnColor;
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleIndicator.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !serviceList.sharesShuffleWith(playlist)) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_PLAYLIST_MODE, mode.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int c = shuffleOffColor;
      switch (mode) {
        case OFF: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          c = shuffleOnColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          c = shuffleOnColor;
          break;
        default: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatIndicator.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPreferences2();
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

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void requestSaveTrackPermission(final int newRequestCode, int trackPosition) {
    pendingPermissionRequest = newRequestCode;
    pendingPermissionType = trackPosition;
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
                    ActivityCompat.requestPermissions(Audio515641.this,
                        new String[]{permission},
                        pendingPermissionRequest);
                    break;
                  }
                  case Dialog.BUTTON_NEGATIVE: {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                    break;
                  }
                  default: {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{permission},
            newRequestCode);
      }
    } else {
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
      pendingPermissionType = -1;
    }
  }

  private void loadPlaylist(long maxAge) {
    Intent pmi = new Intent("com.ixleto.nuevoluna.Audio515641.PlaylistManager.action.LOAD", null, this, Audio515641_PlaylistManager.class);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(pmi);
  }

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

  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
        shuffleOnColor = color;
      }
    } else {
      shuffleOnColor = color;
    }
    shuffleOffColor = shuffleOnColor;
    int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      shuffleOffColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarStyle), shuffleOnColor);
    }

    ImageView playButton = ((ImageView) findViewById(R.id.play));
    if (playButton != null) {
      playButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = ((ImageView) findViewById(R.id.pause));
    if (pauseButton != null) {
      pauseButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(shuffleOnColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(shuffleOnColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(shuffleOnColor);
    }
  }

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

  private void setCurrentTime(String newTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(newTime);
    }
  }

  private void setTotalTime(String newTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(newTime);
    }
  }

  private void setTrackTitle(String newTitle) {
    statusText = newTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  private void expandPlaylist() {
    Intent pmi = new Intent("com.ixleto.nuevoluna.Audio515641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515641_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = PLAYLIST_ID;
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = this.getClass().getName();

    Audio515641_PlaylistManager.setCurrentPlaylist(builder.build());

    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515641_track_files);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515641_track_titles);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515641_track_descriptions);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515641_track_types);

    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(pmi);
    showRefreshProgress();
  }

  private void savePlaylist() {
    Intent pmi = new Intent("com.ixleto.nuevoluna.Audio515641.PlaylistManager.action.SAVE", null, this, Audio515641_PlaylistManager.class);
    pmi.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", Audio515641.PLAYLIST_FILENAME);
    Audio515641_PlaylistManager.setCurrentPlaylist(playlist);
    startService(pmi);
  }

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
          playTrack(0);
        }
      } else {
        return;
      }
      pendingPlaylistRefresh = false;
    }
  }

  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (pla != null) ? (AudioItem) pla.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setPauseWhenPrepared(false);
      Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      ai.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", trackIndex);
      startService(ai);

      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(ai, playerServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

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

  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private SharedPreferences getPreferences2() {
    return getSharedPreferences("com.ixleto.nuevoluna.AudioActivity", Context.MODE_PRIVATE);
  }

  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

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

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPreferences2();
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

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPreferences2();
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
    return helper.isReachable(this, "material");
  }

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
    return this.getString(R.string.Audio515641_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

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
    title = getString(R.string.listening_to, title);
    return title;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio515641_activity_title);
    ViewStub button_panel = ((ViewStub) findViewById(R.id.music_controls));
    if (button_panel != null) {
      button_panel.setLayoutResource(R.layout.music_controls);
      button_panel.setInflatedId(-1);
      View view = button_panel.inflate();
      if (view == null) {
        button_panel.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = AppInfo.getLabelResId(this);
    }
    boolean fetchingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
      progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;
    if (Audio515641_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio515641_track_types, R.array.Audio515641_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio515641_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }

    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio515641_track_types, R.array.Audio515641_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = (showingTrackInfo || fetchingTrackInfo) ? 0 : PLAYLIST_MAX_AGE;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_ID;
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio515641_track_files, R.array.Audio515641_track_titles, R.array.Audio515641_track_descriptions, R.array.Audio515641_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getSavedShuffleMode();
        trackBuilder.repeatMode = getSavedRepeatMode();
        trackBuilder.id = this.getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistAdapter();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    applyThemeColors(0xffffffff);
  }

  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  private void requestWriteSettingsPermission(final int newRequestCode, int trackPosition) {
    pendingPermissionRequest = newRequestCode;
    pendingPermissionType = trackPosition;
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
                pendingPermissionType = -1;
                break;
              }
              default: {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        }
    );
  }

  private boolean isNewBadHtml(String newHtml) {
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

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
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.resumePosition = 0;
    }
  }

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

  void hideTrackInfoProgress() {
    currentTrackInfoTask = null;
    pendingTrackItem = null;
  }

  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void updateTrackInfoButtons() {
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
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
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
          requestSaveTrackPermission(pendingPermissionRequest, pendingPermissionType);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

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
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio515641_PlaylistManager.readStatus(this);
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
      case R.id.refresh: {
        handled = true;
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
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
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromMenu(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromMenu(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromMenu(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  private void updatePlayPauseButtons(final boolean playing) {
    boolean isPlaying = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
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
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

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
      iFilter = new IntentFilter("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.ERROR");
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

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio515641_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (serviceBound) {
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

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case REQUEST_SHOW_TRACK_INFO:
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
      case REQUEST_GET_TRACK_INFO: {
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
              removeDialog(REQUEST_GET_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case REQUEST_SHOW_TRACK_INFO:
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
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
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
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
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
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
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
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
      case REQUEST_GET_TRACK_INFO: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackItem = item;
              MetadataTask.DownloadListener shoutcastListener = new TrackInfoDownloadListener(this, item);
              MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
              currentTrackInfoTask = shoutcastTask;
              shoutcastTask.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, StreamInfo.empty());
            return;
          }
          pendingTrackItem = item;
          final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            currentTrackInfoTask = task;
            try {
              String file = item.uri;
              String folder = playlist.folder;
              String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              hideTrackInfoProgress();
              if (handler != null) {
                handler.post(new ShowEmptyTrackInfoRunnable(this, item));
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
              removeDialog(REQUEST_GET_TRACK_INFO);
            }
          });
        }
        break;
      }
    }
  }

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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestSaveTrackPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestSaveTrackPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestSaveTrackPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      case 4:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              String msg = describeTrack(track);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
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
      case 6:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            track.type.isLiveStream();
            pendingTrackItem = track;
            showDialog(REQUEST_GET_TRACK_INFO);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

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
          Playlist.ShuffleMode mode = getSavedShuffleMode();
          Playlist.ShuffleMode newMode = mode == Playlist.ShuffleMode.SEQUENTIAL ?
              Playlist.ShuffleMode.SHUFFLE :
              Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(newMode, getString(newMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on));
          break;
        }
        case R.id.indicator_repeat: {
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

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ixleto.nuevoluna.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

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
        String toastText = intent.getStringExtra("com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT");
        if (toastText == null || toastText.length() == 0) {
          toastText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                toastText = "";
              }
            }
          }
        }
        setTrackTitle(toastText);
      } else if ("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixleto.nuevoluna.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }

    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isSamePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newList = Audio515641_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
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
      } else if ("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newList = Audio515641_PlaylistManager.getCurrentPlaylist();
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
      } else if ("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ixleto.nuevoluna.Audio515641.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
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

}
