package com.ixleto.nuevoluna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Kind of track, as named in a screen's track types array. */
	public enum TrackType {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * This is a shared placeholder. isSameAs never matches it, not even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/** Asset file name relative to the playlist folder, or an http(s) URL; also the cache key. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET. The Parcel creator relies on this and sets the real type
		// afterwards.
		this.type = type != null ? type : TrackType.ASSET;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		// This looks only at the URI scheme and does not check type.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Only remote files are downloaded into the audio cache. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/**
	 * Items match on type and uri only, and other tags are ignored. A null uri never matches.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY
				&& type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track. A null and an item never do.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The write order must match the reads in createFromParcel. A null type throws here.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// An unknown name makes valueOf throw IllegalArgumentException.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
