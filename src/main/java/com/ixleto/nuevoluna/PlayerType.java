package com.ixleto.nuevoluna;

/** How the AudioService plays; sent as the int extra PLAYER_TYPE (its ordinal). */
public enum PlayerType {
	/**
	 * Only the ordinal is sent, so new values go after this one.
	 */
	STREAM
}
