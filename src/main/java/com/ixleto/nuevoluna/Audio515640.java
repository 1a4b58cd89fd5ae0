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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so list taps come back into playTrack and long presses into
 * onCreateItemContextMenu.
 */
public class Audio515640 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	static private boolean sharedFlag	= true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the fixed "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected RecyclerView playlistView;           // recycler view
	protected LinearLayoutManager layoutManager;    // layout manager
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshAnimation runs before the options menu has created the refresh item;
	 * onCreateOptionsMenu starts the spinner once the item exists. It is saved and restored with
	 * the instance state so a rotation mid-expansion keeps spinning.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
	 * playlist is expandable and is restored from instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * When true and no autoPlayTrack is pending, the first place where both a playlist and the
	 * service are present (onServiceConnected or refreshList) starts track 0 and then clears it.
	 */
	private boolean needsRefresh;
	
	/**
	 * True while the track-info dialog is meant to be visible; onPrepareDialog fills the views
	 * only when it is set, and the OK button or cancelling clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the dialog's description; captured in onSaveInstanceState, reset
	 * to 0 for freshly fetched info and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text rows of the track-info dialog, filled by fillTrackInfo and saved and restored across
	 * recreation; a null or empty value hides the matching heading, divider and text in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it must be set before showDialog(3) because
	 * onPrepareDialog reads it to pick a loader, and it is parcelled into the saved state so a
	 * restored screen can resume the fetch.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running background fetch for the dialog; the progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream-info lookup last failed, consulted by isNewHtml so the same live stream is
	 * not queried again; volatile so a value written on another thread is visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The activity's current playlist. When the service already plays a playlist with the same id,
	 * onServiceConnected replaces this with the service's own instance so index and shuffle
	 * changes made here affect real playback.
	 */
	private Playlist playlist;
	/**
	 * Whether the tracks must be expanded through the playlist manager; it decides whether
	 * onCreate loads, onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private AudioCache cacheHandle;
	private boolean retainingInstance;

	private String statusText;			// text currently shown as the track title
	private int controlsBackgroundColor;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starts at -1 and is resolved once in onCreate; share text falls back to the app name looked
	 * up with it.
	 */
	int labelResId									= -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission screen or dialog,
	 * with -1 meaning nothing is pending; it doubles as the permission request code.
	 */
	private int pendingRequestType							= -1;
	/**
	 * Playlist index paired with pendingRequestType; both are reset to -1 together whenever a
	 * request finishes, is declined or is cancelled.
	 */
	private int pendingRequestTrack							= -1;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode	= PlayerType.STREAM;

	private Toast toast											= null;
	/**
	 * Initial value only; applyTheme replaces it with the toolbar text color before the controls
	 * are tinted.
	 */
	private int toolbarColor								= 0xdfffffff;
	private int dimColor									= 0xdfffffff;		// color for inactive indicators
	/**
	 * Tracks the cache service binding; set and cleared by cacheConnection's callbacks.
	 */
	private boolean cacheConnected;

	private boolean serviceBound;							// true if we have bound to service
	private boolean ringtoneEnabled							= true;
	private boolean notificationEnabled						= true;				// show as notification sound?
	private boolean alarmEnabled							= true;				// show the option for alarm sound?
	private boolean shareEnabled							= true;				// show the share option?
	private boolean showShareAction							= true;				// show the share action and use it instead of overflow menu entry?
	/**
	 * True from the moment bindService is called until onStop; together with serviceBound it stops
	 * onStart from binding twice and tells onStop a bind is outstanding even before the connection
	 * callback arrives.
	 */
	private boolean serviceBinding;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	
	private boolean blinkState								= false; // true to show, false to hide the current time
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when the poster is a background task.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation									= -1;
	/**
	 * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none. Whichever of onServiceConnected or refreshList first has both a playlist and the
	 * service consumes it and resets it to -1.
	 */
	private int autoPlayTrack								= -1;
	
	private View trackInfoView;
	
	//--------------------------------------------------------------------------------------------------------------------
	private ServiceConnection serviceConnection			= new ServiceConnection() {
		//--------------------------------------------------------------------------------------------------------------------
		@Override public final void onServiceConnected(ComponentName element, IBinder binder) {
			// The binder exposes the service through serviceRef; the checks below allow
			// audioService to end up null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Controls are synced immediately because before binding they showed the no-track
			// state.
			refreshPlaybackUi ();
			if (audioService != null	&&	isPlayingCurrentPlaylist()				//is there a service, and playing the current playlist?
					&& audioService.getState() == AudioService.PlaybackState.Paused)		// if we are currently paused...
				startTitleBlink();													// ...animate the current time
			
			if (playlist != null && audioService != null) {							//is there a playlist and service?
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same id means the service is already playing this screen's list; adopting
					// its instance keeps one shared object, and the adapter is pointed at it so
					// titles the service discovers appear in the rows.
					if (playlist.hasSameId(servicePlaylist)) {							// if the current selection is the same as a playlist that the service is using...
						playlist = servicePlaylist;					// ...save the service's playlist so we can make further changes to it
						// Start the next prepared track from the beginning and let it play instead
						// of pausing once prepared.
						audioService.resumePosition = 0;
						audioService.setPauseWhenPrepared (false);
						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();		// get the adapter
						
						if (adapter != null)															// if we got it
							adapter.setPlaylist(servicePlaylist);								//use the service's playlist so that as song titles are found they can be shown
					}	//if isSameAs**
				} else {													// if no service playlist or zero length...
					audioService.setPlaylist(playlist);						// ...use the current playlist
					audioService.resumePosition = 0;
					audioService.setPauseWhenPrepared (false);
				}	//else**
				
				// An explicit auto-play row wins over the refresh request; both flags are cleared
				// so refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {					// if there is a track...
					playTrack (autoPlayTrack);		//...start playing it
					autoPlayTrack = -1;						//clear the track number
					needsRefresh = false;					//clear the refresh flag
				} else if (needsRefresh) {
					playTrack (0);					//start playing the first track
					needsRefresh = false;					//clear the refresh flag
				}	//else if needsRefresh**
			}	//if playlist && audioService**
			
			// Indicators follow the saved preference rather than the playlist or service copy; for
			// example after a reinstall the preference default SEQUENTIAL is shown even if the
			// service shuffles.
			updateShuffleIndicator (getShuffleMode ());			//set the current shuffle icon state based on the saved shuffle mode (which may or may not be the same as the playlist's or service's shuffle mode
			updateRepeatIndicator (getRepeatMode ());			//set the current repeat icon state based on the saved repeat mode (which may or may not be the same as the playlist's or service's repeat mode
		}	//onServiceConnected
		//--------------------------------------------------------------------------------------------------------------------
		@Override public final void onServiceDisconnected(ComponentName element) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}	//serviceDisconnected**
	};	//serviceConnection**
	//----------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------
	private ServiceConnection cacheConnection			= new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName element, IBinder binder) {
			// Points the cache service at the shared cache file name and passes it this screen's
			// own older cache file name to merge in.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio515640_cache.dat");
		}	//onServiceConnected
		//--------------------------------------------------------------------------------------------------------------------
		@Override public final void onServiceDisconnected(ComponentName element) {
			cacheConnected = false;
			// Both the connected flag and the cached handle are dropped when the cache service
			// goes away.
			cacheHandle = null;
		}	//onServiceDisconnected
	};	//cacheConnection**
	//----------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	private BlinkTimer titleBlinker = new BlinkTimer (new Runnable () {		//called when to show or hide the current time
		@Override public final void run() {
			if (currentTimeView != null) {
				// Each call applies the current state and then flips it, so successive calls
				// alternate visible and hidden; stopTitleBlink forces the view visible afterwards.
				currentTimeView.setVisibility (blinkState ? View.VISIBLE : View.INVISIBLE);	// show it if in shown state; otherwise hide it
				
				blinkState = !blinkState;
			}	//if currentTimeView**
		}	//run**
	});	//titleBlinker**
	//----------------------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable () {
		//-----------------------------------------------------------------------------------------------------------------------------
		@Override public final void run() {
			// Polls the service and reposts itself every 1000 ms for as long as the service
			// reports playing; the loop ends when playback stops or when the service or seek bar
			// is gone, and refreshPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();									//The position in the audio service's current track
					
					// -1 means the service has no position; the time label then reads "0:00".
					if (position != -1) {// if we got it
						seekBar.setProgress (position);							//update the progress bar
						setCurrentTime(TimeFormatter.format (position));									// update the current time
					} else {
						seekBar.setProgress (position);							//update the progress bar
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {									// if we're still playing...
						// Posting through the seek bar ties the callback to the view's message
						// queue, so a later refreshPlaybackUi can start a new loop after this one
						// ends.
						seekBar.postDelayed (progressUpdater, 1000L);					// ...post the next update 1 second later
					}
				}	//if seekBar**
			}	//if audioService**
		}	//run**
	};	//progressUpdater**
	//---------------------------------------------------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	private String describeTrack(AudioItem item) {
		// Builds share text as title, then a bracket of whichever of artist, album and year are
		// non-empty, then the URL for remote items. For example title "Song", no artist, album
		// "LP", year "1999" gives "Song (LP, 1999)"; with no title only the URI is used.
		String trackInfo = "";
		
		if (item != null) {		// if there's an item
			String trackTitle = item.title;
			
			if (trackTitle != null	&&	trackTitle.length() > 0) {		// and if it has a title
				String			trackArtist = item.artist;
				String			trackAlbum	= item.album;
				String			trackYear	= item.year;
				boolean	hasArtist	=	trackArtist != null	&&	trackArtist.length() > 0;
				boolean	hasAlbum	=	trackAlbum != null	&&	trackAlbum.length() > 0;
				boolean	hasYear		=	trackYear != null	&&	trackYear.length() > 0;
				
				trackInfo = trackTitle;
				
				// The outer test guarantees at least one part is present, so exactly one branch
				// below opens the bracket that the closing line finishes.
				if (hasArtist	||	hasAlbum	||	hasYear) {		// if the item has any more info...
					if (hasArtist) {							// if the item has an artist			
						trackInfo += " ("	+	trackArtist;							// include the artist
						
						if (hasAlbum)								// if the album is available too
							trackInfo += ", "	+	trackAlbum;						// include it
						
						if (hasYear)								// if the year is available too
							trackInfo += ", "	+	trackYear;						// include it
					} else if (hasAlbum) {						// otherwise, if the item has an album
						trackInfo += " ("	+	trackAlbum;							// include the album
						
						if (hasYear)								// if the year is available too
							trackInfo += ", "	+	trackYear;						// include it
					} else if (hasYear)								// otherwise, if the year is available
						trackInfo += " ("		+		trackYear;						// include it
				
					trackInfo += ")";									// close the artist, album, year block
				}	//if more info**
				
				// Remote items get their URI appended after a space so the shared text carries a
				// link.
				if (item.isRemote())						// if it has a shareable url
					if (trackInfo.length() > 0)					// if there's anything so far
						trackInfo += " " + item.uri;
					else
						trackInfo += item.uri;
			} else {											// otherwise, there is no title
				// Without a title the text is the URI alone, or stays empty when there is no URI
				// either.
				final String	url	= item.uri;
				
				if (url != null	&&	url.length() > 0)			// if we have a url
					trackInfo = item.uri;
			}	//else**
		}	//if**
		
		// Empty text returns "" so callers can substitute the app-name fallback; anything else is
		// wrapped in the listening_to format string.
		return trackInfo.length() == 0 ? "" : getString (R.string.listening_to, trackInfo);
	}	//describeTrack**
	//-----------------------------------------------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------------------------
	private void startSetSound(int ringtoneType, int selectedTrack) {
		//check permission to write external storage; if it isn't granted, ask for it
		pendingRequestType = ringtoneType;
		// Recorded first so the rationale dialog, onRequestPermissionsResult and onActivityResult
		// can all find the request after the detour.
		pendingRequestTrack = selectedTrack;

		// WRITE_EXTERNAL_STORAGE is required before a sound can be set; when granted the sound is
		// set at once, otherwise the user is asked, with a rationale dialog first when Android
		// says one should be shown.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog ( getString (R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the sound type, so
										// onRequestPermissionsResult can map cases 1, 2 and 3 back
										// to RingtoneManager types.
										ActivityCompat.requestPermissions(Audio515640.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Declining, any other button and cancelling all clear the
										// pending request so a later permission result cannot act
										// on a stale track.
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										break;

									default:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
			} else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		} else {
			// Maps the menu's sound codes to RingtoneManager types: 1 ringtone, 2 notification, 3
			// alarm; any other value sets nothing.
			switch (ringtoneType) {
				case 1:
					setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
					break;
			}	//switch**

			// Permission was already granted, so the request is complete and the pending fields
			// are cleared.
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}	//else**
	}	//startSetSound**
	//-----------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager to read the saved JSON playlist, passing a maximum age in
		// milliseconds that the manager applies; the outcome returns as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
		Intent intent = new Intent("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.LOAD", null, this, Audio515640_PlaylistManager.class);
		
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME",			"Audio515640_playlist.json");
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.MAX_AGE_MILLISECS",	maxAge);
		
		startService (intent);
	}	//loadPlaylist**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		// Fills the dialog fields from a live-stream lookup. Artist, album and year are always
		// blanked, so those rows are hidden, and the description comes from the item.
		String shoutcastText;
		
		// StreamInfo.empty() is compared by reference, so only the exact instance it returns
		// counts as no info.
		if (info != null && info != StreamInfo.empty()) {		// if we got stream info
			String lineSeparator = System.getProperty("line.separator");
			
			// A known current song is added below the station title after a blank line; for
			// example "Radio" and song "Tune" become "Radio", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}	//fillTrackInfo**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// May be called from a background task, so the progress state is cleared at once and the
		// dialog work is posted to the UI thread.
		hideTrackInfoProgress();
		
		if (handler != null)
			handler.post(new Runnable() {
				@Override public final void run() {
					// The progress dialog is removed rather than dismissed so the next fetch
					// builds a fresh one through onCreateDialog.
					removeDialog (3);
					fillTrackInfo (item, info);
					refreshTrackInfoViews();
					// Must be set before showDialog(2), because onPrepareDialog only fills the
					// views while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog (2);
					isNewHtml (item.uri);
				}});	// run
	}	//showTrackInfo**

	/**
	 * Clearing both means onSaveInstanceState no longer saves the item and the progress dialog's
	 * cancel listener finds no task to cancel.
	 */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Freshly fetched info starts scrolled to the top; onPrepareDialog applies this offset.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The dialog's one button is built with it, so nothing changes here. */
	void updateTrackInfoButtons() {
	}
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL draws the shuffle icon in the dim color, SHUFFLE keeps the current drawable
		// but tints it with the toolbar color, and any other mode dims and returns early.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		
		if (button != null) {
			int color;
			
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = toolbarColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}	//switch**
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}	//if button**
	}	//updateShuffleIndicator**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's playlist takes the new mode first and is reshuffled when shuffling is
		// switched on; switching to SEQUENTIAL only changes the mode field here.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// When the two playlists share shuffle state (for example after onServiceConnected
			// adopted the service's instance) the shuffle above already covers both; with no
			// activity playlist the service's list is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesShuffleWith(playlist) : true))	// don't shuffle the same playlist twice
				servicePlaylist.shuffle();
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getModePreferences();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				// Stored as the enum constant's name and read back with valueOf in getShuffleMode,
				// so renaming a constant would make saved values throw; commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Menu choices pass null and stay silent; the indicator button passes text and gets a
		// toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}	//setShuffleMode**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
		// plain icon, both in the toolbar color; any other mode dims and returns early.
		ImageView view = findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			int color;
			
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = toolbarColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = toolbarColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}	//switch**
			
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}	//if view**
	}	//updateRepeatIndicator**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service receives the mode through its setter while the playlist field is assigned
		// directly; both happen before the indicator and preference update.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		SharedPreferences preferences = getModePreferences();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				// Key read back by getRepeatMode; it stores the constant's name.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}	//setRepeatMode**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, which tell themselves apart by the which
		// argument; dismissing without a button goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}	//showConfirmDialog**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and the service holds this screen's playlist,
		// otherwise Play; both button views are looked up lazily and cached.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}	//updatePlayPauseButtons**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not connected or the name is null or empty; otherwise
		// the cache service resolves the path and the file's presence on disk decides.
		// CacheSyncTask calls this from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}	//cachedFileExists**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private boolean isNewHtml(String url) {			// true unless the url is the one whose stream info last failed
		// A null URL counts as not new, so no lookup is started for it.
		return url != null && !url.equals(lastBadHtml);
	}	//isNewHtml**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void requestWriteSettings(int ringtoneType, int selectedTrack) {
		// Used on Android 6 and later when this app may not yet modify system settings; the
		// pending fields survive the trip to the system screen.
		pendingRequestType = ringtoneType;
		pendingRequestTrack = selectedTrack;
		
		showConfirmDialog ( getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The system settings screen is opened for this app's package with
								// request code 50, and onActivityResult resumes the sound request
								// when it returns.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixleto.nuevoluna"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}	//requestWriteSettings**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void mergeIntoService(Playlist newPlaylist) {
		// Installs a newly loaded or expanded playlist in the service while carrying over which
		// track is current. If the service holds a different playlist with another id, the method
		// returns without installing anything.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				
				// The index carry-over runs only when the service's list differs from the
				// activity's, which happens when this screen's playlist has just been replaced.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist))
						return;
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's stored index is trusted only when it points at the item
					// actually playing; otherwise that item is searched in the new list, first as
					// an item and then by URI. For example a stale index 3 with the playing track
					// now at row 5 yields 5.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					
					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index alone.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The new playlist records the service's current playback state.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Reached when the service has no playlist, or after the carry-over, so the service
			// always ends up holding newPlaylist in those cases.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}	//mergeIntoService**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void showToast(String message) {
		// One Toast is reused, so rapid toggles replace the shown text instead of queueing several
		// toasts; empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}	//showToast**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void applyTheme(int color) {
		// -1 means no color was given, so the text color of the theme named by the toolbar_theme
		// attribute is used; if that theme is absent toolbarColor keeps its previous value.
		if (color == -1) {					// no color given; take it from the toolbar theme
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				toolbarColor = color;
			}
		} else
			toolbarColor = color;
		
		// dimColor defaults to the full color and is replaced by the theme's dimmed icon color
		// when a toolbar theme exists.
		dimColor = toolbarColor;
		
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeId != 0)
			dimColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarThemeId), toolbarColor);
		
		ImageView playView = findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarColor);
		
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(toolbarColor);
		
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		// Shuffle and repeat are tinted dim here; updateShuffleIndicator and updateRepeatIndicator
		// recolor them to match the active mode.
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(toolbarColor);
	}	//applyTheme**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void setRingtone(int selectedTrack, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream and, for ringtones, that the device has telephony; each
		// failure shows its own toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				
				if (playlist.isValidIndex(selectedTrack))
					item = playlist.getItem(selectedTrack);
				else
					item = null;
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws IllegalArgumentException for anything other than
						// the three RingtoneManager types, which are the only values passed in
						// here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The work is handed to SetRingtoneService with the item, the playlist's
					// folder and the sound type; its outcome is broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}	//setRingtone**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void setTotalTime(String text) {
		// The view is looked up lazily because onStop clears cached views and the controls come
		// from an inflated stub.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}	//setTotalTime**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void playTrack(int index) {
		// Marks the row current, then starts playback only when the adapter has an item at that
		// index and the service reference exists; otherwise only the playlist index changes.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			// The service takes this playlist, restarts from position 0 and plays instead of
			// pausing once prepared, then receives the play action with the row index.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setPauseWhenPrepared(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi's title check true, so the
			// service's now-playing text replaces whatever title was shown.
			trackTitleView = null;
			
			// If not yet bound, binding with the same intent is started and onServiceConnected
			// refreshes the controls later; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackUi();
		}
	}	//playTrack**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}	//setCurrentTime**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}	//getEventName**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private String getSoundTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its display name for toasts; any other value throws
		// IllegalArgumentException.
		int nameId;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(nameId);
	}	//getSoundTypeName**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------------------------------------------------
	private void setTrackTitle(String text) {
		// statusText is updated even if the view cannot be found, so the saved title and the
		// comparisons against the no_track text stay current.
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}	//setTrackTitle**
	//----------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void expandPlaylist() {
		// Registers an empty playlist with the manager, keyed and id'd like the one onCreate
		// builds and carrying the saved modes, then sends the four resource arrays to fill it and
		// asks for a save afterwards; PLAYLIST_EXPANDED or an ERROR status arrives later by
		// broadcast.
		final Intent intent = new Intent("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515640_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.key = "Audio515640/playlist_954661_714959_515640";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode ();
		builder.repeatMode = getRepeatMode ();
		// Using the class name as id makes playlists from either path compare equal through
		// hasSameId, which the service-matching code depends on.
		builder.id = getClass ().getName ();
		Audio515640_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILES_RES_ID",			R.array.Audio515640_track_files);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TITLES_RES_ID",		R.array.Audio515640_track_titles);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	R.array.Audio515640_track_descriptions);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.TRACK_TYPES_RES_ID",		R.array.Audio515640_track_types);
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME",				"Audio515640_playlist.json");
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",	true);
		
		startService (intent);
		// The spinner is stopped again in PlaylistManagerReceiver on PLAYLIST_EXPANDED or
		// ERROR_EXPANDING, and in onStop.
		startRefreshAnimation ();
	}	//expandPlaylist**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void refreshList() {
		// Shows the current playlist, restores the saved scroll row, then may start playback when
		// both a playlist and the service are present.
		if (playlistView == null)
			return;
		
		// The first call creates the adapter; later calls only swap its playlist so scroll and
		// view holders are kept.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515640));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		if (preferences != null) {
			// The row saved by savePlaylistState, defaulting to 0.
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist; a service playing anything, or paused
				// on this list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				
				// The auto-play row is consumed even when playback was not started, so it never
				// fires twice.
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh nothing more is done.
				if (!needsRefresh)
					return;
				
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			
			needsRefresh = false;
		}
	}	//refreshList**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private SharedPreferences getModePreferences() {
		// The file name is fixed and does not include this screen's name, and it holds the shuffle
		// and repeat choices.
		return getSharedPreferences("com.ixleto.nuevoluna.AudioActivity", MODE_PRIVATE);
	}	//getModePreferences**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatMode() {
		// Defaults to OFF. valueOf never returns null, so the fallbacks to the playlist, the
		// service and then OFF apply only when no preferences object is returned; a stored name
		// matching no constant makes valueOf throw IllegalArgumentException.
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		
		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			
			if (audioService != null)
				return audioService.getRepeatMode();
			
			mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}	//getRepeatMode**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;
		
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			
			if (audioService != null)
				return audioService.getShuffleMode();
			
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}	//getShuffleMode**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void savePlaylistState() {
		// Stores the first fully visible row, using 0 when none is fully visible, plus the
		// playlist's state and current index, in this activity's private preferences; refreshList
		// reads the row back.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}	//savePlaylistState**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist with this screen's id, even if that playlist
		// is stopped or paused.
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}	//isPlayingCurrentPlaylist**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private boolean canWriteSettings() {
		// On Android 6 and later, writing system settings needs the user's special grant; earlier
		// versions allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}	//canWriteSettings**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private boolean hasTelephony() {
		// Devices reporting PHONE_TYPE_NONE cannot take a ringtone, so the option is hidden and
		// refused; a missing manager is treated as having telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	//hasTelephony**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void startRefreshAnimation() {
		// When the menu item is not created yet the request is remembered in progressWhenReady and
		// started by onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;				// start it once the menu item exists
	}	//startRefreshAnimation**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void resetProgress() {
		// The seek bar is looked up lazily since onStop clears the cached reference.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}	//resetProgress**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void stopRefreshAnimation() {
		// progressWhenReady is cleared in both cases so a menu rebuilt later does not restart the
		// spinner.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		
		progressWhenReady = false;
	}	//stopRefreshAnimation**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void refreshPlaybackUi() {
		// Re-finds the seek bar on each call, then either mirrors the service when it holds this
		// screen's playlist, or resets everything to the no-track state; when the seek bar view is
		// missing nothing is changed.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				// Before a track is loaded only the bar is zeroed; max, title and times wait for a
				// later call.
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no view is cached, no title exists or the
					// no_track text is showing, so an error message or a newer title stays put.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getCurrentPosition();
					String positionText;
					
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					
					setCurrentTime(positionText);
					
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					// Restarts the once-a-second progress loop, which had stopped when playback
					// last stopped.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				
				// A new listener is installed each time so it sees the current service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek; the progress loop's own setProgress calls
						// arrive with fromUser false, so they do not feed back into seekTo.
						if (fromUser && audioService != null) {
							// Rechecked at drag time because the service may have switched
							// playlists after the listener was installed; the time label moves
							// either way.
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			
			// Rows are redrawn so per-row playing markers reflect the stopped state.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}	//refreshPlaybackUi**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void savePlaylist() {
		// Hands the in-memory playlist to the manager through its static setter and asks it to
		// write the JSON file; the PLAYLIST_SAVED broadcast is received without any effect.
		Intent intent = new Intent("com.ixleto.nuevoluna.Audio515640.PlaylistManager.action.SAVE", null, this, Audio515640_PlaylistManager.class);
		
		intent.putExtra("com.ixleto.nuevoluna.PlaylistManager.extra.FILENAME", "Audio515640_playlist.json");
		Audio515640_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}	//savePlaylist**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}	//startTitleBlink**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	private void stopTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.stop();
		// Forcing the time visible keeps a stop in the middle of a blink from leaving it hidden.
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}	//stopTitleBlink**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a tap on a row that no longer has a position, are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}	//onItemClick**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids carry the row position, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the row has an item; otherwise the generic
				// header is used.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Ringtone requires both the flag and telephony, matching the refusal in setRingtone.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}	//onCreateItemContextMenu**
	//------------------------------------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		//-----------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onReceive(Context context, Intent intent) {
			// All broadcasts are ignored unless the service currently holds this screen's
			// playlist, so another screen's playback never changes these controls.
			final String	action	= intent.getAction ();
			
			if (!isPlayingCurrentPlaylist())					// ignore it unless it's our playlist
				return;
			
			if ("com.ixleto.nuevoluna.broadcast.STATE_CHANGED".equals (action)) {
				final String	newState	= intent.getStringExtra ("com.ixleto.nuevoluna.extra.STATE");
				intent.getIntExtra ("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
				
				// Preparing shows Pause and zeroes the progress; Stopped resets and shows Play;
				// Playing triggers a full refresh; Paused starts the time blink. Every state
				// change then redraws the visible rows.
				switch (AudioService.PlaybackState.valueOf(newState)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons (true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress (0);
						setCurrentTime ("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons (false);
						stopTitleBlink();
						// A title other than no_track is blanked after a stop; the no_track text
						// itself is kept.
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
							setTrackTitle ("");
						break;
					case Playing:
						refreshPlaybackUi ();
						updatePlayPauseButtons (true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons (false);
						startTitleBlink();			// animate the current time
						break;
					default:
						break;
				}	//switch**
				
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null)																				// if got the adapter
					adapter.notifyDataSetChanged ();								// force refresh of the visible views
				return;
			}
			
			if ("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED".equals (action)) {
				if (seekBar != null) {									// if we have a seek view
					// The seek position defaults to 0 when the extra is absent.
					final int	position	= intent.getIntExtra ("com.ixleto.nuevoluna.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress (position);							//update the progress bar
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			
			if ("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				String	text	= intent.getStringExtra ("com.ixleto.nuevoluna.extra.NOW_PLAYING_TEXT");		//the new title of what's playing
				
				// An empty text means nothing is playing, so no_track is shown.
				if (text == null || text.length() == 0)														// if there's no text...
					text = getString (R.string.no_track);										//...update text to reflect it
				else {																						// otherwise, the service sent text
					// While the service is stopped, a title other than no_track is blanked rather
					// than replaced, so a late update does not revive a finished track's name.
					if (audioService != null &&									// if there's a service...
							audioService.getState() == AudioService.PlaybackState.Stopped	&&					// ...and it's stopped...
							statusText != null	&&	!statusText.equals (getString (R.string.no_track)))
						text = "";
				}	//else**
				
				setTrackTitle (text);
				return;
			}
			
			// Only the ERROR action reaches the body, and its message replaces the title;
			// TRACK_CHANGED falls through with no effect.
			if (!"com.ixleto.nuevoluna.broadcast.TRACK_CHANGED".equals (action)
					&& "com.ixleto.nuevoluna.broadcast.ERROR".equals (action)) {
				String	error	= intent.getStringExtra ("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
				
				if (error != null)
					setTrackTitle (error);
			}
		}	//onReceive**
	}	//AudioServiceReceiver**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		//-----------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onReceive(Context context, Intent intent) {
			final String	action	= intent.getAction ();
			
			if ("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET".equals (action)) {
				//ignore success
			} else if ("com.ixleto.nuevoluna.SetRingtoneService.ERROR".equals (action)) {
				//ignore errors
			}
		}	//onReceive**
	}	//SetRingtoneReceiver**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		//--------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to the playlist manager's results: loaded and expanded playlists replace the
			// current one, a missing saved playlist triggers expansion, and errors stop the
			// spinner when expansion failed.
			final String	action	= intent.getAction ();
			
			if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Evaluated before the playlist is replaced, so it compares against the old
				// playlist: the service follows when it has no playlist or holds this screen's.
				final boolean	serviceFollows	= audioService != null													//there is a service...
						&&	(audioService.getPlaylist() == null											//...with no playlist...
						||	audioService.getPlaylist().hasSameId (playlist));				//...or with the current one
				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the playlist's own values.
				Playlist.RepeatMode	currentRepeatMode	= getRepeatMode ();			//get the current repeat mode so that we can restore it after updating
				Playlist.ShuffleMode currentShuffleMode	= getShuffleMode ();		//get the current shuffle mode so that we can restore it after updating
				final Playlist newPlaylist = Audio515640_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// The merge carries the playing track's index into the new list before
					// refreshList may start playback.
					mergeIntoService(playlist);
					refreshList ();
					updateShuffleIndicator (getShuffleMode ());			//set the current shuffle icon state based on the saved shuffle mode (which may or may not be the same as the playlist's or service's shuffle mode
					updateRepeatIndicator (getRepeatMode ());			//set the current repeat icon state based on the saved repeat mode (which may or may not be the same as the playlist's or service's repeat mode
					// The loaded list is written back so the saved copy matches what is shown.
					savePlaylist();
					
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null	&&	isPlayingCurrentPlaylist()				//is there a service, and playing the current playlist?
							&& audioService.getState() == AudioService.PlaybackState.Paused)		// if we are currently paused...
						startTitleBlink();														// ...animate the current time
				}	//if newPlaylist**
			} else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
				expandPlaylist();
			else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				// Same adoption as for a loaded playlist, but without saving, because the expand
				// request asked the manager to save afterwards, and without refreshing playback
				// controls.
				final boolean	serviceFollows	= audioService != null												//there is a service...
						&&	(audioService.getPlaylist() == null										//...with no playlist...
						||	audioService.getPlaylist().hasSameId (playlist));			//...or with the current one
				Playlist.RepeatMode	currentRepeatMode	= getRepeatMode ();		//get the current repeat mode so that we can restore it after updating
				Playlist.ShuffleMode currentShuffleMode	= getShuffleMode ();	//get the current shuffle mode so that we can restore it after updating
				final Playlist newPlaylist = Audio515640_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					mergeIntoService(playlist);
					refreshList ();
					updateShuffleIndicator (getShuffleMode ());			//set the current shuffle icon state based on the shuffle mode (which may or may not be the same as the playlist's or service's shuffle mode
					updateRepeatIndicator (getRepeatMode ());			//set the current repeat icon state based on the saved repeat mode (which may or may not be the same as the playlist's or service's repeat mode
					
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}	//if newPlaylist**
				
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation ();
			} else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
				
			} else if ("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.ERROR".equals (action)) {
				// The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
				// has an effect, stopping the spinner.
				final String	errorStatus	= intent.getStringExtra ("com.ixleto.nuevoluna.PlaylistManager.extra.STATUS");
				
				if (errorStatus != null) {
					final PlaylistStatus status	= PlaylistStatus.valueOf (errorStatus);
					
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation ();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}	//switch**
				}	//if errorStatus**
			}	//else if ERROR**
		}	//onReceive**
	}	//PlaylistManagerReceiver**
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing to do
		}	//onReceive**
	}	//AudioCacheServiceReceiver**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask {
		//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		Audio515640 owner;					//the activity whose playlist is synchronized

		//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		protected final void onCancelled () {
		}	//onCancelled**
		//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		protected final void onPostExecute (Object resultObj) {
			Boolean changed = (Boolean) resultObj;
			
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (! isCancelled ()	&&	changed	&&	owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
		}	//onPostExecute**
		//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		protected final Object doInBackground (Object[] params) {
			Playlist					currentPlaylist	= owner.playlist;
			boolean					changed	= false;
			
			// Nothing happens without a playlist or a connected cache service; the two settings
			// flags are read once for the whole pass.
			if (currentPlaylist != null	&&	owner.audioCacheService != null ) {
				boolean	mayCache	= CacheSettings.isEnabled ();		// is caching allowed?
				boolean	mayQueue	= CacheSettings.isAutoDownloadEnabled ();				// is queueing allowed?
				
				if (owner.audioService != null) {				
					boolean audioServicePlaying = owner.playlist.hasSameId(owner.audioService.getPlaylist());
					// When the service is on another playlist an empty item is used, so isSameAs
					// is false for every row and no row is treated as current.
					AudioItem currentAudio = audioServicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty ();		// an empty item
					int count = owner.playlist.size();
					
					// The loop checks for cancellation on every row, so updates already applied to
					// earlier rows remain when it stops early.
					for (int i = 0; i < count	&&	! isCancelled (); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						
						if (audioItem != null) {
							String		url			= audioItem.uri;
							boolean		itemIsCurrent = audioItem.isSameAs (currentAudio);
							
							if (owner.audioCacheService.isTracked (url)) {
								CacheItem	cacheItem = owner.audioCacheService.getCacheItem (url);
								
								// A downloaded record whose caching was disabled or whose file
								// disappeared is marked not cached.
								if (cacheItem.downloaded) {
									if (! (mayCache && owner.cachedFileExists (cacheItem.fileName))) {	// if caching is no longer allowed or the file is gone
										owner.audioCacheService.setCached (url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (mayCache && owner.cachedFileExists (cacheItem.fileName))
										owner.audioCacheService.setCached (url, true);
									else
										owner.audioCacheService.setStatus (url, CacheItem.CacheState.NONE);
									
									changed = true;
								}
								
								CacheItem.CacheState	currentState	= cacheItem.state;										//its current state
								
								// Queued items are started when auto-download is allowed and the
								// item is cacheable and not a live stream; playing or streaming
								// markers on rows the service is not playing are set to STOPPED.
								if (mayQueue && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										owner.audioCacheService.download (audioItem.uri);		// ...queue the item
								} else if ((currentState == CacheItem.CacheState.PLAYING	||	currentState == CacheItem.CacheState.STREAMING)
										&& (! audioServicePlaying	||	! itemIsCurrent)) {		// if it's not actually playing
									owner.audioCacheService.setStatus (url, CacheItem.CacheState.STOPPED);		// ...show that it's stopped
									changed = true;
								}
							}	//if isCached**
							
							// The service's current row gets STREAMING or PLAYING while playing,
							// or PAUSED when paused; a stopped service leaves its status as is.
							if (audioServicePlaying	&&	itemIsCurrent) {		// if this is the service's current item
								if (owner.audioService.isPlaying()) {			// if still playing
									if (owner.audioService.isStreaming())			// if the item is streaming
										owner.audioCacheService.setStatus (url, CacheItem.CacheState.STREAMING);
									else		// otherwise, the item is playing
										owner.audioCacheService.setStatus (url, CacheItem.CacheState.PLAYING);
									
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus (url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}	//if audioServicePlaying && itemIsCurrent**
						}	//if audioItem**
					}	//for i**
				} else {
					// Without a service only the two file-consistency rules run; consistent
					// records skip to the next row without counting as a change.
					int count = owner.playlist.size();
					
					for (int i = 0; i < count	&&	! isCancelled (); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						
						if (audioItem != null) {
							String		url	= audioItem.uri;
							
							if (owner.audioCacheService.isTracked (url)) {
								CacheItem	cacheItem = owner.audioCacheService.getCacheItem (url);
							
								if (cacheItem.downloaded) {
									if (mayCache && owner.cachedFileExists (cacheItem.fileName))
										continue;
									
									owner.audioCacheService.setCached (url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									
									if (mayCache && owner.cachedFileExists (cacheItem.fileName))
										owner.audioCacheService.setCached (url, true);
									else
										owner.audioCacheService.setStatus (url, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}	//if isCached**
						}	//if audioItem**
					}	//for i**
				}	//else**
			}
				
			return changed;
		}	//doInBackground**
	}	//class CacheSyncTask**
	//---------------------------------------------------------------------------------------------------
	
	
	//---------- Menu overrides ---------------
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-shown action icon or is removed; the refresh item is kept only
		// when needRefreshAction is set, and a spinner requested earlier starts now that the item
		// exists.
		final MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);				// inflate menu
		
		if (showShareAction) {					// if the option menu is in the action bar...
			final MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {							// if got it
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon (R.drawable.ic_share_black_24dp);
			}	//if item**
		} else
			menu.removeItem(R.id.share);
		
		if (needRefreshAction) {						// if the refresh action should be available...
			refreshItem = menu.findItem (R.id.refresh);
			
			if (progressWhenReady)							// if we meant to start rotating it
				startRefreshAnimation ();					// show it rotating
		} else {										// otherwise, expanding isn't allowed
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}	//else*
		
		return super.onCreateOptionsMenu (inflater, menu, false);
	}	//onCreateOptionsMenu**
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so the checked sub-items always mirror the saved
		// modes; any shuffle mode other than SEQUENTIAL checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu child = item.getSubMenu ();
			
			if (child != null) {
				item = child.findItem (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (item != null)
					item.setChecked (true);
			}
		}	//if item**
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu child = item.getSubMenu ();
			
			if (child != null) {
				// Repeat maps ONE_TRACK to single, ALL_TRACKS to all, and anything else to off.
				Playlist.RepeatMode current = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch (current) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}	//switch**
				
				item = child.findItem (id);
				
				if (item != null)
					item.setChecked (true);
			}
		}	//if item**
		
		return super.onPrepareOptionsMenu (menu);
	}	//onPrepareOptionsMenu**
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text prefers the service's now-playing text plus the URL of a remote item, then
		// the playlist's current item through describeTrack, and finally the app name.
		boolean	handled		= false;
		int		itemId		= item.getItemId();
		
		switch (itemId) {
			case R.id.share: {
				Intent					shareIntent;
				String					listening			= "";
				
				if (audioService != null && audioService.isTrackLoaded()) {
					final String titleText = audioService.getNowPlayingText();
					
					if (titleText != null && titleText.length() > 0 && ! titleText.equals(getString(R.string.no_track)))		// if there's a title and it's not "No Track"...
						listening = getString (R.string.listening_to, titleText);
					final AudioItem item1 = audioService.getCurrentItem();
					
					if (item1 != null && item1.isRemote()) {				// if there's an item with a shareable url...
						if (listening.length() > 0)									// if there's already a listening to...
							listening += " ";												// ...insert a gap
						
						listening += item1.uri;										// append the url
					}	//if item**
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					listening = describeTrack(playlist.getCurrentItem());
				
				if (listening.length() == 0)		//if there's still no listening to...
					listening = getString (R.string.listening_to, AppInfo.getAppName (this, labelResId));
				shareIntent = new Intent(Intent.ACTION_SEND);
				
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// Saves the scroll position before the list is rebuilt by expansion.
			case R.id.refresh:
				savePlaylistState ();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService (new Intent(audioService.getStopAction(), null, this, audioService.getClass ()));	// send the service the stop command
				handled = true;
				break;

			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
				handled = true;
				break;

			// Shuffle choices leave handled false, so the item is also passed to the superclass
			// and its return value is used.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices are applied only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			default:
				break;
		}	//switch (item.getItemId())**
		
		if (! handled)
			return super.onOptionsItemSelected (item);
		
		return true;
	}	//onOptionsItemSelected**
	//---------------------------------------------------------------------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		
		int id = view.getId();
		
		// Play gives the service this playlist and starts it at the playlist's current index, or 0
		// without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// Previous and next go to the service when it holds this playlist; otherwise only the
			// local cursor moves and rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			
			if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE and announces the result.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {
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
		}
	}	//onClick**
	//---------------------------------------------------------------------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 is passed to the
		// superclass.
		int itemId = item.getItemId();
		
		if (itemId == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		
		if (groupId == 6) {							// track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				
				if (selected != null) {
					selected.type.isLiveStream();
					// gettingTrackInfo must be set before showDialog(3), since onPrepareDialog
					// reads it to choose the loader.
					gettingTrackInfo = selected;
					showDialog(3);
				}
			}
			return true;
		}
		
		switch (groupId) {
			// Sound choices first confirm the app may write system settings, then go through
			// startSetSound for the storage permission.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						startSetSound(1, itemId);
					else
						requestWriteSettings(1, itemId);
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						startSetSound(2, itemId);
					else
						requestWriteSettings(2, itemId);
				}
				return true;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						startSetSound(3, itemId);
					else
						requestWriteSettings(3, itemId);
				}
				return true;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						
						if (selected != null) {
							// Share text falls back to the app name when describeTrack returns an
							// empty string.
							String listening = describeTrack(selected);
							String text = listening.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, labelResId)) : listening;
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;

			case 11:						// download and play
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					
					if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct, because
						// PendingIntents that differ only in extras would otherwise be matched and
						// reused.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.ixleto.nuevoluna.audio.action.PLAY", null, this, AudioService.class);
						
						playIntent.putExtra("com.ixleto.nuevoluna.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null)
							playIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_ID", currentPlaylist.id);
						
						playIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_MANAGER_PREFIX", Audio515640_PlaylistManager.getPrefix());
						
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.ixleto.nuevoluna.extra.TITLE", title);
						
						Intent loadIntent = Audio515640_PlaylistManager.createLoadIntent(this, "Audio515640_playlist.json");
						// The load intent travels with the play intent so the playlist can be
						// reloaded from its JSON file before the downloaded track starts.
						playIntent.putExtra("com.ixleto.nuevoluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (autoplayIntent != null) {
							// With a connected cache service the download is requested directly;
							// otherwise the cache service is started with a DOWNLOAD intent
							// carrying the same auto-play PendingIntent.
							if (audioCacheService != null)
								audioCacheService.download(selected.uri, false, true, autoplayIntent);
							else {
								Intent downloadIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						
						// Shown when no auto-play PendingIntent was obtained.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			case 12:						// download
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					
					// Downloads are offered only for cacheable items that are not live streams;
					// other rows do nothing but still report the item as handled.
					if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri);
							return true;
						}
						
						Intent downloadIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						
						downloadIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			case 13:						// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:						// pause
				// Pause and stop act only on the row the service is currently playing from this
				// playlist; any other row is ignored but still reported as handled.
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setPauseWhenPrepared(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 17:						// stop
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setPauseWhenPrepared(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 18:						// back to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					
					// On the playing row the service seeks to 0 and the cached progress is reset;
					// on any other row only the cached progress is reset, which needs the cache
					// service.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setPauseWhenPrepared(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19:						// delete download
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					
					if (selected != null) {
						// A connected cache service deletes directly; otherwise a DELETE intent is
						// sent to start it.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selected.uri);
							return true;
						}
						
						Intent deleteIntent = new Intent("com.ixleto.nuevoluna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						
						deleteIntent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}	//switch**
	}	//onContextItemSelected**
	//---------------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();						// do the default processing
		AdManager.loadAd(this, findViewById (R.id.contentAdLayout));
	}	//onDelayedAdLoad**
  	//-----------------------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before buttons are looked up, saved state
		// is restored before the playlist is loaded or built, and the theme is applied last once
		// every view exists.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio515640_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {				// the ViewStub may not exist
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of overriding
			// it.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);		// hide it if it couldn't be inflated
			}	}	//if stub**
		if (playButton == null)
			playButton = findViewById (R.id.play);
		if (playButton != null)
			playButton.setOnClickListener (this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener (this);
		ImageButton imageButton = findViewById(R.id.prev);
			if (imageButton != null)
				imageButton.setOnClickListener (this);
		imageButton = findViewById(R.id.next);
			if (imageButton != null)
				imageButton.setOnClickListener (this);
		imageButton = findViewById(R.id.indicator_shuffle);
			if (imageButton != null)
				imageButton.setOnClickListener (this);
		imageButton = findViewById(R.id.indicator_repeat);
			if (imageButton != null)
				imageButton.setOnClickListener (this);
		playlistView = findViewById(R.id.recycler); // find the view
    	playlistView.setHasFixedSize(true);		// improve performance because size of the recyclerview content will not change
    	
    	// Use a linear layout manager				// items are laid out linearly, not in a grid
    	layoutManager = new LinearLayoutManager (this);					// create the layout manager
    	playlistView.setLayoutManager(layoutManager);					// assign to recycler view
		// Resolved only once; the field starts at -1.
		if (labelResId == -1)
        	labelResId = AppInfo.getLabelResId(this);

		//--------------------------------------------------------------------
		boolean restoringTrackInfo;
		
		// A saved fetch target counts as restoring track info even when the dialog was not
		// showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");		
			// The saved title is shown before the service connects so the bar does not flash empty
			// after rotation.
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			restoringTrackInfo = false;
		
		Intent intent = getIntent ();			// if we were given an intent...
		if (intent != null) {
			// -1 when the launching intent does not name a row to auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}	//if intent**
		
		needsRefresh			= false;				// no data yet
		// If the manager is idle, an expandable playlist is loaded from its saved file (expiring
		// after a day, or with maximum age 0 while track info is being restored) and any other is
		// built here; if it is busy, its result will arrive by broadcast, so only the flags and
		// spinner are restored.
		if (! Audio515640_PlaylistManager.isLoadingOrExpanding (this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515640_track_types, R.array.Audio515640_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is the maximum age of the saved playlist. 0 is passed while track info is
				// being restored.
				loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				final Playlist.PlaylistBuilder	builder	= new Playlist.PlaylistBuilder(this);

				builder.key = "Audio515640/playlist_954661_714959_515640";
				// The playlist is filled from four parallel resource arrays of files, titles,
				// descriptions and track types.
				final Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio515640_track_files, R.array.Audio515640_track_titles, R.array.Audio515640_track_descriptions, R.array.Audio515640_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode ();
				loaded.repeatMode = getRepeatMode ();
				// Same id as expandPlaylist uses, so hasSameId treats both kinds of playlist as
				// this screen's.
				loaded.id = getClass ().getName ();
				playlist = loaded.build();

		   		refreshList ();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515640_track_types, R.array.Audio515640_track_files);
				// Recomputed only on a fresh start; after recreation the restored flags are kept.
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio515640_PlaylistManager.isExpanding (this))
				startRefreshAnimation ();	
		}	//else**
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);			//make sure the volume control goes directly to the music player
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is recorded only when a default display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 makes applyTheme take its colors from the toolbar theme.
		applyTheme(-1);		//apply the toolbar theme's colors
	}	//onCreate**
	//-----------------------------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause ();
		// The list position is saved on every pause so refreshList can restore it.
		savePlaylistState ();
		retainingInstance = false;
	}	//onPause**
	//----------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	//onBackPressed**
	//-----------------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 holds the track info, and its inflated view is kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress shown
		// while info is fetched.
		switch (id) {
			case 2:							// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder (this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView (trackInfoView)
						.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag so the dialog is not reshown
								// after recreation.
								showingTrackInfo = false;
						}})
						.setOnCancelListener (new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
						}})
						.create ();

			case 3: {						// getting track info
				final ProgressDialog	dialog	= new ProgressDialog(this);
				
				dialog.setMessage (getString (R.string.getting_track_info));
				dialog.setIndeterminate (true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog
						// so the next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog (3);
						}	// task**
					}	//onCancel**
				});	// dialog**
				
				return dialog;
			}
			default:
				return super.onCreateDialog (id);
		}	//switch**
	}	//onCreateDialog**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		// Runs each time a managed dialog is shown: for dialog 2 it fills the rows from the saved
		// fields, and for dialog 3 it starts the fetch for gettingTrackInfo.
		super.onPrepareDialog (id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView		tv;
				View			rowHeadingView, rowLineView;
				
				tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText ( (trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				
				rowHeadingView = trackInfoView.findViewById (R.id.artist_heading);
				rowLineView = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				
				// Each section shows its heading, divider and text only when its field is
				// non-empty; otherwise all three are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.VISIBLE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.VISIBLE);
					
					if (tv != null) {
						tv.setText (trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
				}	} else {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.GONE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.GONE);
					
					if (tv != null)
						tv.setVisibility (View.GONE);			
				}	//else**
				
				rowHeadingView = trackInfoView.findViewById (R.id.album_heading);
				rowLineView = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {		
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.VISIBLE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.VISIBLE);
					
					if (tv != null) {
						tv.setText (trackInfoAlbum);
						tv.setVisibility (View.VISIBLE);
				}	} else {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.GONE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.GONE);
					
					if (tv != null)
						tv.setVisibility (View.GONE);			
				}	//else**
				
				rowHeadingView = trackInfoView.findViewById (R.id.year_heading);
				rowLineView = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.VISIBLE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.VISIBLE);
					
					if (tv != null) {
						tv.setText (trackInfoYear);
						tv.setVisibility (View.VISIBLE);
				}	} else {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.GONE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.GONE);
					
					if (tv != null)
						tv.setVisibility (View.GONE);			
				}	//else**
				
				rowHeadingView = trackInfoView.findViewById (R.id.shoutcast_heading);
				rowLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);		
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.VISIBLE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.VISIBLE);
					
					if (tv != null) {
						tv.setText (trackInfoShoutcast);
						tv.setVisibility (View.VISIBLE);
				}	} else {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.GONE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.GONE);
					
					if (tv != null)
						tv.setVisibility (View.GONE);			
				}	//else**
				
				rowHeadingView = trackInfoView.findViewById (R.id.description_heading);
				rowLineView = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.VISIBLE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.VISIBLE);
					
					if (tv != null) {
						tv.setText (trackInfoDescription);
						tv.setVisibility (View.VISIBLE);
						
						final ScrollView sv = trackInfoView.findViewById (R.id.scrollview);
						
						// Posted so the scroll runs after the pending layout pass, when the
						// restored offset can apply to measured content.
						if (sv != null)
							sv.post(new Runnable () {
								@Override public final void run() {
									sv.scrollTo (0, trackInfoScrollY);		// restore the scroll position
							}});	// sv**
						
						// The description is the last section, so returning here skips nothing.
						return;
				}	} else {
					if (rowHeadingView != null)
						rowHeadingView.setVisibility (View.GONE);
					
					if (rowLineView != null)
						rowLineView.setVisibility (View.GONE);
					
					if (tv != null)
						tv.setVisibility (View.GONE);			
				}	//else**
				return;
			}	//if showingTrackInfo && trackInfoView**
		} else if (id == 3) {
			final AudioItem thisItem = gettingTrackInfo;
			
			if (thisItem != null) {
				// Live streams get a metadata lookup unless their URL failed last time, in which
				// case the dialog opens straight away with empty stream info.
				if (thisItem.type.isLiveStream()) {					// if the item is a live stream...
					if (isNewHtml (thisItem.uri)) {			// ...and its stream info didn't fail last time
						gettingTrackInfo = thisItem;
						MetadataTask metadataTask = new MetadataTask(new Audio515640DownloadListener(this, thisItem));
						trackInfoTask = metadataTask;
						metadataTask.execute (new String[] {thisItem.uri});
						return;
					}
					
					showTrackInfo (thisItem, StreamInfo.empty ());
					return;
				}
				
				gettingTrackInfo = thisItem;				// otherwise, it's just a media file
				final TrackInfoCallback callback = new Audio515640TrackInfoCallback(this, thisItem);
				
				// Bundled assets are opened by file descriptor and read by AssetInfoTask; other
				// media go to StreamTrackInfoLoader.
				if (thisItem.isAsset()) {						// if the file is bundled in the assets
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					
					try {
						String	fileName = thisItem.uri;
						String	folder = playlist.folder;
						// The playlist folder is prefixed when set: folder "audio" and URI "a.mp3"
						// give "audio/a.mp3"; a null or empty folder gives "a.mp3".
						String	filePath = folder != null && !"".equals (folder) ? folder + "/" + fileName : fileName;
						
						assetTask.execute (new AssetFileDescriptor[] {getAssets ().openFd (filePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace ();
						hideTrackInfoProgress();
						if (handler != null)
							handler.post(new Audio515640TrackInfoRunnable(this, thisItem));
						return;
					}
				}
				
				StreamTrackInfoLoader loader = new StreamTrackInfoLoader(callback);		// otherwise, we just need minimal info about it
				trackInfoTask = loader;
				loader.execute (new String[] {thisItem.uri});
				return;
			}
			
			// With no item to fetch, the progress dialog is removed, deferred until after
			// onPrepareDialog has returned.
			if (handler != null)
				handler.post(new Runnable() {
					@Override public final void run() {
						removeDialog (3);
					}});		// run
		}	//else if 3**
	}	//onPrepareDialog**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled and the service reference dropped; the binding itself
		// was already released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}	//onDestroy**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------

	//---- ANDROMO OVERRIDES -------------------------------------------------
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}	//getHandleCustomWindowColor**
 	//-----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override protected boolean isParentReachable() {
		// Reachability of the parent screen is checked with the shared static checker and the
		// fixed "material" argument.
		return parentChecker.isReachable (this, "material");	
	}	//isParentReachable**
 	//-----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray (R.array.activity_000_classes);
	}	//getParentClassNamesArray**
 	//-----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515640_activity_title);
	}	//getActivityTitleForAnalytics**
	//-----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}	//getActivityTypeForAnalytics**
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override protected boolean isDetailActivity() {
		return false;
	}	//isDetailActivity**
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override protected boolean isToolbarEnabled() {
		return true;
	}	//isToolbarEnabled**
  	//----------------------------------------------------------------------
	@Override protected void setContentView() {
        setContentView (R.layout.audio_main);
	}	//setContentView**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings; if the grant now
		// exists and a request is pending, the flow continues into the storage-permission step,
		// otherwise it is abandoned.
		if (requestCode == 50) {						// returning from the write settings screen
			if (canWriteSettings ()) {							// if now permitted...
				if (pendingRequestType != -1 && pendingRequestTrack != -1)
					startSetSound (pendingRequestType, pendingRequestTrack);
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
		}	}	//if requestCode**
		
		// Every result, including code 50, is also passed to the superclass.
		super.onActivityResult (requestCode, resultCode, data);
	}	//onActivityResult**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed to requestPermissions; a grant sets that
		// sound for the pending track, and a denial does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) // if now permitted...
					setRingtone (pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) // if now permitted...
					setRingtone (pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) // if now permitted...
					setRingtone (pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				break;
			}	//case 3**

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}	//default**
		}	//switch()**
		
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}	//onRequestPermissionsResult**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed: an EXPANDED status re-runs expansion and a
		// SAVED one reloads with a one-day limit; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio515640_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}	//onRestart**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	//onRestoreInstanceState**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
	}	//onResume**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the instance is retained across a configuration change and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	//onRetainCustomNonConfigurationInstance**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match those read in onCreate; the scroll offset is read from the live
		// view only while the info dialog is showing.
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}	//onSaveInstanceState**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type preference is reread on every start.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// Binding with BIND_AUTO_CREATE creates the service if it is not running; the two flags
		// keep a second onStart from binding again while a bind is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.ixleto.nuevoluna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixleto.nuevoluna.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and unregistered and nulled in onStop, so the
		// null checks prevent double registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.broadcast.STATE_CHANGED");
			
			filter.addAction("com.ixleto.nuevoluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixleto.nuevoluna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.ixleto.nuevoluna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixleto.nuevoluna.Audio515640.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// The controls show the no-track state until the service connection arrives and refreshes
		// them again.
		refreshPlaybackUi();
	}	//onStart**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
		
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio515640_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding covers a pending bind too, since bindService has already registered the
		// connection; the flags guard it because unbindService throws IllegalArgumentException for
		// a connection that is not bound.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		
		// Cached views are dropped so lazy lookups find them again after restart, and a null
		// trackTitleView lets refreshPlaybackUi set a fresh title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}	//onStop**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch arrived, so the controls background is left alone; the text color is
		// applied either way, with -1 making applyTheme use the toolbar theme.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			
			LinearLayout controls = findViewById(R.id.music_controls);
			
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		
		applyTheme(textColor);
	}	//onToolbarSwatchReady**
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint() {}
	//---------------------------------------------------------------------------------------------------------------------------

}
