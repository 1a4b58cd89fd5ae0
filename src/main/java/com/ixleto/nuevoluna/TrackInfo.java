package com.ixleto.nuevoluna;

/** Tags of one audio file. */
final class TrackInfo {
	/**
	 * Each field is null when the file lacks that tag.
	 */
	String artist;
	String album;
	String year;
}
