package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * Told the tags of a track once they are read (null when it has none).
 */
interface PlaylistLoadCallback {
	/**
	 * Null info means the track carries no title, artist, album or year.
	 */
	void onLoaded(PlaylistInfo info);
}
