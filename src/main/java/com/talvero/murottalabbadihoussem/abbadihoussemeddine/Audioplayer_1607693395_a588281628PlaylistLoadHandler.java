/*
 * Completes a playlist load for one audio item by moving the activity's player onto that item's
 * URL and title, taking title, artist and album from the result, then preparing the player and
 * refreshing the views.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

final class Audioplayer_1607693395_a588281628PlaylistLoadHandler implements PlaylistLoadCallback {
	final Audioplayer_1607693395_a588281628 outer;

	final AudioItem item;

	Audioplayer_1607693395_a588281628PlaylistLoadHandler(Audioplayer_1607693395_a588281628 player, AudioItem audioItem) {
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final PlaylistInfo pi){

		// Close the progress dialog
		outer.removeDialog(3);

		outer.releasePlayer();

		// Update variables using the item's information
		outer.currentUrl = item.url;

		// A null result still switches tracks, but blanks the three fields so nothing is carried
		// over from the previous track.
		if (pi != null) {
			// Take over the retrieved information
			outer.currentTitle = pi.title;
			outer.currentArtist = pi.artist;
			outer.currentAlbum = pi.album;
		} else {
			outer.currentTitle = "";
			outer.currentArtist = "";
			outer.currentAlbum = "";
		}

		outer.currentComment = "";

		outer.currentName = item.title;

		outer.preparePlayer();

		outer.trackInfoReady = true;

		outer.updateViews();

		outer.showDialog(2);
	}
}
