package com.ixleto.nuevoluna;

/** State of a playlist manager; the names are stored in preferences and broadcast. */
public enum PlaylistStatus {
	/**
	 * The names are stored, so renaming a constant breaks values saved earlier.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
