package com.ixleto.nuevoluna;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe index of the audio cache: each key (a track uri) maps to its CacheItem. The helper
 * services read and write it from their worker threads.
 */
class AudioCacheMap {

	interface DeleteListener {
		void onFileDeleted(String file, String path, boolean succeeded);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the other map's items. Where both hold a cached file for one key, this map's file is
	 * kept and the other's is deleted.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// Copies under the other map's lock, then takes this map's lock per entry, so the two
		// locks are never held at once and merges in both directions cannot deadlock.
		synchronized (other) {
			theirs = new LinkedHashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
			String key = entry.getKey();
			CacheItem their = entry.getValue();
			CacheItem mine;
			synchronized (this) {
				mine = items.get(key);
				// Theirs replaces mine when this map lacks the key, or when only theirs has a
				// downloaded file; nothing is deleted then.
				if (mine == null || (!mine.downloaded && their.downloaded)) {
					items.put(key, their);
					continue;
				}
			}
			// Runs outside the lock so file deletion and the listener never block other callers.
			// Equal file names mean one shared file, which is kept.
			if (their.downloaded && !their.fileName.equals(mine.fileName)) {
				boolean deleted = new File(their.fileName).delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(key, their.fileName, deleted);
				}
			}
		}
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Never returns null: an unknown key yields CacheItem.empty() and is not added to the map.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Adds the entry on first use; callers hold this map's lock, or own a map no other thread sees
	 * yet.
	 */
	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			track(key).state = status;
		}
		// Read once so a listener cleared concurrently is never called as null; it runs outside
		// the lock.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	synchronized void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	synchronized void setCached(String key, boolean cached) {
		track(key).downloaded = cached;
	}

	synchronized boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	synchronized String getFilePath(String key) {
		return getItem(key).fileName;
	}

	synchronized void setFilePath(String key, String path) {
		track(key).fileName = path;
	}

	/** A new file path in the cache folder for the key, keeping the uri's file extension. */
	String newFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Keeps a dotted tail of at most five chars: .../song.mp3 gives .mp3, .../song.backup (7
		// chars) gives none.
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		return new File(getFolder(), Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension).getPath();
	}

	/** The cache folder, under the app's cache dir (the platform's java.io.tmpdir). */
	String getFolder() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** Writes the index as JSON: key → {state, downloaded, fileName, progress}. */
	synchronized void writeTo(File file) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
						.put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
			}
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads an index written by writeTo; a missing file throws FileNotFoundException. */
	static AudioCacheMap readFrom(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.track(key);
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.downloaded = entry.getBoolean("downloaded");
				item.fileName = entry.getString("fileName");
				item.progress = entry.getInt("progress");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
