package com.ixleto.nuevoluna;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the selected index, the shuffle order and the repeat mode.
 * Lists are shared by reference between a screen and the AudioService.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track finished playing. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Track type of an entry that is a playlist file (.m3u), replaced by its entries on expansion. */
	static final String EXPANDABLE_TYPE = "PLAYLIST";

	/** Application context for reading bundled playlist files while expanding. */
	private static Context appContext;

	/** The owning screen's class name. */
	public String id;
	/** Asset folder of the bundled tracks; null or "" is the assets root. */
	public String folder;
	public String name, title, description, author, source, category, tags, language, image, type, path;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Copied at construction, so later changes to the caller's list do not show here.
	 */
	private final List<AudioItem> items;
	/**
	 * Null until SHUFFLE mode first needs it. It is rebuilt whenever its length differs from the
	 * number of items.
	 */
	private int[] shuffleOrder;
	/**
	 * -1 means no track is selected. setCurrentIndex stores any value, and getCurrentItem gives
	 * null for one that is out of range.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = new ArrayList<AudioItem>(items);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int i) {
		// Unlike getItem, an out-of-range index throws instead of giving null.
		return items.get(i).uri;
	}

	/** Selects the track before the current one in play order; wraps only when repeating all tracks. */
	public void previous() {
		int[] order = playOrder();
		// -1 when the current index is not in the play order, for example when nothing is selected
		// yet.
		int position = positionOf(order, currentIndex);
		if (position > 0) {
			currentIndex = order[position - 1];
		} else if (order.length > 0 && (position < 0 || repeatMode == RepeatMode.ALL_TRACKS)) {
			// With nothing selected, the first track in play order is taken. At the first
			// position, the selection wraps to the last track only under ALL_TRACKS. Example:
			// order [2,0,1] with track 2 current moves to track 1.
			currentIndex = position < 0 ? order[0] : order[order.length - 1];
		}
	}

	/**
	 * Selects the next track in play order. A finished track is repeated under ONE_TRACK; at the
	 * end of the list the selection wraps unless repeat is OFF.
	 * @return false when there is no next track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		// ONE_TRACK keeps the current track only when it finished playing. A manual skip still
		// moves on.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(order, currentIndex);
		// With nothing selected, position is -1, so the first track in play order is chosen.
		if (position + 1 < order.length) {
			currentIndex = order[position + 1];
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order[0];
		} else {
			return false;
		}
		return true;
	}

	/** Builds a new random play order for SHUFFLE mode. */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A fresh random order is made on first use and whenever the item count no longer
			// matches.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// In SEQUENTIAL mode a new identity order is built on each call.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical playlist: the same id. */
	public boolean hasSameId(Playlist other) {
		// A null id never matches, not even another list whose id is also null.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same list: the same instance, or the same id with the same tracks in the same order. */
	public boolean matches(Object other) {
		// Checked first, so a list with a null id still matches itself.
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist list = (Playlist) other;
		if (!hasSameId(list) || list.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(list.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The other list already has this list's shuffle order. */
	public boolean sharesShuffleWith(Playlist other) {
		// Only the same instance counts, since each instance builds its own random order.
		return other == this;
	}

	/** True when the types array holds a playlist file, which the manager must expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Side effect: stores the application context that PlaylistExpander needs to open bundled
		// .m3u files.
		appContext = context.getApplicationContext();
		return Arrays.asList(context.getResources().getStringArray(typesRes)).contains(EXPANDABLE_TYPE);
	}

	/** Hook called before a screen syncs its list with the service's; lists need no check here. */
	public static void checkConsistency() {
	}

	/** Builds a screen's playlist from its four parallel track arrays. */
	public static class PlaylistBuilder {
		public String id;
		public String key;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
			// Also stores the application context used to read bundled playlist files.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The other three arrays must be at least as long as files, and every type must name
			// an AudioItem.TrackType constant, or this throws.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, items);
			// The builder's key becomes the playlist's asset folder.
			playlist.folder = key;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/** Reads and writes a playlist as JSON in the app's files dir. */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED }

		/**
		 * Volatile so that a cancel set on another thread is seen by the read loop.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/** Save time of the file, in ms since the epoch. */
		public long lastModified;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isAborted() {
			return state == LoadState.CANCELLED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public void load(Context context, String fileName) throws IOException {
			state = LoadState.LOADING;
			InputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked after every 8 KiB chunk.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				// After a cancel the state stays CANCELLED and any JSON read earlier is kept.
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file with no lastModified fails as a JSONException and leaves the state IDLE.
				lastModified = json.getLong("lastModified");
				state = LoadState.LOADED;
			} catch (JSONException e) {
				state = LoadState.IDLE;
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		public Playlist createPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			JSONArray tracks = json.optJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			// A file without "tracks" gives an empty list.
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject t = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"), t.optString("description"),
						AudioItem.TrackType.valueOf(t.optString("type", AudioItem.TrackType.ASSET.name())));
				// Tags missing from the file come back as null, not "".
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				items.add(item);
			}
			// Shuffle and repeat modes are not stored, so a loaded list starts with the defaults
			// SEQUENTIAL and OFF.
			Playlist p = new Playlist(json.optString("id", null), items);
			p.folder = json.optString("folder", null);
			p.name = json.optString("name", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			return p;
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONObject out = new JSONObject();
				// org.json drops a key that is put with a null value, so null fields are absent
				// from the file and load back as null.
				out.put("id", playlist.id);
				out.put("folder", playlist.folder);
				out.put("name", playlist.name);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				// Taken before writing, so it records when the save began.
				lastModified = System.currentTimeMillis();
				out.put("lastModified", lastModified);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					os.write(out.toString().getBytes("UTF-8"));
				} finally {
					os.close();
				}
				state = LoadState.SAVED;
			} catch (JSONException e) {
				state = LoadState.IDLE;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds the full list from a screen's track arrays, replacing each playlist file (.m3u, bundled
	 * or at an http URL) by its entries. Runs on the manager's worker thread.
	 */
	public static class PlaylistExpander {
		public String title, description, author, source, category, tags, language, image, type, path;
		private final String id;
		private final String name;
		/**
		 * Goes false as soon as expand starts, whether it then succeeds or not.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private Playlist playlist;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				List<AudioItem> items = new ArrayList<AudioItem>();
				// Cancellation is checked between entries, and again between lines inside each
				// playlist file.
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (EXPANDABLE_TYPE.equals(types[i])) {
						// A playlist entry's title is not used. Its description goes to every
						// track read from the file.
						readPlaylistFile(files[i], descriptions[i], items);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
					}
				}
				// After a cancel, the playlist from any earlier run is left unchanged.
				if (!cancelled) {
					playlist = new Playlist(id, items);
					playlist.name = name;
					playlist.title = title;
					playlist.description = description;
					playlist.author = author;
					playlist.source = source;
					playlist.category = category;
					playlist.tags = tags;
					playlist.language = language;
					playlist.image = image;
					playlist.type = type;
					playlist.path = path;
				}
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
			} finally {
				running = false;
			}
			return this;
		}

		/** Adds the entries of an .m3u file; "#EXTINF:seconds,title" names the entry after it. */
		private void readPlaylistFile(String uri, String description, List<AudioItem> items) throws IOException {
			// Anything without an http(s) prefix is opened as a bundled asset through the stored
			// application context.
			boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
			HttpURLConnection connection = null;
			InputStream in;
			if (remote) {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
				}
				in = connection.getInputStream();
			} else {
				in = appContext.getAssets().open(uri);
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String entryTitle = null;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:215,Some Song" names the next entry "Some Song". A line without
						// a comma leaves the entry named after its own line.
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Remote entries are resolved against the playlist's URL, so "a.mp3" in
						// .../x/list.m3u becomes .../x/a.mp3. Bundled entries stay as written.
						String entry = remote ? new URL(new URL(uri), line).toString() : line;
						boolean entryRemote = entry.startsWith("http://") || entry.startsWith("https://");
						items.add(new AudioItem(entry, entryTitle != null ? entryTitle : line, description,
								entryRemote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
						// An #EXTINF title applies only to the one entry that follows it.
						entryTitle = null;
					}
				}
			} finally {
				in.close();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public Playlist getPlaylist() {
			return playlist;
		}
	}
}
