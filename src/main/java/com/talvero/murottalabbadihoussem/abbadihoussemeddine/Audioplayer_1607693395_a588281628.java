package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Intent;

/**
 * Player A: lists the playlist of manager V2; a picked track's tags are read from its url, then
 * the sound service plays it and the track info is shown.
 */
public class Audioplayer_1607693395_a588281628 extends PlaylistActivity {
	/**
	 * The playlist file is named after the class.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1607693395_a588281628.playlist";

	String currentUrl = "";
	String currentTitle = "";
	String currentArtist = "";
	String currentAlbum = "";
	String currentComment = "";
	String currentName = "";
	/**
	 * Volatile because it is cleared here and read in handleGetTrackInfoResults, which runs off
	 * the UI thread.
	 */
	volatile String errorMessage;
	boolean trackInfoReady;

	@Override
	String getActionPrefix() {
		return Audioplayer_1607693395_a588281628_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1607693395_a588281628_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1607693395_a588281628_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1607693395_a588281628_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getPlaylistFileName() {
		return PLAYLIST_FILE;
	}

	@Override
	int[] getTrackArrays() {
		// The order must stay files, titles, descriptions, types, the AudioItem constructor order.
		return new int[] { R.array.player_a_files, R.array.player_a_titles, R.array.player_a_descriptions, R.array.player_a_types };
	}

	@Override
	String getTrackInfo() {
		// The argument order must match the placeholders of player_a_track_info.
		return getString(R.string.player_a_track_info, currentName, currentTitle, currentArtist, currentAlbum, currentUrl);
	}

	@Override
	void onTrackPicked(AudioItem item) {
		showDialog(3);
		// Cleared before the thread starts, so an earlier error is not reported for this track.
		errorMessage = null;
		new ResultListener(item.url, new Audioplayer_1607693395_a588281628ResultListener(this, item)).start();
	}

	/**
	 * Called off the UI thread with the tags read for the item, or null when they could not be
	 * read; hands on to the load handler, the loaded-track runnable or the error runnable.
	 */
	void handleGetTrackInfoResults(final AudioItem item, final ResultData track) {
		// Tags go to the load handler. Only a null result with an error message goes to the error
		// runnable. Anything else goes to the loaded-track runnable.
		if (track != null && track.info != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Audioplayer_1607693395_a588281628PlaylistLoadHandler(Audioplayer_1607693395_a588281628.this, item).onLoaded(track.info);
				}
			});
		} else if (track == null && errorMessage != null) {
			runOnUiThread(new Audioplayer_1607693395_a588281628TrackInfoErrorRunnable(this));
		} else {
			runOnUiThread(new Audioplayer_1607693395_a588281628LoadedTrackRunnable(this, item));
		}
	}

	void releasePlayer() {
		startService(AudioService.createCommand(this, "STOP"));
	}

	void preparePlayer() {
		// currentUrl and currentName must be set before this is called.
		startService(AudioService.createCommand(this, "URL").putExtra(AudioService.EXTRA_URL, currentUrl).putExtra(AudioService.EXTRA_TITLE, currentName));
	}

	void updateViews() {
		showNowPlaying(currentName, currentArtist, currentAlbum, currentTitle);
	}
}
