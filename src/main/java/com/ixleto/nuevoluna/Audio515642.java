/*
 * Shows a playlist of audio tracks and controls a bound playback service from it, with shuffle and
 * repeat settings, sharing, ringtone setting, track info dialogs and per-track cache actions. The
 * playlist is either built directly from four parallel resource arrays in onCreate or requested
 * from the playlist manager service, whose load, expand and error broadcasts are handled by
 * PlaylistManagerReceiver. Either way it is then reconciled with the playlist the AudioService
 * already holds, in playbackConnection and attachPlaylist. Buttons, list taps and context menu
 * entries turn into intents started on the service, and AudioServiceReceiver feeds state, position
 * and title changes back into the seek bar, time labels and play/pause buttons. onStart binds the
 * service and registers the three local receivers, and onStop saves, unbinds and unregisters them,
 * so the playback UI is live only between those two calls.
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
 * An activity that is also the click listener for the control buttons and the item-click and
 * context-menu listener of the PlaylistAdapter, which refreshPlaylistView creates with this
 * instance three times, so row taps come back through onItemClick and onCreateItemContextMenu.
 */
public class Audio515642 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstStart = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it from AppInfo, and
	 * the share actions use it to fetch the app name for the fallback share text.
	 */
	int labelResId = -1;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex this carries a ringtone request across the system settings
	 * screen and the permission dialog: codes 1, 2 and 3 stand for ringtone, notification sound
	 * and alarm sound, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once,
	 * by whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track list comes from the playlist manager (load, expand, save) rather than
	 * being built inline from the resource arrays; saved in the bundle so a recreated activity
	 * keeps the choice.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh animation should be running while the refresh menu item does not
	 * exist yet; onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * True while track info dialog 2 is meant to be on screen; onPrepareDialog fills the dialog
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	private boolean pendingAutoPlay;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so that
	 * onSaveInstanceState can carry it to the next instance.
	 */
	private String statusText;
	/**
	 * Both colours start as translucent white in ARGB form and are replaced by applyToolbarTheme;
	 * dimmedIconColor tints the shuffle and repeat indicators when their mode is off.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int dimmedIconColor = 0xDFFFFFFF;

	private MenuItem refreshMenuItem;
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShareTrack = true;
	private boolean canShareFromMenu = true;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and re-applied
	 * after the description is laid out in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched for progress dialog 3; a non-null value survives
	 * recreation through the bundle and makes onCreate treat the track info as being restored.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task; it is cancelled when progress dialog 3 is cancelled or the activity is
	 * destroyed, and cleared by hideTrackInfoProgress.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isDifferentFromLastHtml; when they are equal, dialog 3
	 * skips the metadata fetch and shows the info with empty stream data. Being volatile, a write
	 * from any thread is seen by the others.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	private AudioCache cacheLoader;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; showTrackInfo and onPrepareDialog use it to run dialog changes on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * serviceBound becomes true in onServiceConnected, while bindingRequested is set as soon as
	 * bindService is called; onStart checks both so it does not bind twice, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;

	/**
	 * Rotation of the default display, recorded in onCreate; -1 means it could not be read.
	 */
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	private AudioService audioService;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and the key "material".
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515642_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Lowercases the activity type, so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Unwraps the service through ServiceBinder's serviceRef and then reconciles playlists. If
		// the service already holds a non-empty playlist with the same id, the activity adopts the
		// service's instance, so the service's current index and state win and the adapter is
		// pointed at it. If the service holds nothing or an empty list, it is given the activity's
		// playlist. A service playlist with a different id is left alone. Auto-play runs only
		// after this reconciliation.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder is a ServiceBinder; any other binder type throws
			// ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi(); // Update UI
			// A paused service that already holds this playlist restarts the blinking time text,
			// which a fresh activity would otherwise not show.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				final Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.hasSameId(oldPlaylist)) {
						playlist = oldPlaylist;
						// resumePosition is reset and the pause-when-prepared flag cleared on the
						// service before any playTrack below sends a play intent.
						audioService.resumePosition = 0;
						audioService.setPauseWhenPrepared(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setPauseWhenPrepared(false);
				}
				// An explicit track from the intent takes priority over pendingAutoPlay, and both
				// are cleared so the auto-play happens at most once per binding.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Indicators are refreshed after the service is available because getShuffleMode and
			// getRepeatMode fall back to the service's modes when no preferences file can be
			// opened.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, which is why
			// playTrack re-binds when serviceBound is false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same unwrapping as the playback connection, but for the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The current cache file is named before the per-activity file is merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio515642_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Dropping cacheLoader along with the flag leaves no reference to the disconnected
			// cache.
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Background pass that makes the cache service's records for each playlist item agree with the
	 * files on disk and with what the playback service is doing, returning whether any record
	 * changed. It reads everything through the activity field, which must be assigned before
	 * execute, and it stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio515642 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made during the pass takes
				// effect on the next one.
				final boolean cacheEnabled = CacheSettings.isEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in for the
					// current item, so isSameAs below does not match this playlist's items against
					// it.
					AudioItem item = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							final boolean itemInCurrentPlaylist = audioItem.isSameAs(item);
							if (activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded loses that mark when caching is
								// disabled or its file no longer exists; for example, a deleted
								// file with caching on gives isAudioCached false, so
								// setCached(uri, false).
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isAudioCached(cacheItem.fileName))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isAudioCached(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// allowed and the item is cacheable and not a live stream;
								// otherwise they stay queued.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !itemInCurrentPlaylist)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This runs for every item of the playing playlist that matches the
							// current item, tracked or not, and writes STREAMING, PLAYING or
							// PAUSED from the service state; a stopped service writes nothing
							// here.
							if (playingCurrentPlaylist && itemInCurrentPlaylist) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int size = activity.playlist.size();
					for (int j = 0; j < size && !isCancelled(); ++j) {
						final AudioItem audioItem = activity.playlist.getItem(j);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// Same test as in the branch with a service: caching disabled
									// or file missing clears the downloaded mark.
									if (!cacheEnabled || !activity.isAudioCached(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isAudioCached(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The boolean is boxed and cast back to Boolean in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// isCancelled is checked again here, and the adapter is redrawn only when the pass
			// changed something and the recycler still exists.
			if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// This method runs in the same thread as the UI.
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 from the service means no position is known, so the label falls back to
				// "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// postDelayed on the seek bar ties the next tick to that view's handler.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Overridden without calling super, so any handling of the leave hint in AndromoActivity is
	 * skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The layout set here must hold the music_controls stub and the recycler that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515642_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of taking the stub's.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when only adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelResId == -1) {
			labelResId = AppInfo.getLabelResId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// The dialog is treated as being restored when it was showing or when a fetch for it
			// was still running.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The bundle keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html" and "StartProgressWhenActionReady", which map to lastBadHtml and
			// refreshAnimating.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is pushed to the title view at once, before the service
			// connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which later means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// Only when the playlist manager is idle does the activity choose a source; a running load
		// or expansion is left to finish and report back.
		if (!Audio515642_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515642_track_types,
					R.array.Audio515642_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist older than a day is reloaded; a max age of 0 is passed when the
				// track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Inline playlist: key, tracks from four parallel arrays (files, titles,
				// descriptions, types) and the stored shuffle and repeat modes. The id is the
				// class name, the same id expandPlaylist gives its builder, so the service can
				// match either playlist through hasSameId.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio515642/playlist_954661_714959_515642";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio515642_track_files,
						R.array.Audio515642_track_titles,
						R.array.Audio515642_track_descriptions,
						R.array.Audio515642_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				// Sets up or updates the adapter immediately, since no broadcast follows for an
				// inline playlist.
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, both flags are derived from the
				// resources; after recreation the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio515642_track_types, R.array.Audio515642_track_files);
			}
			// An expansion already in progress gets its animation back, deferred via
			// refreshAnimating when the menu does not exist yet.
			if (Audio515642_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarTheme to take the colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, index 0 is sent; player type 0 is passed as a fixed value.
				intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist also guarantees audioService is non-null for the next line.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return;
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			final Playlist.ShuffleMode oldMode = getShuffleMode();
			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode oldMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (oldMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			return;
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view cannot be found, so saved state still carries
		// it.
		this.statusText = text;
		// Looked up lazily because onStop and playTrack null the reference, forcing a fresh
		// lookup.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Lazy lookup; the blink runnable and stopTitleBlink work only once this has found the
		// view.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
		// SEQUENTIAL swaps in the shuffle icon and dims it, while SHUFFLE keeps the current
		// drawable and uses the full icon colour.
		final ImageButton imageView = this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (playlistMode) {
			case SEQUENTIAL: // Report mode: sequential
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimmedIconColor;
				break;

			case SHUFFLE: // Report mode: shuffled
				color = iconColor;
				break;

			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.dimmedIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, shows it, persists
	 * it and optionally toasts. Persisting under "PLAYLIST_MODE" by enum name is what
	 * getShuffleMode reads back, so the mode outlives the activity.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String message) {
		// Apply to items
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			// The service's playlist is shuffled only when it does not share its shuffle with the
			// activity's playlist, which was already shuffled above; with no activity playlist it
			// is always shuffled.
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.sharesShuffleWith(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		// Show the correct indicator
		updateShuffleIndicator(newMode);

		// Store in Preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously and its boolean result is ignored.
				editor.commit();
			}
		}

		// Display message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
		// dimmed, the other two take the icon colour.
		final ImageView imageView = this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF: // Report status: do not repeat
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimmedIconColor;
				break;
			case ONE_TRACK: // Report status: repeat track
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case ALL_TRACKS: // Report status: repeat playlist
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.dimmedIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the activity's playlist, shows it, stores it under
	 * "REPEAT_MODE" and toasts only for a non-empty message; the options menu passes null to stay
	 * silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// Apply to service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Apply to items
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Show the correct indicator
		updateRepeatIndicator(repeatMode);

		// Store in Preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument, while
		// dismissing the dialog without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play state counts only when the service holds this playlist, so another playlist playing
		// shows this screen's play button; exactly one of the two buttons is visible.
		playing = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isAudioCached(final String fromUri) {
		// Callers pass a cache record's file name; it is resolved through the cache service's
		// getFilePath and checked on disk. It is false with no cache service or an empty name.
		return this.audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File(this.audioCacheService.getFilePath(fromUri)).exists();
	}

	private boolean isDifferentFromLastHtml(final String uri) {
		// False for a null URI; with lastBadHtml null, any non-null URI counts as different.
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private void showToast(final String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		// The request is remembered before asking, because the positive button leaves for the
		// system write-settings screen and onActivityResult (request code 50) resumes it through
		// requestStoragePermissionAndSet.
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, int which) {
				switch (which) {
				// Any button but the positive one clears the pending request.
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data URI names this app's package so the settings screen opens on its
					// own entry.
					intent.setData(Uri.parse("package:com.ixleto.nuevoluna"));
					Audio515642.this.startActivityForResult(intent, 50);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					Audio515642.this.pendingRequestCode = -1;
					Audio515642.this.pendingTrackIndex = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio515642.this.pendingRequestCode = -1;
				Audio515642.this.pendingTrackIndex = -1;
			}
		});
	}

	private void applyToolbarTheme(final int iconColor) {
		// -1 means take the icon colour from the toolbar theme's text colour; any other value is
		// used as given. Since opaque white 0xFFFFFFFF is also -1 as an int, a caller cannot pass
		// opaque white directly.
		if (iconColor == -1) {
			final int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				this.iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
			}
		} else {
			this.iconColor = iconColor;
		}
		// The dimmed colour defaults to the icon colour and is only derived from the theme when a
		// toolbar theme resolves.
		this.dimmedIconColor = this.iconColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			this.dimmedIconColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarStyle), this.iconColor);
		}

		// Playback controls and labels take the full colour, while the shuffle and repeat
		// indicators start dimmed until updateShuffleIndicator and updateRepeatIndicator set their
		// real state.
		ImageView mainImage = findViewById(R.id.play);
		if (mainImage != null) {
			mainImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		mainImage = findViewById(R.id.pause);
		if (mainImage != null) {
			mainImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.iconColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.iconColor);
		}
		mainImage = findViewById(R.id.prev);
		if (mainImage != null) {
			mainImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		mainImage = findViewById(R.id.next);
		if (mainImage != null) {
			mainImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		mainImage = findViewById(R.id.indicator_shuffle);
		if (mainImage != null) {
			mainImage.setColorFilter(this.dimmedIconColor, PorterDuff.Mode.SRC_IN);
		}
		mainImage = findViewById(R.id.indicator_repeat);
		if (mainImage != null) {
			mainImage.setColorFilter(this.dimmedIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int iconColor) {
		// -1 leaves the controls background unchanged; the icon colour is forwarded as is, so -1
		// there falls back to the theme.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(iconColor);
	}

	private void startSetRingtoneService(final int index, final int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, index valid, item present,
		// not a live stream, and telephony for a ringtone; each failure shows its own toast and
		// stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without a phone radio, only the
					// ringtone needs one.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist's folder and the RingtoneManager
					// type.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(final int ringtoneType) {
		// Maps the three RingtoneManager types to display names and throws for any other value;
		// the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return this.getString(nameId);
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the playlist to the track at trackIndex and asks the service to play it. Nothing is sent
	 * when the adapter has no item there or no service is bound.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			// The index moves even when nothing is sent, so the list can show the selection
			// without a service.
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selected = adapter != null ? adapter.getItem(trackIndex) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setPauseWhenPrepared(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			// After onServiceDisconnected, audioService is still set but serviceBound is false, so
			// the play intent is also used to re-bind; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				bindingRequested = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			final AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.canSetRingtone && this.hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.canSetNotificationSound) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.canSetAlarmSound) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.canShareTrack) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Group 6 shows the track info dialog
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					// Storing the item before showDialog(3) matters, since onPrepareDialog reads
					// gettingTrackInfo to start the fetch.
					audioItem.type.isLiveStream();
					this.gettingTrackInfo = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		// Groups 1-3 set sounds, 4 shares, 11-19 control playback and the cache
		switch (groupId) {
		case 1:
			if (this.canSetRingtone) {
				// With write access the flow goes straight to the storage permission; without it
				// the settings screen comes first. The group number doubles as pendingRequestCode
				// and as the permission request code.
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(1, itemId);
				} else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:
			if (this.canSetNotificationSound) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(2, itemId);
				} else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3:
			if (this.canSetAlarmSound) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(3, itemId);
				} else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		case 4:
			if (this.canShareTrack) {
				Intent intent = null;
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						final String text = formatNowPlaying(item);
						// Falls back to a generic line with the app name when the formatted text
						// is empty.
						final String str = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, labelResId)) : text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, str);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			return true;
		case 11: {
			// Download then play: a PendingIntent that starts AudioService's play action on this
			// track, with playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the playlist, is handed to the cache service as the action to fire
			// afterwards. Unbound, the same request goes to AudioCacheService as a DOWNLOAD
			// intent.
			if (this.playlist == null) {
				return true;
			}
			final AudioItem item = this.playlist.getItem(itemId);
			if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
				return true;
			}
			// PendingIntents that differ only in extras compare equal, so fresh request codes from
			// IdGenerator keep each one separate instead of reusing an earlier one with stale
			// extras.
			final int requestCode = IdGenerator.nextId();
			final Playlist currentPlaylist = this.playlist;
			final String title = item.title;
			final Intent intent = new Intent("com.ixleto.nuevoluna.audio.action.PLAY", null, this, AudioService.class);
			intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", itemId);
			intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
			if (currentPlaylist != null) {
				intent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			intent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_MANAGER_PREFIX", Audio515642_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				intent.putExtra("com.ixleto.nuevoluna.extra.TITLE", title);
			}
			final Intent playlistLoadIntent = Audio515642_PlaylistManager.createLoadIntent(this, "Audio515642_playlist.json");
			intent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
			final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
			if (service == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.download(item.uri, false, true, service);
			} else {
				final Intent downloadIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", item.uri);
				downloadIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT", service);
				this.startService(downloadIntent);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case 12: {
			// Download without playing; the fallback intent sets AUTOPLAY to false.
			if (this.playlist == null) {
				return true;
			}
			final AudioItem item = this.playlist.getItem(itemId);
			if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.download(item.uri);
				return true;
			}
			final Intent downloadIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", item.uri);
			downloadIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
			this.startService(downloadIntent);
			return true;
		}
		case 13: {
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if (playlist != null && audioCacheService != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			return true;
		}
		// Both groups start the selected track through playTrack.
		case 14:
		case 15:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause applies only when the service holds this playlist and the item is its current
			// track; the stop entry below uses the same test.
			if (audioService != null && playlist != null
					&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setPauseWhenPrepared(false);
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setPauseWhenPrepared(false);
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case 18: {
			// Restart: the current track of the service's playlist is sought to 0 and its saved
			// cache progress cleared; any other track only has its saved progress cleared, which
			// needs the cache service.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setPauseWhenPrepared(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19: {
			// Deletes the cached file through the bound cache service, or else through a DELETE
			// intent to AudioCacheService.
			if (playlist == null) {
				return true;
			}
			final AudioItem item = this.playlist.getItem(itemId);
			if (item == null) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(item.uri);
				return true;
			}
			final Intent deleteIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", item.uri);
			this.startService(deleteIntent);
			return true;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist with this id, whether it is playing, paused
		// or stopped.
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515642));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is a file private to this activity class, separate from the modes file
		// from getPrefs.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so coming back to the screen does not interrupt playback; the request
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				final boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void savePlaylistState() {
		// Stores the first fully visible row (-1 becomes 0) with the playlist's player state and
		// current index; onPause calls it, and refreshPlaylistView reads listIndex back.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		// Stored names go through valueOf, which throws IllegalArgumentException for a name that
		// is not a ShuffleMode constant; with no stored value the default is SEQUENTIAL, so the
		// playlist and service fallbacks apply only when no preferences file is returned.
		final Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return shuffleMode != null ? shuffleMode : playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		// Same pattern as getShuffleMode, with OFF as the stored default.
		final Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return repeatMode != null ? repeatMode : playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void refreshPlaybackUi() {
		// Rebinds the seek bar, time labels, title and buttons to the service's state when it
		// holds this playlist, and otherwise resets them to "0:00" and the no-track title. The
		// seek bar reference is looked up again each call because onStop clears it.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					this.seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is none yet or it still shows the
					// no-track text, so an error or status message set earlier is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}
					this.setCurrentTimeText(timeText);
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					this.setTotalTimeText(timeText);
					// Restarts the once-a-second progress updater only while playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist; the
						// time label follows the drag either way.
						if (fromUser && Audio515642.this.audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				// Show nothing playing, not playing
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void attachPlaylist(final Playlist newList) {
		// Hands newList to the service. When the service's playlist no longer matches the
		// activity's but has the same id, the service's current item is located in newList, first
		// with indexOf and then by URI, and made current there. A service playlist with a
		// different id makes this return without handing anything over.
		if (audioService != null && newList != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.checkConsistency();
				if (!playerPlaylist.matches(playlist)) {
					if (!playerPlaylist.hasSameId(newList)) {
						return;
					}
					int index = playerPlaylist.getCurrentIndex();
					// The stored index is trusted only when it points at the item the service is
					// actually on; otherwise the search starts over.
					if (index == -1 || !AudioItem.areSameTrack(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null) {
							index = newList.indexOf(playerItem);
							if (index == -1) {
								index = newList.indexOfUri(playerItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	private void stopRefreshAnimation() {
		// Collapsing the action view ends the spinner; the deferred flag is cleared too so
		// onCreateOptionsMenu does not restart it.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	private String formatNowPlaying(final AudioItem audioItem) {
		// Builds "title (artist, album, year)", leaving out empty parts and appending the URI for
		// remote items, then wraps it in the listening_to string. For example title "Song", artist
		// "Ann", no album and year "1999" gives "Song (Ann, 1999)". Without a title the URI alone
		// is used, and a null item yields the wrapper around an empty string.
		String string = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				string = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					string += " (";
					if (hasArtist) {
						string += artist;
						if (hasAlbum) {
							string = string + ", " + album;
						}
						if (hasYear) {
							string = string + ", " + year;
						}
					} else if (hasAlbum) {
						string += album;
						if (hasYear) {
							string = string + ", " + year;
						}
					} else if (hasYear) {
						string += year;
					}
					string += ")";
				}
				if (audioItem.isRemote()) {
					if (string.length() > 0) {
						string += " ";
					}
					string += audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					string = audioItem.uri;
				}
			}
		}
		string = this.getString(R.string.listening_to, string);
		return string;
	}

	private SharedPreferences getPrefs() {
		// A named file, so any activity opening the same name shares these shuffle and repeat
		// settings.
		return this.getSharedPreferences("com.ixleto.nuevoluna.AudioActivity", MODE_PRIVATE);
	}

	private void loadPlaylist(final long maxAgeMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver turns into an installed playlist or an expansion.
		final Intent intent = new Intent("com.ixleto.nuevoluna.Audio515642.PlaylistManager.action.LOAD", null, this, Audio515642_PlaylistManager.class);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", "Audio515642_playlist.json");
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void fillTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
		// empty() is compared by identity, so only that exact instance counts as no metadata.
		if (metadata == null || metadata == StreamInfo.empty()) {
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		} else {
			final String property = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The stream's current song follows the item title after one blank line.
				this.trackInfoTitle = audioItem.title + property + property + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = audioItem.title;
			}
			// Stream details are joined with the platform line separator: status, current and
			// unique listeners, peak, maximum and bitrate.
			this.trackInfoShoutcast = new StringBuilder()
					.append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(property)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(property)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(property)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(property)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 wraps a view inflated once and kept in trackInfoView, which onPrepareDialog
		// fills on each showing; dialog 3 is the indeterminate progress shown while details load.
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int n) {
					Audio515642.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio515642.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					// Cancelling the progress stops the task, forgets the item and removes the
					// dialog so the next showDialog(3) builds it afresh; with no task the cancel
					// changes nothing here.
					if (Audio515642.this.trackInfoTask != null) {
						Audio515642.this.trackInfoTask.cancel(true);
						Audio515642.this.trackInfoTask = null;
						Audio515642.this.gettingTrackInfo = null;
						Audio515642.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && pendingTrackIndex != -1) {
					this.requestStoragePermissionAndSet(this.pendingRequestCode, pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		// Clears the task and item right away, then posts the dialog work to the handler, which
		// lets a task callback on another thread call this.
		hideTrackInfoProgress();
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing dialog 3 first takes the progress off screen before the info dialog
					// appears.
					Audio515642.this.removeDialog(3);
					Audio515642.this.fillTrackInfo(item, metadata);
					Audio515642.this.refreshTrackInfoViews();
					Audio515642.this.showingTrackInfo = true;
					Audio515642.this.showDialog(2);
					Audio515642.this.isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	void hideTrackInfoProgress() {
		// Once cleared, cancelling progress dialog 3 finds no task, and onSaveInstanceState no
		// longer saves a pending fetch.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
	}

	void refreshTrackInfoViews() {
		// A freshly fetched dialog starts at the top, unlike a restored one.
		this.trackInfoScrollY = 0;
	}

	/** The dialog's one button is built with it, so nothing changes here. */
	void updateTrackInfoButtons() {
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (canShareFromMenu) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String shareText = "";
			if (this.audioService != null && this.audioService.isTrackLoaded()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, title);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, labelResId));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh: {
			// Saving the scroll position first lets refreshPlaylistView restore it when the
			// expanded playlist arrives.
			this.savePlaylistState();
			this.expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		default:
			break;
		}
		if (!handled && !super.onOptionsItemSelected(item)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem choice = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (choice != null) {
					choice.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
				final MenuItem choice = repeatSubMenu.findItem(menuItemId);
				if (choice != null) {
					choice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping state; onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
						? trackInfoTitle : this.getString(R.string.track_has_no_title));
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling earlier would be clamped against the old height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio515642.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the metadata request and
					// shows the info with empty stream data.
					if (isDifferentFromLastHtml(item.uri)) {
						this.gettingTrackInfo = item;
						final MetadataTask metadataTask = new MetadataTask(new Audio515642DownloadListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.gettingTrackInfo = item;
				final TrackInfoCallback trackInfoListener = new ShowTrackInfoCallback(this, item);
				if (item.isAsset()) {
					final AssetInfoTask loader = new AssetInfoTask(trackInfoListener);
					this.trackInfoTask = loader;
					try {
						final String uri = item.uri;
						final String folder = this.playlist.folder;
						// With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3"; a
						// null or empty folder uses the URI alone.
						final String path = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
						loader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						hideTrackInfoProgress();
						if (this.handler != null) {
							this.handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				final StreamTrackInfoLoader streamLoader = new StreamTrackInfoLoader(trackInfoListener);
				this.trackInfoTask = streamLoader;
				streamLoader.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, the progress dialog is removed on a later message rather than
			// during its own preparation.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio515642.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus readStatus = Audio515642_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}

	private void savePlaylist() {
		// The playlist is handed over through a static setter before the service starts, and the
		// manager's SAVE action reads it from there.
		final Intent intent = new Intent("com.ixleto.nuevoluna.Audio515642.PlaylistManager.action.SAVE", null, this, Audio515642_PlaylistManager.class);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", "Audio515642_playlist.json");
		Audio515642_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void expandPlaylist() {
		// A skeleton playlist with the same key, id and modes as the inline one is published for
		// the manager, together with the four resource array ids; the manager saves after
		// expanding and answers with PLAYLIST_EXPANDED.
		final Intent intent = new Intent("com.ixleto.nuevoluna.Audio515642.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515642_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio515642/playlist_954661_714959_515642";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio515642_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515642_track_files);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515642_track_titles);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515642_track_descriptions);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515642_track_types);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", "Audio515642_playlist.json");
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			// Binding with the START action and player type 0 is what makes onServiceConnected
			// fire.
			final Intent intent = new Intent("com.ixleto.nuevoluna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.broadcast.STATE_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixleto.nuevoluna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio515642_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.bindingRequested) {
			this.unbindService(this.playbackConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	private void resetSeekBar() {
		// Clears position display only; the maximum and total time stay as they were.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink() {
		// The blink timer drives the runnable that toggles the current time label.
		if (this.titleBlinkTask != null) {
			this.titleBlinkTask.start();
		}
	}

	private void stopTitleBlink() {
		// Stopping also forces the time label visible, in case the last tick hid it.
		if (this.titleBlinkTask != null) {
			this.titleBlinkTask.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfo = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager, telephony is assumed; PHONE_TYPE_NONE means the device has no
		// phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23, so older versions treat writing settings as
		// allowed.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private void requestStoragePermissionAndSet(final int pendingRequestCode, final int pendingTrackIndex) {
		// Remembers the request, then either asks for storage permission (after a rationale dialog
		// when the system says one is due) or, when already granted, starts the ringtone service
		// directly. The permission request code equals the sound type, which
		// onRequestPermissionsResult maps back.
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio515642.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio515642.this.pendingRequestCode);
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							Audio515642.this.pendingRequestCode = -1;
							Audio515642.this.pendingTrackIndex = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio515642.this.pendingRequestCode = -1;
						Audio515642.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			return;
		}
		switch (pendingRequestCode) {
		case 1: {
			this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast it receives.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores all service broadcasts unless the service holds this playlist. STATE_CHANGED
		 * maps the state name through valueOf, which throws for an unknown name and for a missing
		 * extra; each state then sets buttons, blinking and the seek bar, and the list is redrawn
		 * afterwards.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ixleto.nuevoluna.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.ixleto.nuevoluna.extra.STATE");
				intent.getIntExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					// Show nothing playing, not playing
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// Stopping blanks the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					refreshPlaybackUi(); // Update UI
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				}
				default:
					break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position overrides whatever the progress updater last set.
					int position = intent.getIntExtra("com.ixleto.nuevoluna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track message; while stopped, fresh text replaces any
				// other title with an empty string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixleto.nuevoluna.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone results are received but change nothing on screen.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixleto.nuevoluna.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * A loaded or expanded playlist replaces the current one, keeps the current shuffle and
		 * repeat modes, is reconciled with the service and redrawn; a failed load starts an
		 * expansion instead.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old one; a service holding no playlist counts as following.
				final boolean serviceFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

				// Modes are read before the swap so the incoming playlist cannot change them;
				// getShuffleMode and getRepeatMode read the preferences first in any case.
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist loaded = Audio515642_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// retain settings
					playlist.repeatMode = oldRepeatMode; // Restore old value
					playlist.shuffleMode = oldShuffleMode;

					attachPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();

					// A paused service holding this playlist restarts the blinking time text.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean serviceFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist expanded = Audio515642_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					// retain settings
					playlist.repeatMode = oldRepeatMode; // Restore old value
					playlist.shuffleMode = oldShuffleMode;

					attachPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Runs even when no playlist was published, so the spinner always ends on this
				// broadcast.
				stopRefreshAnimation();
			} else if ("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the spinner; save and load errors change
					// nothing, and an unknown status name makes valueOf throw.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Tells AndromoActivity to show the toolbar for this screen.
		return true;
	}
}
